/*
 * Plays the host's part that Robolectric only records: the services the app starts are created
 * and handed their intents in order, stopped when they stop themselves, and the main looper is
 * run while background work finishes. Used by the start command and by the tests.
 */
package standin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private final Application app;
    private final Class<? extends Service> service;
    private ServiceController<? extends Service> running;
    private int startId;

    public Host(Application app, Class<? extends Service> service) { this.app = app; this.service = service; }

    /** Hands every started-service intent to the service, creating it first when none runs. */
    public void deliver() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            if (running == null) running = Robolectric.buildService(service, intent).create();
            running.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(running.get()).isStoppedBySelf()) stop();
        }
        if (running != null && shadowOf(running.get()).isStoppedBySelf()) stop();
    }

    /** Ends the running service as the system would. */
    public void stop() {
        if (running != null) { running.destroy(); running = null; }
    }

    /** Runs the main looper and delivers intents until the condition holds or the time is up. */
    public boolean await(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000L, last = System.nanoTime();
        while (true) {
            deliver();
            long now = System.nanoTime();
            // The main looper's clock follows real time, as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (now > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
    }
}
