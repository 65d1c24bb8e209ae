/*
 * Callback for a successful task; result may be null.
 */
package app.task;

import androidx.annotation.Nullable;

public interface TaskSuccessListener
{
	void onSuccess(@Nullable Object result);
}
