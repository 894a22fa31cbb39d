/*
 * Checks that a TaskEventDispatcher run for a TaskHandle and one TaskEvent calls the matching
 * listener method, first on the global MainThreadDispatcher listeners and then on the handle's
 * own. recorder builds a dynamic proxy listener that asserts the task is the first argument and
 * records "name:method". Run on the test thread, both groups hear each event in turn. Run on a
 * worker thread, the handle's listeners hear at once and the global ones only once the main looper
 * runs.
 */
package com.tencent.hlyyb.downloader.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskListener;
import com.tencent.hlyyb.downloader.callback.MainThreadDispatcher;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskEventDispatcherTest {

    private final List<String> heard = new ArrayList<>();
    private final DownloaderTask task = new DownloaderTask();

    private DownloaderTaskListener recorder(final String name) {
        return (DownloaderTaskListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DownloaderTaskListener.class}, (proxy, method, args) -> {
                    assertEquals(task, args[0]);
                    heard.add(name + ":" + method.getName());
                    return null;
                });
    }

    @After
    public void tearDown() {
        // The dispatcher is a process-wide singleton, so its listener list is emptied to keep one
        // test's recorders out of the next.
        MainThreadDispatcher.getInstance().listeners.clear();
    }

    @Test
    public void eachEventReachesGlobalDispatcherThenTaskListeners() {
        MainThreadDispatcher.getInstance().listeners.add(recorder("global"));
        TaskHandle handle = new TaskHandle(task);
        // A null entry in the handle's list must be skipped without stopping delivery to the
        // recorder after it.
        handle.listeners.add(null);
        handle.listeners.add(recorder("task"));

        List<String> expected = new ArrayList<>();
        for (TaskEvent event : TaskEvent.values()) {
            new TaskEventDispatcher(handle, event).run();
            // The callback name is built from the event name, e.g. COMPLETED gives
            // onTaskCompletedMainloop.
            String callback = "onTask" + event.name().charAt(0) + event.name().substring(1).toLowerCase() + "Mainloop";
            expected.add("global:" + callback);
            expected.add("task:" + callback);
        }
        assertEquals(expected, heard);
    }

    @Test
    public void globalListenersHearOnMainThreadWhenRunElsewhere() throws Exception {
        MainThreadDispatcher.getInstance().listeners.add(recorder("global"));
        TaskHandle handle = new TaskHandle(task);
        handle.listeners.add(recorder("task"));

        Thread worker = new Thread(new TaskEventDispatcher(handle, TaskEvent.COMPLETED));
        worker.start();
        // join makes the worker's additions to heard visible here before the check.
        worker.join();
        assertEquals(List.of("task:onTaskCompletedMainloop"), heard);

        // Idling the main looper runs the global delivery that was posted there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("task:onTaskCompletedMainloop", "global:onTaskCompletedMainloop"), heard);
    }
}
