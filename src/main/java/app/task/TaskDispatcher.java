/*
 * Links a finished task to a dependent task through an executor. dispatch posts a runnable holding
 * this dispatcher and the finished task, and the success, failure and cancel callbacks complete
 * the dependent task with the same outcome.
 */
package app.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dispatch.ListenerRunnable;

import java.util.concurrent.Executor;

public final class TaskDispatcher implements TaskListener,
									  TaskSuccessListener,
									  TaskFailureListener,
									  TaskCanceledListener
{
	@NonNull public final Executor executor;
	@NonNull public final TaskCallable callback;
	@NonNull public final Task task;
	public final int mode;  // selects which runnable handles the finished task

	public TaskDispatcher(@NonNull final Executor executor,
				   @NonNull final TaskCallable callback,
				   @NonNull final Task task,
				   final int mode)
	{
		this.mode = mode;
		this.executor = executor;
		this.callback = callback;
		this.task = task;
	}

	/** {@inheritDoc} */
	@Override
	public void onCanceled()
	{
		task.cancel();
	}

	/** {@inheritDoc} */
	@Override
	public void onFailure(@NonNull final Exception exception)
	{
		task.setException(exception);
	}

	/** {@inheritDoc} */
	@Override
	public void onSuccess(@Nullable final Object result)
	{
		task.setResult(result);
	}

	/** {@inheritDoc} */
	@Override
	public void dispatch(@NonNull final Task result)
	{
		// Only mode 0 is told apart; every other mode value shares the second runnable variant.
		switch (mode) {
			case 0: executor.execute(new ListenerRunnable(this, 12, result)); break;
			default: executor.execute(new ListenerRunnable(this, 13, result)); break;
		}
	}
}
