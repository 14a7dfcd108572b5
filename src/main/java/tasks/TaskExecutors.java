package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * defaultExecutor runs a listener on the thread that completes the task; callbackExecutor posts it
 * to the main thread, where an app's callbacks run.
 */
public final class TaskExecutors {
    private static final Executor DEFAULT = Runnable::run;

    private TaskExecutors() {
    }

    public static Executor defaultExecutor() {
        return DEFAULT;
    }

    public static Executor callbackExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
