package com.dalmevik.caldavo.Spark;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Launches MainActivity under Robolectric as Android does: the manifest's providers created, the
 * activity created, started and resumed, and the main looper run until the main fragment shows.
 */
public final class AppLauncher {

    public static final String ENGINE = "SparkEngine";

    private AppLauncher() {}

    public static void createProviders() {
        forgetWorkManager();
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(FileProvider.class);
    }

    /**
     * WorkManager and androidx.startup keep static instances bound to the Application that made
     * them, and FileProvider caches each authority's roots under that Application's folders;
     * Robolectric makes a new Application, with new folders, for each test: forget the previous one's.
     */
    private static void forgetWorkManager() {
        try {
            for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field field = AppInitializer.class.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
            field = FileProvider.class.getDeclaredField("sCache");
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ActivityController<MainActivity> launch() {
        return launch(Robolectric.buildActivity(MainActivity.class));
    }

    public static ActivityController<MainActivity> launch(ActivityController<MainActivity> controller) {
        createProviders();
        controller.setup();
        MainActivity activity = controller.get();
        runUntil(() -> mainFragment(activity) != null, 120000);
        return controller;
    }

    public static Fragment mainFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("webviewfragment");
    }

    /** Runs the main looper, while background work goes on, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Whether the stand-in engine logged a line that starts with the given text. */
    public static boolean engineReceived(String prefix) {
        return ShadowLog.getLogsForTag(ENGINE).stream().anyMatch(item -> item.msg.startsWith(prefix));
    }
}
