package com.belrator.activities;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import com.belrator.AppController;
import com.belrator.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.AppServer;

/**
 * Runs the app as a phone does, against the server stand-in on the port that the string
 * resources name: the launcher's IntroActivity first, then each MainActivity that the app starts,
 * built from its intent and brought to the front.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppServer server;
    protected ActivityController<?> front;
    protected String page;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(8787, Paths.get("stubs/content"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves this text as app 1's library, beside stubs/content's packages; more files may go to the returned root's library/. */
    protected Path serve(String library) throws Exception {
        Path root = Files.createTempDirectory("content");
        Files.createDirectories(root.resolve("library"));
        Files.write(root.resolve("library/1.json"), library.getBytes(UTF_8));
        Files.createSymbolicLink(root.resolve("packages"), Paths.get("stubs/content/packages").toAbsolutePath());
        server.stop();
        server = new AppServer(8787, root);
        return root;
    }

    protected static String library() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/content/library/1.json")), UTF_8);
    }

    /** Taps the app's icon and returns the MainActivity that the launch starts. */
    protected MainActivity launch() throws Exception {
        IntroActivity intro = bringToFront(IntroActivity.class, null);
        return show(waitFor(() -> shadowOf(intro).getNextStartedActivity()));
    }

    /** Builds the MainActivity that the intent starts and brings it to the front; page is what it loaded. */
    protected MainActivity show(Intent intent) {
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().endsWith("MainActivity"));
        if (front != null) {
            front.pause();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        page = shadowOf(controller.get().getWebView()).getLastLoadedUrl();
        front = controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    protected <T extends android.app.Activity> T bringToFront(Class<T> activityClass, Intent intent) {
        if (front != null) {
            front.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        front = controller;
        return controller.get();
    }

    /** Brings the activity back to the front, as when the ones above it finish. */
    protected void returnTo(ActivityController<?> controller) {
        front.pause();
        front = controller.resume();
    }

    /** The object that the activity's web view registered under "android". */
    protected static BaseActivity.JsObject bridge(BaseActivity activity) {
        return (BaseActivity.JsObject) shadowOf(activity.getWebView()).getJavascriptInterface("android");
    }

    /** Makes the call as a page does, on a bridge thread of its own without a looper, and fails if it throws. */
    protected static void fromPage(Runnable call) throws InterruptedException {
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** Runs the main looper until the value is there (non-null and not false). */
    protected static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        T result;
        while ((result = value.get()) == null || Boolean.FALSE.equals(result)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    /** Runs what is due in the next 200 ms, a task at a time, and returns the JavaScript that the web view was sent. */
    protected static List<String> scripts(WebView webView) {
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(getMainLooper());
        long end = SystemClock.uptimeMillis() + 200;
        String last = shadowOf(webView).getLastLoadedUrl();
        while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= end) {
            looper.runOneTask();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != last && url.startsWith("javascript:")) {
                scripts.add(url);
            }
            last = url;
        }
        return scripts;
    }

    protected static File writeable(String path) {
        return new File(FileUtil.getWriteablePath(), path);
    }

    protected static AppController app() {
        return AppController.getInstance();
    }
}
