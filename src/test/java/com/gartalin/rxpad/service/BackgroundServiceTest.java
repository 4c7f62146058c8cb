/*
 * Robolectric tests of the background sync path. The first checks that main starts
 * BackgroundService with background location granted. One synchronous service pass then pulls two
 * scripts from a local pharmacy server, sends one delivery and one HIPAA signature, posts a
 * notification with the counts and leaves no signatures stored. The second forces API 28, where
 * main must start the service without that permission.
 */
package com.gartalin.rxpad.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.gartalin.rxpad.AppStart;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.tcp.Pharmacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.gartalin.rxpad.tcp.Pharmacy.F;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /** Main starts the service; one pass retrieves, then sends the pending signatures, and posts the counts. */
    @Test
    public void passRetrievesSendsAndNotifies() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppStart.device("PharmacyWiFi");
        // Granting background location lets main reach the point of starting the service on newer
        // API levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Two script lines: F and a copy with a different Rx and patient, so two prescriptions are
        // retrieved. Background sync is enabled every 15 seconds.
        Pharmacy.serve(F + F.replace("123456", "777").replace("1001", "1002"))
                .putBoolean(ctx.getString(R.string.gsd_bkg_key), true)
                .putString(ctx.getString(R.string.gsd_bkg_time_key), "15").commit();
        main start = Robolectric.buildActivity(main.class).setup().get();
        // The intent main started is kept and passed to the service directly below.
        Intent intent = shadowOf(start).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), intent.getComponent().getClassName());

        // The scripts must be in the database before signatures can be attached to them.
        Pharmacy.retrieve(start);
        baseDatabaseObject db = Pharmacy.db();
        // Rx numbers are stored as 10 digits, so 123456 is looked up as 0000123456.
        Pharmacy.signature(db, db.GetScripts("rxnum", "0000123456").get(0).ID);
        Pharmacy.hipaa(db, "0000000777");
        db.Close();

        // Background off in the stored settings: the service stops after its first pass.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.gsd_bkg_key), false).commit();
        // onHandleIntent runs on the test thread, so the pass is complete when the call returns.
        Robolectric.buildIntentService(BackgroundService.class, intent).create().get().onHandleIntent(intent);

        Notification note = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Synced with FSI server", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // 2 retrieved from the two lines, 1 Rx and 1 HIPAA signature from the two stored above.
        assertEquals("[\n2 Prescriptions Retrieved, \n1 Rx Signatures Sent, \n1 HIPAA Signatures Sent]",
                Arrays.toString(note.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals(0, Pharmacy.db().GetSigCount() + Pharmacy.db().GetHipaaCount());
    }

    /** Below Android 10 there is no background location permission to grant: main starts the service. */
    @Test
    public void mainStartsTheServiceBelowAndroid10() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppStart.device("PharmacyWiFi");
        // SDK_INT is overwritten by reflection to P (API 28) for this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // Only the start of the service is checked, so the pad points at a port with nothing
        // listening.
        Pharmacy.pad(Pharmacy.closedPort()).putBoolean(ctx.getString(R.string.gsd_bkg_key), true).commit();
        main start = Robolectric.buildActivity(main.class).setup().get();
        Intent intent = shadowOf(start).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), intent.getComponent().getClassName());
    }
}
