/*
 * Common listener type that TaskListenerQueue stores and hands the completed task.
 */
package app.task;

import androidx.annotation.NonNull;

/** Receives a finished task from its listener queue. */
public interface TaskListener
{
	void dispatch(@NonNull Task task);
}
