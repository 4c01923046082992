package com.valnovel.mobile.caller;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valnovel.phonecore.ShadowSession;

import standin.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void connects() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("page", 2)).setup().get();
        Host host = new Host(RuntimeEnvironment.getApplication(), CallService.class);
        activity.startForegroundService(new Intent(activity, CallService.class).setAction("connect"));
        assertTrue(host.await(() -> CallService.current != null && CallService.current.state.contains("pair_ready"), 5000));
        System.out.println(CallService.current.state);
        activity.startForegroundService(new Intent(activity, CallService.class).setAction("pair").putExtra("phone", "8613800000000"));
        assertTrue(host.await(() -> CallService.current.state.contains("pairing"), 5000));
        System.out.println(CallService.current.state);
    }
}
