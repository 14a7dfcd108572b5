/*
 * Holds the single outcome of an asynchronous operation and passes it to listeners. Each listener
 * method wraps its callback in whenComplete, which queues the callback while the task is open or
 * dispatches it at once when the task is done. complete stores the result or exception and then
 * drains the queue. One lock guards all state, and each callback goes to its own executor, so that
 * executor decides which thread the callback runs on.
 */
package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The result of an asynchronous operation. It completes once, with a result or an exception, and
 * then runs every listener added before or after on the executor given with it.
 */
public class Task<TResult> {
    /**
     * Guards every field below, and the getters take it too, so a reader sees complete, result and
     * exception as one consistent set.
     */
    private final Object lock = new Object();
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    /**
     * On failure the result stays null and on success the exception stays null; isSuccessful
     * treats a completion with a null exception as success.
     */
    private TResult result;
    private Exception exception;

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    public TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<TResult> listener) {
        return whenComplete(executor, () -> {
            if (isSuccessful()) {
                listener.onSuccess(getResult());
            }
        });
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return whenComplete(executor, () -> {
            if (!isSuccessful()) {
                listener.onFailure(getException());
            }
        });
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        return whenComplete(executor, () -> listener.onComplete(this));
    }

    /**
     * The listener forms without an executor run on the completing thread, as defaultExecutor's do.
     */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        return addOnSuccessListener(TaskExecutors.defaultExecutor(), listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(TaskExecutors.defaultExecutor(), listener);
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(TaskExecutors.defaultExecutor(), listener);
    }

    private Task<TResult> whenComplete(Executor executor, Runnable action) {
        // Wrapping delays the hop to the executor, so the same Runnable serves both the queued
        // path and the immediate path.
        Runnable run = () -> executor.execute(action);
        synchronized (lock) {
            if (!complete) {
                pending.add(run);
                return this;
            }
        }
        // Runs outside the lock, so on a completed task the listener is handed to its executor
        // before this method returns.
        run.run();
        return this;
    }

    boolean complete(TResult value, Exception error) {
        List<Runnable> listeners;
        synchronized (lock) {
            // Only the first completion counts; later calls return false and leave the stored
            // outcome as it was.
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = error;
            // The queue is copied and cleared under the lock, and the copies run after the lock is
            // released, in the order they were added. A listener added meanwhile finds complete
            // true and dispatches itself.
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
        return true;
    }
}
