/*
 * Reads the dispatcher's current target under the dispatcher's lock and, if one is set, calls its
 * onCanceled. Other threads can therefore swap or clear the target safely.
 */
package callback;

import androidx.annotation.NonNull;

import app.task.CallbackDispatcher;
import app.task.TaskCanceledListener;

/** Runs the cancel callback of a CallbackDispatcher (kind 8, the only kind in use). */
public final class CallbackRunnable implements Runnable {

    @NonNull public final CallbackDispatcher dispatcher;

    public CallbackRunnable(final int kind, @NonNull final CallbackDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        final TaskCanceledListener listener;
        synchronized (dispatcher.lock) {
            listener = (TaskCanceledListener) dispatcher.target;
        }
        // A null target means nothing is notified. The call runs outside the lock so the listener
        // cannot block other users of the lock.
        if (listener != null) listener.onCanceled();
    }
}
