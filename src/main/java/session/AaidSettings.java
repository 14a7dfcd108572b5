/*
 * A process-wide singleton that holds one switch, on by default.
 */
package session;

/**
 * Whether the device's anonymous id is collected automatically.
 */
public class AaidSettings {
    private static final AaidSettings INSTANCE = new AaidSettings();

    /**
     * Declared volatile so that a change made on one thread is seen by readers on other threads
     * without locking.
     */
    private volatile boolean autoCollection = true;

    public static AaidSettings getInstance() {
        return INSTANCE;
    }

    public boolean isAutoCollection() {
        return autoCollection;
    }

    public void setAutoCollection(boolean autoCollection) {
        this.autoCollection = autoCollection;
    }
}
