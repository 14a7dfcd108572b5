package core;

import org.json.JSONObject;

/**
 * An app's options: its settings file, read by slash-separated paths, and its route policy.
 */
public final class AppOptions {
    private final JSONObject settings;
    private final RoutePolicy routePolicy;

    public AppOptions(JSONObject settings, RoutePolicy routePolicy) {
        this.settings = settings;
        this.routePolicy = routePolicy;
    }

    /**
     * The string at a path such as "client/app_id", or null where the path leads to none.
     */
    public String getString(String path) {
        JSONObject node = settings;
        String[] names = path.split("/");
        for (int i = 0; i < names.length - 1; i++) {
            node = node.optJSONObject(names[i]);
            if (node == null) {
                return null;
            }
        }
        Object value = node.opt(names[names.length - 1]);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public RoutePolicy getRoutePolicy() {
        return routePolicy;
    }
}
