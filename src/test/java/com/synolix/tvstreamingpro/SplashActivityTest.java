/*
 * Checks the splash screen's path to DeviceStatus and that screen's own behaviour under
 * Robolectric. The first test expects splash, once settled, to start DeviceStatus, finish itself
 * and keep no app fields. DeviceStatus is then built from that same intent, and its refresh button
 * is expected to end in a Failed! dialog that stays shown. The second test builds DeviceStatus
 * with no intent and expects it to show the support email and phone from the app's preferences.
 */
package com.synolix.tvstreamingpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.synolix.tvstreamingpro.Util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void refusedLicenceEndsOnDeviceStatusWhoseRefreshFails() throws Exception {
        Launcher.host();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Launcher.settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DeviceStatus.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // appname is one of the app fields a successful start stores, so its absence shows that
        // nothing from this start was kept.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE).contains("appname"));

        // Building from the started intent hands DeviceStatus any extras splash put into it.
        DeviceStatus status = Robolectric.buildActivity(DeviceStatus.class, next).setup().get();
        status.findViewById(R.id.btn_refresh_ds).performClick();
        Launcher.settle();
        // The title is read from the newest dialog, which the refresh is expected to have opened.
        assertEquals("Failed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void deviceStatusShowsTheStoredSupportContacts() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE).edit()
                .putString("support_email", "help@tv.example").putString("support_phone", "+1 555 0100").commit();
        // No intent is given, so the contacts can only come from the preferences written above.
        DeviceStatus status = Robolectric.buildActivity(DeviceStatus.class).setup().get();
        assertEquals("help@tv.example", ((TextView) status.findViewById(R.id.txt_email_ds)).getText().toString());
        assertEquals("+1 555 0100", ((TextView) status.findViewById(R.id.txt_phone_ds)).getText().toString());
    }
}
