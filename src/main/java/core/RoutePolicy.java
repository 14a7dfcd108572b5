package core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Route policy: the region whose servers an app's requests go to. One object per region name, so
 * policies compare by identity; UNKNOWN is the unknown policy.
 */
public final class RoutePolicy {
    private static final Map<String, RoutePolicy> POLICIES = new ConcurrentHashMap<>();

    public static final RoutePolicy UNKNOWN = new RoutePolicy("UNKNOWN");

    private final String name;

    private RoutePolicy(String name) {
        this.name = name;
    }

    /**
     * The policy of a region name such as "CN" or "DE"; a missing name gives the unknown policy.
     */
    public static RoutePolicy forRegion(String region) {
        if (region == null || region.isEmpty()) {
            return UNKNOWN;
        }
        return POLICIES.computeIfAbsent(region, RoutePolicy::new);
    }

    public String getName() {
        return name;
    }
}
