/*
 * Calls LicenseControl's static checks against a fresh application and asserts that each one
 * refuses. It also asserts that the NewsPrefs keys those checks would set stay absent. A fixed
 * ANDROID_ID is written before each test so the device check has an id to compare. The promo check
 * goes to a local PromoCodeServer, reached through the JVM's HTTP proxy properties.
 */
package com.raltalio.photowipe.activity;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import promo.PromoCodeServer;

/** Jobs 16, 17 and 18: the licence calls refuse, and store nothing. */
@RunWith(RobolectricTestRunner.class)
public class LicenseControlTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void deviceId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1b2c4d5e6a7b80");
    }

    private boolean stored(String key) {
        return context.getSharedPreferences("NewsPrefs", 0).contains(key);
    }

    @Test
    public void appMayNotStartWithNothingStoredNorOnAnUnlistedDevice() {
        // With nothing stored and an id not on the device list, both start checks refuse.
        assertFalse(LicenseControl.CanStartApp(context));
        assertFalse(LicenseControl.CanStartAppOnThisIf(context));
    }

    @Test
    public void reviewCodesFromTheListAreRefusedOnceTheirDateHasPassed() {
        for (String code : new String[] {"June1", "July10"}) {
            // Each listed code is built the way the check derives it, the md5 string from index 24
            // on, then padded with spaces; it is still refused, as is an arbitrary string.
            String md5 = LicenseControl.md5(code + "advasoft" + "Wipeout");
            assertFalse(LicenseControl.IsReviewCodeCorrect(" " + md5.substring(24) + " ", context));
        }
        assertFalse(LicenseControl.IsReviewCodeCorrect("not-a-code", context));
        assertFalse(stored("pref_review_code"));
        assertFalse(LicenseControl.CanStartApp(context));
    }

    @Test
    public void promoCodeIsAskedOfTheServerAndRefused() throws Exception {
        PromoCodeServer server = new PromoCodeServer();
        // The proxy properties send the HTTP request to the local server, so no network is needed;
        // finally clears them and stops the server even when the assertion fails.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            assertFalse(LicenseControl.IsPromoCodeCorrect("SPRING-2011", context));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
        // A refused promo code stores no value and does not count as an entered review code.
        assertFalse(stored("pref_value1"));
        assertFalse(LicenseControl.IsReviewCodeEntered(context));
    }
}
