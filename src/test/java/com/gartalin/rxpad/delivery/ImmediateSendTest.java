/*
 * Robolectric tests that sign on the signature screen with the immediate-send preference on, then
 * check where the signature ends up. setUp marks the device as on the pharmacy network and makes
 * AsyncTasks run inline. It then turns the preference on through Pharmacy.serve(F), builds main
 * and passes it to Pharmacy.retrieve. The sign helper drives a signPortrait screen and returns the
 * last text its progress dialog showed. One test expects HIPAA and delivery signatures to leave
 * the local database once sent; the other expects a HIPAA signature to stay when the port is
 * closed.
 */
package com.gartalin.rxpad.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.rxpad.AppStart;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.tcp.Pharmacy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.gartalin.rxpad.tcp.Pharmacy.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImmediateSendTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private main start;

    @Before
    public void setUp() throws Exception {
        AppStart.device("PharmacyWiFi");
        // The send runs on the calling thread, so it has finished by the time performClick and
        // idleMainLooper return, and the asserts see its final state.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit() writes synchronously, so main, built on the next line, can already read the
        // flag.
        Pharmacy.serve(F).putBoolean(ctx.getString(R.string.gsd_immediate_key), true).commit();
        start = Robolectric.buildActivity(main.class).setup().get();
        Pharmacy.retrieve(start);
    }

    /** Signs on the screen delivery.java or hipaa.java start, then taps Done; returns the last progress text. */
    private static String sign(Intent intent) {
        Activity sign = Robolectric.buildActivity(signPortrait.class, intent).setup().get();
        View pad = sign.findViewById(R.id.sig_view);
        // Even i gives ACTION_DOWN and odd i gives ACTION_UP, with x at 0, 20 … 100 and y at 10,
        // so three down/up pairs land on the pad before Done is tapped.
        for (int i = 0; i < 6; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 20 * i, 10, 0));
        sign.findViewById(R.id.sig_done).performClick();
        // Drains the main-thread work that Done posted, so the finish and the dialog dismissal
        // have happened before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(sign.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        // The latest dialog is taken to be the send's progress dialog; it must already be
        // dismissed, and its message holds the final status.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        return shadowOf((ProgressDialog) progress).getMessage().toString();
    }

    private Intent hipaaIntent(long patient) {
        // A HIPAA signature is tied to a patient id alone; no script keys are passed.
        return signActivity.getSignIntent(start).setAction("HIPAA").putExtra(signActivity.INTENT_KEYS.HIPAA_PAT, patient);
    }

    @Test
    public void deliveryAndHipaaSignaturesReachServerAndLeaveDevice() throws Exception {
        baseDatabaseObject db = Pharmacy.db();
        // The patient and the delivery intent both come from the same script, so one test covers
        // both kinds of signature for that patient.
        long patient = db.GetScripts("rxnum", "0000123456").get(0).Pat_ID;
        Intent delivery = signActivity.getSignIntent(start).setAction("Delivery")
                .putExtra(signActivity.INTENT_KEYS.SCR_PICKNAME, "JANE DOE")
                .putExtra(signActivity.INTENT_KEYS.SCR_RELTOPAT, "SE")
                .putExtra(signActivity.INTENT_KEYS.SCR_KEYS, new long[] {db.GetScripts("rxnum", "0000123456").get(0).ID});
        // The HIPAA signature is signed first; a successful send empties the HIPAA table and
        // resets the patient's HSIG_ID to 0.
        assertEquals("Sent HIPAA signature to server, removing from device", sign(hipaaIntent(patient)));
        assertEquals(0, db.GetHipaaCount());
        assertEquals(0, db.GetPatient(patient).HSIG_ID);

        assertEquals("Sent signature to server, removing from device", sign(delivery));
        // The two counts are checked together; after the delivery send, neither signature rows nor
        // script rows may remain on the device.
        assertEquals(0, db.GetSigCount() + db.GetRxCount());
    }

    /** The server can't be reached: the HIPAA signature is kept for a later send and the screen closes. */
    @Test
    public void hipaaSignatureKeptWhenSendFails() throws Exception {
        // Stores the port from Pharmacy.closedPort() with immediate send still on, and the reload
        // makes the running app use the new settings.
        Pharmacy.pad(Pharmacy.closedPort()).putBoolean(ctx.getString(R.string.gsd_immediate_key), true).commit();
        preferences.ReloadPreferences(ctx);
        baseDatabaseObject db = Pharmacy.db();
        String shown = sign(hipaaIntent(db.GetScripts("rxnum", "0000123456").get(0).Pat_ID));
        // The shown text doubles as the failure message, so a mismatch prints what was actually
        // displayed.
        assertTrue(shown, shown.startsWith("Problem when sending signature immediately: Connection was refused."));
        assertEquals(1, db.GetHipaaCount());
    }
}
