/*
 * Brings the app up as a device would and records what ends up on screen. host() installs an
 * AsyncTask executor that counts tasks in the shared running field, and settle() pumps the main
 * looper until that count is zero and the looper is idle. run() feeds a FIFO queue of started
 * intents through Robolectric and settles after each screen. The last screen created is taken as
 * the visible one and is drawn into one bitmap, with any showing AlertDialog centred over it.
 * LoginActivityTest reuses host() and settle(), so host() must run before settle() can see any
 * tasks.
 */
package com.synolix.tvstreamingpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the program: the stand-in server, then SplashActivity under Robolectric, doing the host's
 * part (Picasso's provider, the main looper, starting each screen the program asks for). Prints
 * the screen that shows and its visible texts, and writes target/screenshot.png.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 * Run it alone: its native graphics make its own Robolectric sandbox, and the app's native library
 * loads into one sandbox per JVM. The name keeps it out of the plain mvn test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Launcher {

    /**
     * Counts tasks that were submitted but have not finished. host() swaps in a fresh counter, so
     * tasks left from an earlier call decrement the old one and cannot hold settle() up.
     */
    private static AtomicInteger running = new AtomicInteger();

    /**
     * The host's part: the stand-in server, Picasso's provider, and AsyncTasks run as on a device
     * (one after another, in the background) but counted, so that settle() knows when they end.
     */
    public static void host() {
        StubServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        AtomicInteger count = running = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count goes up on the submitting thread before the task is queued. A task that is
            // queued but not yet running therefore already keeps settle() waiting.
            count.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    count.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until no AsyncTask is left and the looper is idle (at most 60 s). */
    public static void settle() throws InterruptedException {
        // If the 60 s pass without both conditions holding, the loop just ends and the caller
        // carries on without a failure. The 20 ms sleep lets the background executor make progress
        // between rounds.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Both checks are needed. A zero count alone can leave a finished task's result still
            // queued on the looper, and an idle looper alone says nothing about tasks that are
            // still running.
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        host();
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = null;
        // Each screen the program starts is created in turn, in the order started, as the host
        // would; the last one created is on top.
        Deque<Intent> pending = new ArrayDeque<>();
        pending.add(new Intent(app, SplashActivity.class));
        // There is no cap on rounds; the loop ends only when a newly created screen has started
        // nothing more.
        while (!pending.isEmpty()) {
            Intent next = pending.poll();
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, next).setup().get();
            // Settling before collecting also catches screens started from task results or posted
            // work, not only those started from onCreate.
            settle();
            // Robolectric hands out the most recently started first.
            Deque<Intent> started = new ArrayDeque<>();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // push reverses Robolectric's order. Starts A then B come out as B, A and are
                // pushed back into A, B, so screens are created in the order they were started.
                started.push(i);
            }
            pending.addAll(started);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            View dialogRoot = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen image. A screen 960 px wide and a dialog 600 px
            // wide give an x offset of (960 - 600) / 2 = 180.
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Walks the view tree depth-first in child order. isShown() requires the view and all its
     * ancestors to be visible, so text under a hidden container is skipped even though the walk
     * still descends into it.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
