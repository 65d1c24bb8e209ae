/*
 * Callback for a task that ended by cancel, with no payload.
 */
package app.task;

public interface TaskCanceledListener
{
	void onCanceled();
}
