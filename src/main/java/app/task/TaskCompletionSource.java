package app.task;

public final class TaskCompletionSource {

	public final Task task = new Task();

	/**
	 * Completes current task with an exception unless it is already complete
	 * @param exception The exception which will be thrown by current task
	 * @return Whether this call completed the task
	 */
	public final boolean trySetException(final Exception exception) {
		final Task task = this.task;
		// The null check runs before the lock, so a null exception never marks the task complete.
		if (exception == null) {
			throw new NullPointerException("Exception must not be null");
		}
		// The check and the set share task.lock, so only the first caller wins.
		synchronized (task.lock) {
			if (task.complete) {
				return false;
			}
			task.complete = true;
			task.exception = exception;
		}
		// Listeners are flushed after the lock is released, so they run without holding task.lock.
		task.listeners.flush(task);
		return true;
	}

	/**
	 * Completes current task with the result unless it is already complete
	 * @param result The result of current task
	 */
	public final void trySetResult(final Object result) {
		final Task task = this.task;
		// Unlike trySetException, a null result is accepted here.
		synchronized (task.lock) {
			if (task.complete) {
				return;
			}
			task.complete = true;
			task.result = result;
		}
		task.listeners.flush(task);
	}

	/**
	 * Completes current task with the result
	 * @param result The result of current task
	 */
	public final void setResult(Object result) {
		task.setResult(result);
	}
}
