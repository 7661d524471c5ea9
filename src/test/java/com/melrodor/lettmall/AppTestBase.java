/*
 * Base for the Robolectric tests. Before each test it points the app's static server URLs at this
 * machine and fixes ANDROID_ID; launch, start and call then drive the app the way a real launch
 * and its pages would. call finds a bridge method by name and argument count, then runs the main
 * looper, so lastUrl sees any page load the call caused. waitFor covers work that finishes on
 * other threads, such as OkHttp callbacks.
 */
package com.melrodor.lettmall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and calls the bridge the way the shop's pages do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Pages get this value as the uuid query parameter, so tests can match the exact home URL.
     */
    protected static final String ANDROID_ID = "a1b2c3d4";
    protected ActivityController<Main1Activity> controller;
    protected Main1Activity activity;
    protected WebView webView;
    protected Object bridge;

    @Before
    public void pointAtThisMachine() {
        // Every server address points at localhost; tests that need a real server overwrite
        // HTTP_API_URL after this runs, as the voice test does.
        Main1Activity.HOST_DOMAIN = "http://localhost/";
        Main1Activity.HTTP_API_URL = "http://localhost:1/api/";
        Main1Activity.HTTP_UPDATE_URL = "https://localhost:1/api/edition";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void closeApp() {
        // A test that never started Main1Activity leaves controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** MainActivity starts Main1Activity; that intent sets it up. */
    protected Intent launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher finishes at once; only the intent it started is kept.
        return shadowOf(launcher).getNextStartedActivity();
    }

    protected Main1Activity start(Intent intent) {
        controller = Robolectric.buildActivity(Main1Activity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        // Null if no bridge is registered under that name; StartTest checks that it is present.
        bridge = shadowOf(webView).getJavascriptInterface("PingShopping");
        return activity;
    }

    protected Main1Activity start() {
        return start(launch());
    }

    protected void call(String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            // The first public method with a matching name and argument count wins, with no check
            // of parameter types, so overloads of equal arity are picked in getMethods order.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(bridge, args);
                idle();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String lastUrl() {
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, as work from other threads arrives. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for up to 10 seconds, idling the main looper before each check so
        // results posted from other threads are applied.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
