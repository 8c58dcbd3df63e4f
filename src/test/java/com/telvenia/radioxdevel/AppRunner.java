package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.station.StationServer;

/**
 * Runs the app the way a user starts it, for the start and the tests: the station server stand-in
 * on this machine, the application that Robolectric creates from the manifest, the launcher
 * SplashActivity, and MainActivity from the intent the splash fires once the config is loaded.
 * While it runs the main looper it also starts the services the app asks for, as Android does.
 */
public class AppRunner {
    /**
     * Keyed by class name, so each service has one controller, created on its first start, as the
     * system keeps one instance.
     */
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Grows across all calls, giving each start a new id, as the system does.
     */
    private static int startId;

    /** Starts the station server stand-in at the port of the app's station_server_url setting. */
    public static StationServer startServer() {
        String url = RuntimeEnvironment.getApplication().getString(com.telvenia.radiocafe.R.string.station_server_url);
        // Only the port is used: the server runs on this machine. A url without a port would give
        // -1.
        return StationServer.start(android.net.Uri.parse(url).getPort());
    }

    /** Runs the main looper, its clock following real time, for about ms milliseconds. */
    public static void idle(long ms) {
        // The condition never holds, so this always runs until the timeout.
        waitUntil(() -> false, ms);
    }

    /**
     * Does the system's part for the services the app started or stopped since the last call:
     * creates a service on its first start, delivers each start to onStartCommand, destroys it on
     * a stop.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // All starts are handled before any stops, so a service started and stopped since the last
        // call is created, started and then destroyed.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            try {
                if (service == null) {
                    // The first start's intent is also the one the service is created with.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Every start is delivered, including repeated ones, with flags 0.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service that was never started is ignored.
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** Runs the main looper until the condition holds; false if it did not within timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each round moves the looper clock 50 ms, runs the services it started, then sleeps
            // 25 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runServices();
            // The condition is checked before the deadline, so even a timeout of 0 runs one full
            // round.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout.
                return false;
            }
        }
    }

    /** The text of the TextView with this id under root, or null where there is none. */
    public static String text(android.view.View root, int id) {
        android.widget.TextView view = root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The body of a GET of url (the station server's answers, for expected values). */
    public static String get(String url) throws java.io.IOException {
        return new String(getBytes(url), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Sets the autoplay preference, as the Settings switch does. */
    public static void setAutoplay(boolean on) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(com.telvenia.radiocafe.R.string.sp_key_settings_autoplay), on).commit();
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Launches SplashActivity; returns it once the config has loaded or failed, or after timeoutMs. */
    public static SplashActivity launchSplash(long timeoutMs) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A splash that finishes without a config also ends the wait, so the caller must check
        // which happened.
        waitUntil(() -> RadioTelveniaApplication.getRadioResult() != null || splash.isFinishing(), timeoutMs);
        return splash;
    }

    /** Launches the app and follows the splash into MainActivity, whose play screen is shown. */
    public static MainActivity launchMain() {
        launchSplash(20000);
        Intent intent = nextStartedActivity();
        // Reading the intent removes it from the queue of started activities.
        if (intent == null || !MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("the splash did not open MainActivity: " + intent);
        }
        MainActivity main = start(MainActivity.class, intent);
        // Then another half second, so the play screen's own start-up posts get to run.
        waitUntil(() -> playFragment(main) != null, 5000);
        idle(500);
        return main;
    }

    /** The play screen among the pager's fragments, or null. */
    public static PlayFragment playFragment(MainActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayFragment) {
                return (PlayFragment) f;
            }
        }
        return null;
    }
}
