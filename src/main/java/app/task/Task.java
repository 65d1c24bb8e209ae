/*
 * Holds a one-shot outcome guarded by lock. Whichever of setResult, setException or cancel comes
 * first marks the task complete and decides which field is set. Each completion, and any
 * flushListeners call after it, drains listeners. A listener added late therefore waits for the
 * next flush.
 */
package app.task;

import androidx.annotation.NonNull;

/**
 * A result that completes once: with a result, an exception or a cancel. Listeners queued in
 * listeners run after completion, outside lock.
 */
public final class Task {

    @NonNull public final Object lock = new Object();
    @NonNull public final TaskListenerQueue listeners = new TaskListenerQueue();
    /**
     * Set once and never reset. It gates all three completion paths, so only one of result,
     * exception or canceled is ever recorded.
     */
    public boolean complete;
    public boolean canceled;
    public Exception exception;
    public Object result;

    /** Completes the task with the result; throws IllegalStateException if already complete. */
    public void setResult(final Object result) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
        }
        listeners.flush(this);
    }

    /** Completes the task with the exception; throws IllegalStateException if already complete. */
    public void setException(final Exception exception) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.exception = exception;
        }
        listeners.flush(this);
    }

    /** Completes the task as canceled unless it is complete already. */
    public void cancel() {
        synchronized (lock) {
            // Unlike the two setters, a late cancel returns silently. Cancel after success
            // therefore leaves isSuccessful true.
            if (complete) return;
            complete = true;
            canceled = true;
        }
        listeners.flush(this);
    }

    /**
     * A null result still counts as success. Being complete is not enough, because a cancel or an
     * exception also completes the task.
     */
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !canceled && exception == null;
        }
    }

    /** Runs the queued listeners once the task is complete; does nothing before. */
    public void flushListeners() {
        synchronized (lock) {
            // Only the check is locked. Listeners added between completion and this call are still
            // drained.
            if (!complete) return;
        }
        listeners.flush(this);
    }
}
