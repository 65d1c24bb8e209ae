package app.task;

import concurrent.SimpleExecutor;

import threading.DefaultExecutor;

/**
 * Provides global shared executors for tasks
 */
public abstract class TaskSupport
{
    /** Default executor for tasks */
    public static final DefaultExecutor defaultExecutor = new DefaultExecutor();

    /** Shared executor for tasks */
	public static final SimpleExecutor sharedExecutor = new SimpleExecutor(1);
}
