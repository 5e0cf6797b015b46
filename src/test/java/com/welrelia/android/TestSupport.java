/*
 * Shared helpers for the Robolectric tests. start builds activities to resumed and records their
 * controllers for destroyAll. It also wraps Robolectric's AsyncTask executor so that a static
 * counter tracks tasks still running on the real thread pool. settle, waitUntil and poll pump the
 * main looper, so results posted from background threads are delivered. Site is a small local HTTP
 * server with fixed replies for probe tests. The counter and the controller list are static, so
 * destroyAll must run after each test to empty the list.
 */
package com.welrelia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work, and a small HTTP site on 127.0.0.1 for its probes. */
final class TestSupport {

    private TestSupport() {}

    /**
     * Counts tasks handed to the executor that have not yet finished, across all activities,
     * because the executor override applies to every AsyncTask.
     */
    private static final AtomicInteger tasksRunning = new AtomicInteger();
    /**
     * Controllers returned by start, kept in start order until destroyAll drives them down.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Starts the activity as the host does, to resumed, counting the AsyncTasks it runs on the
     * thread pool so that settle can wait for them.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Set again on every start with the same behaviour. The count rises before the task is
        // queued, so settle cannot see zero in the gap between queueing and running.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasksRunning.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    command.run();
                } finally {
                    // The decrement sits in finally so that a task that throws still lowers the
                    // count; otherwise settle would spin until its limit.
                    tasksRunning.decrementAndGet();
                }
            });
        });
        // setup drives create, start, postCreate, resume and visible in one call.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    static MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /** Destroys what start started, which stops MainActivity's downloads timer. */
    static void destroyAll() {
        for (ActivityController<?> controller : started) {
            // Each controller goes through pause, stop and destroy, the order the lifecycle
            // requires. Clearing the list afterwards makes a second call do nothing.
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Runs the main looper until no AsyncTask is left to hand its result back. */
    static void settle() throws InterruptedException {
        // Allows 400 rounds of 25 ms, about ten seconds. Each round first delivers whatever is
        // queued on the main looper, then returns only if no task is running and nothing new was
        // queued.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasksRunning.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("background work did not end");
    }

    /** Lets the first poll of the downloads timer end, then stops the timer. */
    static void stopPolling(MainActivity activity) throws Exception {
        Timer timer = field(activity, "downloadsTimer");
        CountDownLatch firstPollDone = new CountDownLatch(1);
        // Timer runs its tasks one at a time on one thread, in order of when they are due. This
        // zero-delay marker therefore runs only after any poll due before it has ended.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                firstPollDone.countDown();
            }
        }, 0);
        firstPollDone.await();
        // Once the latch opens, the timer thread is in or past the marker, so no poll is mid-run
        // when cancel drops the rest.
        timer.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One poll of the downloads list on a thread of its own, as the timer runs it. */
    static void poll(MainActivity activity) throws InterruptedException {
        // Runs downloadsTask once on a fresh thread. Whatever it posts to the main looper is
        // delivered by the idle after join.
        Thread timerThread = new Thread(activity.downloadsTask);
        timerThread.start();
        timerThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses the same ten-second limit as settle but stops as soon as the condition holds. The
        // final assertTrue fails the test if it never did.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of an AlertDialog; its listener runs from the main looper. */
    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // The click only queues the listener, so without this idle the caller would see no effect
        // of the press.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        // Throws NullPointerException if the dialog has no view with that id, and
        // ClassCastException if the view is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lets an app of the host take ACTION_VIEW of that URI. */
    static void register(PackageManager packageManager, String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        // Registers the resolve info for an ACTION_VIEW intent carrying this URI.
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the owner's own class, so a field declared in a
        // superclass gives NoSuchFieldException. The cast to T is unchecked, so a wrong type fails
        // only where the caller uses the value.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * /clip.mp4 a video with Content-Disposition, /moved a redirect to it, /loading HTML with
     * Loading-Percent 40, /expired HTML without it. Counts the probes.
     */
    static final class Site {
        final HttpServer server;
        /**
         * Incremented on every request, redirects included.
         */
        final AtomicInteger hits = new AtomicInteger();

        Site(int port) throws IOException {
            // A port of 0 lets the system pick a free one, which url reads back. A backlog of 0
            // takes the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.start();
        }

        Site() throws IOException {
            this(0);
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void stop() {
            // A delay of 0 closes the server at once, without waiting for exchanges in progress.
            server.stop(0);
        }

        private void handle(HttpExchange exchange) throws IOException {
            // Counted before any branch, so fetching /moved and then the /clip.mp4 it points to
            // adds two.
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "/clip.mp4");
                // A length of -1 means no body. Location is relative, so the client resolves it
                // against this same host and port.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            if (path.equals("/clip.mp4")) {
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"dir/clip.mp4\"; size=4");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                if (path.equals("/loading")) {
                    exchange.getResponseHeaders().set("Loading-Percent", "40");
                }
            }
            // Every 200 reply carries the same four ASCII bytes; only the headers tell the paths
            // apart.
            byte[] body = "body".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
