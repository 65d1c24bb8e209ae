/*
 * Runs each command synchronously. A listener dispatched through it runs inside the completing
 * call, such as setResult.
 */
package concurrent;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/** The direct executor: runs each command at once on the calling thread. */
public final class SimpleExecutor implements Executor {

    public SimpleExecutor(final int kind) {
    }

    @Override
    public void execute(@NonNull final Runnable command) {
        command.run();
    }
}
