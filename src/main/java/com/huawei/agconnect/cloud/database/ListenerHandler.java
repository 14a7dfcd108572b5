/*
 * Wraps one native snapshot listener registration. remove() unregisters it in the native layer by
 * handle and id, then tells the owner through the callback.
 */
package com.huawei.agconnect.cloud.database;

/**
 * The handle of a snapshot listener; remove stops the listener.
 */
public class ListenerHandler {
    interface ListenerRemovalCallback {
        void onListenerRemoved(ListenerHandler listenerHandler);
    }

    private final long nsHandle;
    private final ListenerRemovalCallback callback;
    /**
     * Not final, because null marks the listener as already removed.
     */
    private String listenerId;

    ListenerHandler(String regionName, long nsHandle, String listenerId, ListenerRemovalCallback callback) {
        this.nsHandle = nsHandle;
        this.listenerId = listenerId;
        this.callback = callback;
    }

    /**
     * A second call does nothing.
     */
    public void remove() {
        if (listenerId == null) {
            return;
        }
        nativeRemoveSnapshotListener(nsHandle, listenerId);
        // The id is cleared before the callback runs, so a callback that calls remove again
        // returns at once and never unregisters twice.
        listenerId = null;
        callback.onListenerRemoved(this);
    }

    private static native void nativeRemoveSnapshotListener(long nsHandle, String listenerId);
}
