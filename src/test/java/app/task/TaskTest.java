/*
 * Checks Task completion rules, when queued listeners run, and the three continuation shapes. The
 * shapes are TaskDispatcher with modes 0 and 1, and CallbackDispatcher wrapping a TaskMapper. Each
 * case builds a fresh source and target through chain and asserts on the target's fields right
 * after the source completes.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /**
     * One shared instance lets the tests use assertSame to prove exceptions pass through
     * unwrapped.
     */
    private static final IOException FAILED = new IOException("failed");

    /**
     * Queues one dispatcher per listener type in the order canceled, complete, failure, success,
     * then completes the source. The log shows which dispatchers fired and in what order.
     */
    private static List<String> reached(Consumer<TaskCompletionSource> complete) {
        List<String> log = new ArrayList<>();
        TaskCompletionSource source = new TaskCompletionSource();
        TaskListenerQueue listeners = source.task.listeners;
        listeners.add(new CallbackDispatcher(TaskSupport.sharedExecutor, (TaskCanceledListener) () -> log.add("canceled")));
        listeners.add(new CallbackDispatcher(TaskSupport.sharedExecutor, (TaskCompleteListener) t -> log.add("complete")));
        listeners.add(new CallbackDispatcher(TaskSupport.sharedExecutor, (TaskFailureListener) e -> log.add("failure " + e.getMessage())));
        listeners.add(new CallbackDispatcher(TaskSupport.sharedExecutor, (TaskSuccessListener) r -> log.add("success " + r)));
        complete.accept(source);
        return log;
    }

    @Test
    public void completionReachesEachDispatcherKindByItsFilter() {
        // Success fires only the complete and success dispatchers; canceled and failure ones skip.
        // On cancel, "canceled" precedes "complete" because dispatch follows the order listeners
        // were added.
        assertEquals(List.of("complete", "success 5"), reached(s -> s.setResult(5)));
        assertEquals(List.of("complete", "failure failed"), reached(s -> s.trySetException(FAILED)));
        assertEquals(List.of("canceled", "complete"), reached(s -> s.task.cancel()));
    }

    @Test
    public void secondCompletionIsRefused() {
        TaskCompletionSource source = new TaskCompletionSource();
        // After the first completion both setters throw. The try variants and cancel return
        // quietly, so the result stays 1 and the task still counts as successful.
        source.setResult(1);
        assertThrows(IllegalStateException.class, () -> source.task.setResult(2));
        assertThrows(IllegalStateException.class, () -> source.task.setException(FAILED));
        source.trySetResult(3);
        assertFalse(source.trySetException(FAILED));
        source.task.cancel();
        assertTrue(source.task.isSuccessful());
        assertEquals(1, source.task.result);
    }

    @Test
    public void listenersRunOnceAfterCompletionAndOnFlush() {
        List<Object> log = new ArrayList<>();
        Task task = new Task();
        // Queued before completion, so the flush before setResult must leave the log empty.
        task.listeners.add(t -> log.add("first"));
        task.flushListeners();
        assertTrue(log.isEmpty());
        task.setResult("done");
        // Added after completion, this listener waits until the next flushListeners. The second
        // flush finds the queue empty, so "late" appears only once.
        task.listeners.add(t -> log.add("late"));
        assertEquals(List.of("first"), log);
        task.flushListeners();
        task.flushListeners();
        assertEquals(List.of("first", "late"), log);
    }

    /** Completes a source through the given listener and returns the target task. */
    private static Task chain(Function<Task, TaskListener> listener, Consumer<Task> complete) {
        Task source = new Task();
        Task target = new Task();
        source.listeners.add(listener.apply(target));
        complete.accept(source);
        return target;
    }

    private static Task inner(Object result) {
        Task task = new Task();
        task.setResult(result);
        return task;
    }

    @Test
    public void continueWithResultCarriesResultExceptionAndCancel() {
        Function<Task, TaskListener> mode0 = target ->
                new TaskDispatcher(TaskSupport.sharedExecutor, t -> "got " + t.result, target, 0);
        assertEquals("got 5", chain(mode0, s -> s.setResult(5)).result);
        assertEquals("got null", chain(mode0, s -> s.setException(FAILED)).result);
        assertTrue(chain(mode0, Task::cancel).canceled);
        // A thrown exception reaches the target as the same instance.
        Task thrown = chain(target -> new TaskDispatcher(TaskSupport.sharedExecutor, t -> { throw FAILED; }, target, 0),
                s -> s.setResult(5));
        assertSame(FAILED, thrown.exception);
    }

    @Test
    public void continueWithTaskMirrorsTheReturnedTask() {
        // Mode 1 returns a task and copies its result, exception or cancel into the target.
        Function<Object, Function<Task, TaskListener>> mode1 = next -> target ->
                new TaskDispatcher(TaskSupport.sharedExecutor, t -> next, target, 1);
        assertEquals("inner", chain(mode1.apply(inner("inner")), s -> s.setResult(5)).result);
        Task failed = new Task();
        failed.setException(FAILED);
        assertSame(FAILED, chain(mode1.apply(failed), s -> s.setResult(5)).exception);
        Task canceled = new Task();
        canceled.cancel();
        assertTrue(chain(mode1.apply(canceled), s -> s.setResult(5)).canceled);
        // A null returned task fails the target with a NullPointerException.
        assertTrue(chain(mode1.apply(null), s -> s.setResult(5)).exception instanceof NullPointerException);
        Task pending = new Task();
        Task target = chain(mode1.apply(pending), s -> s.setResult(5));
        // While the inner task is pending the target stays incomplete. Completing the inner task
        // later finishes the target with "later".
        assertFalse(target.complete);
        pending.setResult("later");
        assertEquals("later", target.result);
    }

    @Test
    public void mapperDispatcherCarriesResultExceptionAndCancel() {
        // Passes the mapper and target in that order, matching the kind 17 dispatch path.
        Function<TaskMapper, Function<Task, TaskListener>> kind4 = mapper -> target ->
                new CallbackDispatcher(TaskSupport.sharedExecutor, mapper, target);
        TaskMapper wrap = result -> inner("mapped " + result);
        assertEquals("mapped 5", chain(kind4.apply(wrap), s -> s.setResult(5)).result);
        // Failure and cancel bypass the mapper entirely. A thrown or null mapping fails the
        // target.
        assertSame(FAILED, chain(kind4.apply(wrap), s -> s.setException(FAILED)).exception);
        assertTrue(chain(kind4.apply(wrap), Task::cancel).canceled);
        assertTrue(chain(kind4.apply(result -> null), s -> s.setResult(5)).exception instanceof NullPointerException);
        IllegalStateException boom = new IllegalStateException("boom");
        assertSame(boom, chain(kind4.apply(result -> { throw boom; }), s -> s.setResult(5)).exception);
    }
}
