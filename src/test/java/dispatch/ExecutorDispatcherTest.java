/*
 * Checks that ExecutorDispatcher hands a runnable to its executor only for a ready job, and that
 * the callback runs only when that runnable runs.
 */
package dispatch;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExecutorDispatcherTest {

    @Test
    public void readyJobRunsTheCallbackOnTheExecutorOthersDoNot() {
        List<Runnable> executed = new ArrayList<>();
        AtomicInteger calls = new AtomicInteger();
        // The executor only records runnables, so the test decides when each one runs.
        ExecutorDispatcher dispatcher = new ExecutorDispatcher(executed::add, calls::incrementAndGet);

        dispatcher.runWhenReady(() -> false);
        assertEquals(0, executed.size());

        dispatcher.runWhenReady(() -> true);
        assertEquals(1, executed.size());
        assertEquals(0, calls.get());
        // Running the recorded runnable is what triggers the callback.
        executed.get(0).run();
        assertEquals(1, calls.get());
    }
}
