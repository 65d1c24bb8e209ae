package app.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A special callback to extract inner task instance
 */
public interface TaskMapper {

    /**
     * Generates a task to extract inner result
     * @param result Outer task result
     * @return Inner task
     */
    @Nullable
    Task toTask(@NonNull Object result);
}
