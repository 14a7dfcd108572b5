package o8;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Route policy: the region whose servers an app's requests go to. One object per region name, so
 * policies compare by identity; b is the unknown policy.
 */
public final class b_2 {
    private static final Map<String, b_2> POLICIES = new ConcurrentHashMap<>();

    public static final b_2 b = new b_2("UNKNOWN");

    private final String name;

    private b_2(String name) {
        this.name = name;
    }

    /**
     * The policy of a region name such as "CN" or "DE"; a missing name gives the unknown policy.
     */
    public static b_2 forRegion(String region) {
        if (region == null || region.isEmpty()) {
            return b;
        }
        return POLICIES.computeIfAbsent(region, b_2::new);
    }

    public String a() {
        return name;
    }
}
