/*
 * Executes one continuation step chosen by kind. Kinds 12, 13 and 17 compute a follow-up and
 * complete a target task, either directly or by mirroring a returned task through mirror. Kinds 14
 * to 16 just call the plain listener the dispatcher holds. The owner's concrete type must match
 * the kind, or the casts throw.
 */
package dispatch;

import androidx.annotation.NonNull;

import app.task.CallbackDispatcher;
import app.task.Task;
import app.task.TaskCanceledListener;
import app.task.TaskCompleteListener;
import app.task.TaskDispatcher;
import app.task.TaskFailureListener;
import app.task.TaskMapper;
import app.task.TaskSuccessListener;
import app.task.TaskSupport;

/**
 * Runs a dispatched listener call. Kinds: 12 and 13 for TaskDispatcher (continue with a result,
 * continue with a task); 14 complete, 15 failure, 16 success, 17 mapper for CallbackDispatcher.
 */
public final class ListenerRunnable implements Runnable {

    @NonNull public final Object owner;
    public final int kind;
    @NonNull public final Task source;

    public ListenerRunnable(@NonNull final Object owner, final int kind, @NonNull final Task source) {
        this.owner = owner;
        this.kind = kind;
        this.source = source;
    }

    @Override
    public void run() {
        switch (kind) {
            case 12: {
                final TaskDispatcher dispatcher = (TaskDispatcher) owner;
                // A canceled source cancels the target without calling the callback. A failed
                // source still reaches the callback, which reads a null result, so the tests
                // expect "got null".
                if (source.canceled) {
                    dispatcher.task.cancel();
                    return;
                }
                final Object result;
                try {
                    result = dispatcher.callback.call(source);
                } catch (final Exception e) {
                    // The exception the callback throws becomes the target's exception unchanged.
                    dispatcher.task.setException(e);
                    return;
                }
                dispatcher.task.setResult(result);
                return;
            }
            case 13: {
                final TaskDispatcher dispatcher = (TaskDispatcher) owner;
                final Task next;
                try {
                    // This kind does not check for cancel or failure first. The callback always
                    // decides the next task.
                    next = (Task) dispatcher.callback.call(source);
                } catch (final Exception e) {
                    dispatcher.task.setException(e);
                    return;
                }
                mirror(next, dispatcher, dispatcher.task);
                return;
            }
            case 17: {
                // For this kind the dispatcher's lock field holds the TaskMapper and target holds
                // the Task to complete. This matches the CallbackDispatcher(executor, mapper,
                // target) form used in the tests.
                final CallbackDispatcher dispatcher = (CallbackDispatcher) owner;
                if (source.canceled) {
                    dispatcher.onCanceled();
                    return;
                }
                // Failure skips the mapper, and the target gets the same exception instance.
                if (source.exception != null) {
                    dispatcher.onFailure(source.exception);
                    return;
                }
                final Task next;
                try {
                    next = ((TaskMapper) dispatcher.lock).toTask(source.result);
                } catch (final Exception e) {
                    dispatcher.onFailure(e);
                    return;
                }
                mirror(next, dispatcher, (Task) dispatcher.target);
                return;
            }
            default:
                final Object listener;
                // The listener is read under the lock and may be null when cleared, in which case
                // nothing runs.
                synchronized (((CallbackDispatcher) owner).lock) {
                    listener = ((CallbackDispatcher) owner).target;
                }
                if (listener == null) return;
                if (kind == 14) ((TaskCompleteListener) listener).onComplete(source);
                else if (kind == 15) ((TaskFailureListener) listener).onFailure(source.exception);
                else ((TaskSuccessListener) listener).onSuccess(source.result);
        }
    }

    /** Copies the outcome of next into its target through into; a null next fails target. */
    private static <L extends TaskSuccessListener & TaskFailureListener & TaskCanceledListener>
            void mirror(final Task next, final L into, final Task target) {
        // A null continuation fails the target with a NullPointerException rather than leaving it
        // pending forever.
        if (next == null) {
            target.setException(new NullPointerException("Continuation returned null"));
            return;
        }
        // The same object is registered once for each outcome type, so whichever way next ends,
        // that outcome is copied to target.
        next.listeners.add(new CallbackDispatcher(TaskSupport.sharedExecutor, (TaskSuccessListener) into));
        next.listeners.add(new CallbackDispatcher(TaskSupport.sharedExecutor, (TaskFailureListener) into));
        next.listeners.add(new CallbackDispatcher(TaskSupport.sharedExecutor, (TaskCanceledListener) into));
        // If next is already complete, this runs the three dispatchers now. If it is still
        // pending, they run when it completes, so the target stays incomplete until then.
        next.flushListeners();
    }
}
