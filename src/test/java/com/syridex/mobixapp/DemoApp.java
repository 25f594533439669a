package com.syridex.mobixapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syridex.mobixapp.connectors.MyOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: starts the app as the launcher does and waits for its background work. */
final class DemoApp {

    private DemoApp() {
    }

    /** Builds MainActivity, runs its delayed first-launch load and waits for the loader thread. */
    static MainActivity start() throws InterruptedException {
        // OrmLite keeps one helper per process, but each test has a new app and database files.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), MyOpenHelper.class).close();
        OpenHelperManager.setHelper(null);
        GoodsActivity.FilterGoods.INSTANCE.inStock = false;
        GoodsActivity.FilterGoods.INSTANCE.withPrices = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(MainActivity.class.getName())) {
                thread.join();
            }
        }
        return main;
    }

    /** The app's OrmLite helper, as the screens get it. */
    static MyOpenHelper helper(Activity activity) {
        return OpenHelperManager.getHelper(activity, MyOpenHelper.class);
    }

    /** Runs the main looper until the condition holds, letting AsyncTasks finish on their threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Clicks the view and builds the screen it starts, checking that it is the expected one. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        return next(from, type);
    }

    /** Builds the screen that the activity started last, checking that it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
