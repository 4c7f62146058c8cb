/*
 * Drives licensing through the UI and checks the failure message the license screen shows in two
 * cases: a server that answers with a refusal, and a port with nothing listening. In each case a
 * screen's click queues an intent for the license activity. The helper runs that intent, waits
 * until a dialog other than the progress dialog is showing, and returns that dialog's message.
 * Pharmacy and AppStart set up the device and server state before each activity is built.
 */
package com.gartalin.rxpad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.gartalin.rxpad.maint.maintenance;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.tcp.Pharmacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /** Main's License button against the stand-in, which refuses; maintenance's Relicense with nothing listening. */
    @Test
    public void standInRefusesAndPadStaysUnlicensed() throws Exception {
        AppStart.device("PharmacyWiFi");
        // The stored license flag is forced off and committed before main is built.
        Pharmacy.serve("").putBoolean("license", false).commit();
        main start = Robolectric.buildActivity(main.class).setup().get();
        start.findViewById(R.id.main_licenseBtn).performClick();
        assertEquals("Unable to license pad on server.\nCall ExampleCo for help.",
                license(shadowOf(start).getNextStartedActivity()));

        Pharmacy.pad(Pharmacy.closedPort()).putBoolean("license", false).commit();
        // Copies the committed edit into the static preferences fields, which the activities and
        // the final assertion read, before maintenance is built.
        preferences.ReloadPreferences(start);
        maintenance maint = Robolectric.buildActivity(maintenance.class).setup().get();
        maint.findViewById(R.id.mtn_license).performClick();
        // The Relicense click only opens a confirmation dialog; its OK button is what queues the
        // license intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.vdiag_ok).performClick();
        assertEquals("Connection was refused.\nCheck the IP and port settings.",
                license(shadowOf(maint).getNextStartedActivity()));
    }

    private static String license(Intent intent) throws Exception {
        license screen = Robolectric.buildActivity(license.class, intent).setup().get();
        // While the screen works, the latest dialog is a ProgressDialog, so polling for a showing
        // non-progress dialog waits for the outcome.
        Pharmacy.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && !(d instanceof ProgressDialog);
        });
        // Whichever way the request fails, the static license flag must stay false.
        assertFalse(preferences.license);
        screen.finish();
        // The outcome is an AlertDialog, so its message can be read through its shadow and
        // compared by the caller.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
