/*
 * Checks under Robolectric that the launch screen puts one content view up, starts MainActivity
 * after exactly 1400 ms on the main looper and then finishes itself. A second test pins the string
 * switch rule.
 */
package com.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import util.ConfigUtils;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void splashShowsThenMainActivityStartsAfter1400ms() {
        // Taken before setup so the delay is measured from before the activity posts its timer.
        long beforeSetup = SystemClock.uptimeMillis();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        // Idles to 1399 ms after beforeSetup, minus time already spent; if setup took 30 ms this
        // idles 1369 ms, and no activity may start yet.
        ShadowLooper.idleMainLooper(beforeSetup + 1399 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // One more millisecond reaches 1400 ms, so the delayed start must fire now.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchIsOnlyTrueText() {
        assertTrue(ConfigUtils.isEnabled(" TRUE "));
        assertFalse(ConfigUtils.isEnabled("false"));
        // An empty string trims to "" and so stays off.
        assertFalse(ConfigUtils.isEnabled(""));
    }
}
