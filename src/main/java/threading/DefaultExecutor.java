/*
 * Posts each command to the main thread's queue. execute returns before the command runs, and
 * commands run in the order they were posted.
 */
package threading;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/** Hands each command to the main thread's Looper. */
public final class DefaultExecutor implements Executor {

    /**
     * Bound to the main looper at construction, whatever thread builds the executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(@NonNull final Runnable command) {
        handler.post(command);
    }
}
