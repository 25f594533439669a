package com.syridex.mobixapp;

import static org.robolectric.Shadows.shadowOf;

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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(MainActivity.class.getName())) {
                thread.join();
            }
        }
        return main;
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
}
