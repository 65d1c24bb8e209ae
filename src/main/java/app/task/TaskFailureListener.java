/*
 * Callback for a failed task, given the exception it stored.
 */
package app.task;

import androidx.annotation.NonNull;

public interface TaskFailureListener
{
	void onFailure(@NonNull Exception exception);
}
