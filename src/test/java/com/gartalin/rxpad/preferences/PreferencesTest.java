/*
 * Robolectric tests that drive the settings screen through its own widgets, then check what the
 * screen shows, what is stored and what the static preferences getters return. The first test
 * edits every setting as a user would. The second sets managed app restrictions through the
 * RestrictionsManager shadow and checks that they override and lock items. It then clears them and
 * broadcasts the change so main redraws. setUp stores a licence and the pharmacy SSID before each
 * test. The helpers fragment, pref and type find the fragment and its items by string-resource key
 * and work the edit dialogs.
 */
package com.gartalin.rxpad.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.gartalin.rxpad.AppStart;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.objects.signatureObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStart.device("PharmacyWiFi");
        // commit() rather than apply() writes synchronously, so the values are on disk before any
        // activity built below reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("license", true)
                .putString(context.getString(R.string.pharmacy_ssid_key), "PharmacyWiFi").commit();
    }

    /**
     * The cast assumes the activity puts a PreferenceFragment in android.R.id.content; any other
     * fragment there throws ClassCastException.
     */
    private static PreferenceFragment fragment(ActivityController<preferencesActivity> config) {
        return (PreferenceFragment) config.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * key is a string-resource id, resolved to the preference's key text; the result is null if
     * the screen has no such item.
     */
    private static Preference pref(PreferenceFragment f, int key) {
        return f.findPreference(f.getString(key));
    }

    /** Types into the setting's dialog and presses OK, as the user does. */
    private static void type(PreferenceFragment f, int key, String value) {
        EditTextPreference p = (EditTextPreference) pref(f, key);
        // The dialog exists only after the click, so getDialog is used after this line, never
        // before.
        p.performClick(f.getPreferenceScreen());
        p.getEditText().setText(value);
        ((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's OK button, such as saving and the change listeners,
        // before the next setting is typed.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void changesAreShownStoredAndUsedAndRenamingDropsTheLicence() {
        // main is set up, paused and stopped, as when the user opens the settings from it; it is
        // restarted below.
        ActivityController<main> home = Robolectric.buildActivity(main.class).setup().pause().stop();
        ActivityController<preferencesActivity> config = Robolectric.buildActivity(preferencesActivity.class).setup();
        PreferenceFragment f = fragment(config);
        type(f, R.string.gen_devname_key, "PAD2");
        type(f, R.string.gen_autoclean_key, "30");
        type(f, R.string.comm_lan_host_key, "127.0.0.1");
        type(f, R.string.comm_lan_port_key, "7201");
        type(f, R.string.comm_wan_host_key, "localhost");
        type(f, R.string.comm_wan_port_key, "7202");
        type(f, R.string.comm_pickup_port_key, "7301");
        type(f, R.string.gsd_bkg_time_key, "60");
        // One click toggles each box, so the expectations below depend on each starting state:
        // send-immediately and screen-on end false, the others true.
        for (int key : new int[]{R.string.gen_analytics_key, R.string.comm_local_only_key, R.string.gsd_bkg_key,
                R.string.gsd_immediate_key, R.string.sig_scron_key, R.string.sig_byhipaa_key, R.string.sig_scrsec_key})
            pref(f, key).performClick(f.getPreferenceScreen());
        ((ListPreference) pref(f, R.string.deliv_id_type_key)).setValue(signatureObject.IDTYPE[0]);
        ((ListPreference) pref(f, R.string.deliv_id_issuer_key)).setValue(signatureObject.IDISSUER[0]);
        ((ListPreference) pref(f, R.string.sig_orient_key)).setValue("LANDSCAPE");

        // Every top-level item is cast to a group, and each child must have a non-empty summary;
        // the key is the failure message, naming the item that lacks one.
        for (int i = 0; i < f.getPreferenceScreen().getPreferenceCount(); i++) {
            PreferenceGroup category = (PreferenceGroup) f.getPreferenceScreen().getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++)
                assertTrue(category.getPreference(j).getKey(), category.getPreference(j).getSummary().length() > 0);
        }
        assertEquals("Currently 127.0.0.1\nTypically in ?.?.?.? format", pref(f, R.string.comm_lan_host_key).getSummary());
        // A checkbox keeps its fixed summary text rather than showing its value.
        assertEquals(context.getString(R.string.gen_analytics_summary), pref(f, R.string.gen_analytics_key).getSummary());
        assertTrue(((CheckBoxPreference) pref(f, R.string.gen_analytics_key)).isChecked());
        // The dialog stores text; the getter at 105 must turn "30" into the int 30.
        assertEquals("30", ((EditTextPreference) pref(f, R.string.gen_autoclean_key)).getText());

        // Back: main resumes (and reloads the settings) before the screen stops.
        config.pause();
        home.restart().resume();
        config.stop();

        // The licence is expected cleared both in the static field and on disk.
        assertFalse(preferences.license);
        // The default passed is true, so this passes only if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("license", true));
        assertEquals("PAD2", preferences.devname);
        assertEquals(30, preferences.getAutoClean());
        assertTrue(preferences.getAnalytics());
        assertTrue(preferences.getCommLocalOnly());
        // The five values are joined into one string so that a failure shows all of them at once.
        assertEquals("127.0.0.1:7201 localhost:7202 7301", preferences.getLANHostname() + ":" + preferences.getLANPort()
                + " " + preferences.getWANHostname() + ":" + preferences.getWANPort() + " " + preferences.getPickupPort());
        assertTrue(preferences.getBackgroundEnabled());
        assertEquals(60, preferences.getBackgroundSeconds());
        assertFalse(preferences.getSendImmediately());
        assertEquals(preferences.SIGORIENTATION.LANDSCAPE, preferences.getSignatureOrientation());
        assertFalse(preferences.getScreenOn());
        assertTrue(preferences.getHipaaBypass());
        assertTrue(preferences.getSecureSignatureView());
        assertEquals(signatureObject.IDTYPE[0], preferences.defaultIDType);
        assertEquals(signatureObject.IDISSUER[0], preferences.defaultIDIssuer);
    }

    @Test
    public void managedSettingsOverrideAndLockItemsAndAChangeRedrawsMain() {
        RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle managed = new Bundle();
        // Managed keys are the literal restriction names; the port is an int here, not the text
        // the screen stores.
        managed.putInt("LAN Port", 7400);
        managed.putBoolean("Allow FSI Analytics", true);
        // Set before any activity starts, so main's first setup already sees the restrictions.
        shadowOf(restrictions).setApplicationRestrictions(managed);
        // The pad was started and closed once before (Back), then started again.
        Robolectric.buildActivity(main.class).setup().get().finish();
        main home = Robolectric.buildActivity(main.class).setup().get();
        TextView info = home.findViewById(R.id.main_info);
        // With restrictions present, main's info text ends with the restrictions-enabled message.
        assertTrue(info.getText().toString().endsWith(context.getString(R.string.main_restrictions_enabled)));

        ActivityController<preferencesActivity> config = Robolectric.buildActivity(preferencesActivity.class).setup();
        PreferenceFragment f = fragment(config);
        Preference port = pref(f, R.string.comm_lan_port_key);
        assertFalse(port.isEnabled());
        // A managed item is disabled and its summary shows the managed value, here 7400, instead
        // of the "Currently" form.
        assertEquals("Set to 7400\nThis is set by your Device Management Provider", port.getSummary());
        CheckBoxPreference analytics = (CheckBoxPreference) pref(f, R.string.gen_analytics_key);
        assertFalse(analytics.isEnabled());
        assertTrue(analytics.isChecked());
        // The host is not in the bundle, so it stays editable.
        assertTrue(pref(f, R.string.comm_lan_host_key).isEnabled());
        assertEquals(7400, preferences.getLANPort());
        config.pause().stop();
        // Nothing was typed in this test, so the licence stored in setUp survives.
        assertTrue(preferences.license);

        // An empty bundle removes every restriction; the broadcast and the idle that follow
        // deliver the change to the app.
        shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        context.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("MDM Preferences Changed", ShadowToast.getTextOfLatestToast());
        // The info text no longer carries the restrictions message.
        assertEquals("Version 1.14.3\nPharmacy WiFi: PharmacyWiFi", info.getText().toString());
        // With no managed value and no stored port, the getter returns 7200.
        assertEquals(7200, preferences.getLANPort());
    }
}
