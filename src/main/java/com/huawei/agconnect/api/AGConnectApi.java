/*
 * A process-wide registry maps each type to its named components, held in nested concurrent maps,
 * so the maps can be registered and read from any thread.
 */
package com.huawei.agconnect.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Components by type and name; the app registers here the sign-in providers it has.
 */
public class AGConnectApi {
    private static final AGConnectApi INSTANCE = new AGConnectApi();

    /**
     * One inner map per type; registering an existing name for a type replaces the earlier
     * component.
     */
    private final Map<Class<?>, Map<String, Object>> components = new ConcurrentHashMap<>();

    public static AGConnectApi getInstance() {
        return INSTANCE;
    }

    public <T> void register(Class<T> type, String name, T component) {
        components.computeIfAbsent(type, key -> new ConcurrentHashMap<>()).put(name, component);
    }

    public void unregister(Class<?> type, String name) {
        // For a type never registered, this removes from a throwaway empty map and has no effect.
        components.getOrDefault(type, new ConcurrentHashMap<>()).remove(name);
    }

    /**
     * The names registered for a type.
     */
    public List<String> getComponents(Class<?> type) {
        // Returns a copy in no set order; an unknown type gives an empty list.
        return new ArrayList<>(components.getOrDefault(type, new ConcurrentHashMap<>()).keySet());
    }

    public <T> T getObject(Class<T> type, String name) {
        // Returns null when the type or name is missing. The register method's signature ensures
        // that stored components match their type.
        return type.cast(components.getOrDefault(type, new ConcurrentHashMap<>()).get(name));
    }
}
