/*
 * A FIFO queue of listeners that removes each one before calling it. Calls to flush are never
 * locked around dispatch, so listeners may add more listeners.
 */
package app.task;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;

/** Listeners waiting for a task; each is handed to dispatch once, in the order added. */
public final class TaskListenerQueue {

    private final ArrayDeque<TaskListener> queue = new ArrayDeque<>();

    public void add(@NonNull final TaskListener listener) {
        synchronized (queue) {
            queue.add(listener);
        }
    }

    public void flush(@NonNull final Task task) {
        while (true) {
            final TaskListener listener;
            synchronized (queue) {
                // Polling under the lock removes the listener, so concurrent flushes never run it
                // twice.
                listener = queue.poll();
            }
            if (listener == null) return;
            // Dispatch runs outside the queue lock. A listener added during dispatch is picked up
            // by this same loop.
            listener.dispatch(task);
        }
    }
}
