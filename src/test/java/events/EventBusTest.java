/*
 * Registers a screen object on the shared EventBusHolder.bus and runs TaskClosePopup synchronously
 * by calling doInBackground and onPostExecute directly. It then checks which handlers receive the
 * posted ResultMessage. Only annotated methods whose parameter type matches the event are called,
 * and registering the same object twice does not double delivery.
 */
package events;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.tasks2.EventBusHolder;
import app.tasks2.ResultMessage;
import app.tasks2.TaskClosePopup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A task's result reaches the screens' @Subscribe methods on the shared bus. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app's own Application class is not part of these jobs
public class EventBusTest {

    public static class Screen {
        final List<String> results = new ArrayList<>();
        final List<Object> everything = new ArrayList<>();
        int numbers;

        @Subscribe
        public void onAsyncTaskResult(ResultMessage message) {
            results.add(message.text);
        }

        /**
         * This handler takes Object, so it receives every posted event; after one task run it
         * holds exactly one.
         */
        @EventSubscriber
        public void onAnything(Object event) {
            everything.add(event);
        }

        /**
         * An Integer handler must not be called for a ResultMessage, so numbers stays 0.
         */
        @Subscribe
        public void onNumber(Integer number) {
            numbers++;
        }

        /**
         * Without an annotation the bus never calls this method; otherwise results would contain
         * its marker.
         */
        public void onNotAnnotated(ResultMessage message) {
            results.add("not annotated");
        }
    }

    private static void runClosePopupTask() {
        TaskClosePopup task = new TaskClosePopup(null);
        // The task is built with null and given an empty array, and its result text is "Executed
        // TaskClosePopup".
        task.onPostExecute(task.doInBackground(new app.hotels.filter.ToolbarPopupMenu[0]));
    }

    @Test
    public void taskResultGoesToMatchingSubscribersUntilUnregistered() {
        Screen screen = new Screen();
        EventBusHolder.bus.register(screen);
        EventBusHolder.bus.register(screen); // a screen started twice still hears each result once
        try {
            runClosePopupTask();
            assertEquals(List.of("Executed TaskClosePopup"), screen.results);
            assertEquals(1, screen.everything.size());
            assertEquals(0, screen.numbers);
        } finally {
            // Unregistering in finally keeps the static bus from holding the screen when an
            // assertion fails.
            EventBusHolder.bus.unregister(screen);
        }
        // A second run posts again, but nothing reaches the unregistered screen, so results keeps
        // one entry.
        runClosePopupTask();
        assertEquals(1, screen.results.size());
    }
}
