package app.task;

import androidx.annotation.NonNull;

/**
 * CallbackDispatcher kind 1 schedules this for every finished task, whatever the outcome.
 */
public interface TaskCompleteListener
{
	/**
	 * Performs a callback
	 *
	 * @param task Using task
	 */
	void onComplete(@NonNull Task task);
}
