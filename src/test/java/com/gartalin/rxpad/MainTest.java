/*
 * Checks main's first-run state, demo mode, the about screen and the options-menu navigation under
 * Robolectric. First run means unlicensed buttons, the permission and EULA dialogs, and creation
 * of the database. setUp configures the device and makes every AsyncTask run inline, so background
 * work a screen starts is finished by the time a build or click returns. Tests read activity
 * views, static preferences fields, shared preferences and the database directly to confirm each
 * effect.
 */
package com.gartalin.rxpad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.maint.maintenance;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.preferences.preferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Application context the tests use for database files and default shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStart.device("PharmacyWiFi");
        // With Runnable::run as the executor, each AsyncTask's background step runs synchronously
        // on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * ShadowDialog keeps every dialog shown during the test, dismissed ones included, so only
     * AlertDialogs still showing are counted; this finds dialogs stacked behind the latest one.
     */
    static List<String> shownDialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog)
                titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        return titles;
    }

    private static boolean shown(main activity, int id) {
        // isShown is true only when the view and every ancestor are visible, so a button inside a
        // hidden layout counts as hidden.
        return activity.findViewById(id).isShown();
    }

    @Test
    public void startShowsUnlicensedScreenEulaAndCreatesTheDatabase() throws Exception {
        // A database under another name exists before start; the assertions below expect startup
        // to have removed it.
        context.openOrCreateDatabase("other", 0, null).close();

        main activity = Robolectric.buildActivity(main.class).setup().get();

        // The pharmacy network preference has not been set in this test, so the info line shows
        // the placeholder.
        assertEquals("Version 1.14.3\nPharmacy WiFi: <NOT SET>",
                ((TextView) activity.findViewById(R.id.main_info)).getText().toString());
        assertTrue(shown(activity, R.id.main_licenseBtn));
        assertTrue(shown(activity, R.id.main_demoBtn));
        assertFalse(shown(activity, R.id.main_deliverBtn));
        assertFalse(shown(activity, R.id.main_commBtn));
        assertFalse(shown(activity, R.id.main_pickupBtn));
        assertTrue(shownDialogTitles().contains("Permissions Needed"));
        assertTrue(shownDialogTitles().contains("End User License Agreement"));

        List<String> databases = List.of(context.databaseList());
        assertTrue(databases.contains("rxpad-v2"));
        assertFalse(databases.contains("other"));
        // A freshly created database is expected to be marked as SQLCipher 4.
        assertTrue(preferences.getSQLCipher4());

        // The EULA is the most recent dialog, in front of the permissions dialog.
        AlertDialog eulaDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        eulaDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The acceptance is handled through work posted to the main looper, so the static flag is
        // only set after idling.
        ShadowLooper.idleMainLooper();
        assertTrue(preferences.eula);
        activity.finish();
        // Read after finish; by then the accepted EULA is expected to be written to default shared
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eula", false));
    }

    @Test
    public void demoBuildsDemoDataAndShowsDeliver() throws Exception {
        main activity = Robolectric.buildActivity(main.class).setup().get();

        // The demo build runs inline during the click; idling lets the counts dialog it posts
        // appear.
        activity.findViewById(R.id.main_demoBtn).performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog counts = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(counts).getMessage().toString();
        // The message goes on past "0 hipaa", so only its prefix is compared: 99 scripts, 3
        // patients, no signatures.
        assertTrue(message, message.startsWith("Demo Data has:\n99 script(s)\n3 patient(s)\n0 script signature(s)\n0 hipaa"));
        assertTrue(preferences.demoMode);

        // Dismissing the counts dialog with its neutral button switches main to delivery mode:
        // Deliver shows, while Delivery Assist and Demo stay hidden.
        counts.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity, R.id.main_deliverBtn));
        assertFalse(shown(activity, R.id.main_delivassistBtn));
        assertFalse(shown(activity, R.id.main_demoBtn));

        baseDatabaseObject db = baseDatabaseObject.GetDatabase(context);
        db.Open();
        // Counting in the database confirms the 99 scripts were written and not only reported.
        assertEquals(99, db.GetRxCount());
        db.Close();
    }

    @Test
    public void aboutShowsTextsNetworkSerialAndVersion() {
        // The network name is set in shared preferences and reloaded into the static fields before
        // about is built, since about shows it in its text.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pharmacy_ssid_key), "PharmacyWiFi").commit();
        preferences.ReloadPreferences(context);

        about activity = Robolectric.buildActivity(about.class).setup().get();

        String text = ((TextView) activity.findViewById(R.id.about_text)).getText().toString();
        assertTrue(text.contains("Pharmacy's Wireless Network: PharmacyWiFi"));
        assertTrue(text.contains("Apache"));
        assertEquals("S# f60718",
                ((TextView) activity.findViewById(R.id.about_serial)).getText().toString());
        assertEquals("v.1.14.3", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void menuOpensConfigurationAndMaintenance() {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        // A PopupMenu's empty Menu serves as the target that onCreateOptionsMenu inflates into.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.main_info)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));

        // Each item selection should queue an intent for the matching activity, which is read back
        // from the activity's shadow.
        menu.performIdentifierAction(R.id.gen_mmconfig, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(preferencesActivity.class.getName(), started.getComponent().getClassName());

        menu.performIdentifierAction(R.id.gen_mmmaint, 0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(maintenance.class.getName(), started.getComponent().getClassName());
    }
}
