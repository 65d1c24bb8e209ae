/*
 * Forwards a finished task to one callback on an executor, with an integer kind fixed by the
 * constructor deciding when: on cancellation only, on any completion, on failure only, on success
 * only, or always for the mapper form. dispatch tests the source task's state for its kind, checks
 * the target under the lock, then posts a runnable carrying this dispatcher and, except for
 * cancellation, the source task. onCanceled, onFailure and onSuccess cast target to Task, so they
 * apply only to the mapper form, where target is the task to complete.
 */
package app.task;

import androidx.annotation.NonNull;

import callback.CallbackRunnable;

import concurrent.SimpleExecutor;

import dispatch.ListenerRunnable;

import java.util.concurrent.Executor;

public final class CallbackDispatcher implements TaskListener,
                                          TaskSuccessListener,
                                          TaskFailureListener,
                                          TaskCanceledListener {

    @NonNull public final Executor executor;
    /** Guards listener access; holds the mapper for kind 4 */
    @NonNull public final Object lock;
    @NonNull public final Object target;
    /**
     * 0 canceled, 1 complete, 2 failure, 3 success, 4 mapper; each constructor sets it once.
     */
    public final int kind;

    public CallbackDispatcher(@NonNull final Executor executor, @NonNull final TaskMapper mapper, @NonNull final Task task) {
        kind = 4;
        this.executor = executor;
        this.lock = mapper;
        this.target = task;
    }

    /**
     * The failure and cancellation forms require a SimpleExecutor; the others accept any Executor.
     */
    public CallbackDispatcher(@NonNull final SimpleExecutor executor, @NonNull final TaskFailureListener callback) {
        kind = 2;
        lock = new Object();
        this.executor = executor;
        this.target = callback;
    }

    public CallbackDispatcher(@NonNull final SimpleExecutor executor, @NonNull final TaskCanceledListener callback) {
        kind = 0;
        lock = new Object();
        this.executor = executor;
        this.target = callback;
    }

    public CallbackDispatcher(@NonNull final Executor executor, @NonNull final TaskCompleteListener callback) {
        kind = 1;
        lock = new Object();
        this.executor = executor;
        this.target = callback;
    }

    public CallbackDispatcher(@NonNull final Executor executor, @NonNull final TaskSuccessListener callback) {
        kind = 3;
        lock = new Object();
        this.executor = executor;
        this.target = callback;
    }

    /** {@inheritDoc} */
    @Override public void onCanceled() { ((Task) target).cancel(); }

    /** {@inheritDoc} */
    @Override public void onFailure(final Exception exception) { ((Task) target).setException(exception); }

    /** {@inheritDoc} */
    @Override public void onSuccess(final Object result) { ((Task) target).setResult(result); }

    /** {@inheritDoc} */
    @Override public void dispatch(@NonNull final Task source) {
        switch (kind) {
            case 0:
                // Only canceled sources are posted; any other outcome returns without work.
                if (source.canceled) {
                    synchronized (lock) {
                        if (target == null) return;
                    }
                    executor.execute(new CallbackRunnable(8, this));
                }

                return;

            // Completion callbacks are posted for every outcome, including cancellation and
            // failure.
            case 1:
                synchronized (lock) {
                    if (target == null) return;
                }
                executor.execute(new ListenerRunnable(this, 14, source));
                return;

            case 2:
                // A failure is a task that is neither successful nor canceled, so a canceled task
                // never reaches the failure callback.
                if (!source.isSuccessful() && !source.canceled) {
                    synchronized (lock) {
                        if (target == null) return;
                    }
                    executor.execute(new ListenerRunnable(this, 15, source));
                }

                return;

            case 3:
                if (source.isSuccessful()) {
                    synchronized (lock) {
                        if (target == null) return;
                    }
                    executor.execute(new ListenerRunnable(this, 16, source));
                }

                return;

            // The mapper form posts without a state test or a lock check.
            default:
                executor.execute(new ListenerRunnable(this, 17, source));
        }
    }
}
