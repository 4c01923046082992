package com.valnovel.mobile.caller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.valnovel.phonecore.ShadowSession;

import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.Devices;
import standin.Host;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-ins and plays the host's part for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String CUSTOMER = "14155550123@s.whatsapp.net";
    Application app;
    Host host;
    Backend backend;

    @Before public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSession.reset();
        Devices.install();
        backend = Backend.start();
        backend.device(true, false, false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        host = new Host(app, CallService.class);
    }

    @After public void stopService() { host.stop(); }

    void await(String what, BooleanSupplier condition) {
        if (!host.await(condition, 15_000)) fail("timed out waiting for " + what + " " + state()
                + (CallService.current == null ? "" : " / " + CallService.current.translationStatus()));
    }

    MainActivity launch(int page) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("page", page)).setup().get();
    }

    /** Connects and links the account 8613800000000 through the 我的 page. */
    MainActivity linked() throws Exception {
        MainActivity activity = launch(2);
        click(activity, "连接");
        await("pair_ready", () -> state().contains("pair_ready"));
        type(activity, "本机 WhatsApp 号码", "8613800000000");
        click(activity, "获取关联码");
        await("pairing code", () -> state().contains("\"pairing\""));
        String code = new org.json.JSONObject(state()).getString("code");
        assertTrue(ShadowSession.confirmPairing(code));
        await("connected", () -> state().contains("\"connected\""));
        return activity;
    }

    /** Activates this phone with the backend stand-in and saves the settings. */
    CloudSettings activated() throws Exception {
        try (GatewayAccess gateway = new GatewayAccess()) {
            CloudSettings settings = new CloudSettings();
            settings.deviceToken = gateway.activate(backend.issueCode()).getString("token");
            settings.save(app);
            return settings;
        }
    }

    static String state() { return CallService.current == null ? "{}" : CallService.current.state; }

    static byte[] speech(int millis, int amplitude) {
        byte[] pcm = new byte[millis * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            short value = (short) (amplitude * Math.sin(2 * Math.PI * 300 * i / 16_000.0));
            pcm[2 * i] = (byte) value; pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    static TextView find(View root, String text) { return standin.AppHost.find(root, text); }

    static boolean shows(android.app.Activity activity, String text) { return find(activity.getWindow().getDecorView(), text) != null; }

    /** The first view of the given class under root. */
    static <T extends View> T view(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = view(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view that the given content description names. */
    static void press(android.app.Activity activity, String description) {
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
    }

    static TextView find(android.app.Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        if (view == null) fail("no view shows " + text);
        return view;
    }

    static void click(android.app.Activity activity, String text) { find(activity, text).performClick(); }

    static void type(android.app.Activity activity, String hint, String text) { find(activity, hint).setText(text); }

    /** Presses the positive button of the latest dialog. */
    static void accept() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
