package core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.TokenProviderImpl;

import token.ClientCredentialsProvider;
import token.ClientTokenProvider;
import token.TokenProvider;

/**
 * One app's connection to the services: its Context, its options from the settings file in the
 * app's assets, and the services registered on it. The app makes the default instance with
 * initialize(context) before it uses the library.
 */
public class AppInstance {
    public static final String SETTINGS_FILE = "connect-services.json";

    private static volatile AppInstance defaultInstance;

    private final Context context;
    private final AppOptions options;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /**
     * An instance with the settings file's region.
     */
    public AppInstance(Context context) {
        this(context, null);
    }

    /**
     * An instance whose requests follow the given route policy; null takes the settings file's region.
     */
    public AppInstance(Context context, RoutePolicy routePolicy) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        JSONObject settings = readSettings(this.context);
        this.options = new AppOptions(settings,
                routePolicy != null ? routePolicy : RoutePolicy.forRegion(settings.optString("region", null)));
        registerService(ClientCredentialsProvider.class, new ClientTokenProvider(this));
        registerService(TokenProvider.class, new TokenProviderImpl(this.context, this));
    }

    /**
     * Makes the default instance from the app's Context; a later call replaces it.
     */
    public static AppInstance initialize(Context context) {
        defaultInstance = new AppInstance(context);
        return defaultInstance;
    }

    /**
     * The default instance, or null before initialize.
     */
    public static AppInstance getInstance() {
        return defaultInstance;
    }

    public Context getContext() {
        return context;
    }

    public AppOptions getOptions() {
        return options;
    }

    public String getIdentifier() {
        return context.getPackageName() + "/" + options.getRoutePolicy().getName();
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    private static JSONObject readSettings(Context context) {
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the settings file " + SETTINGS_FILE, e);
        }
    }
}
