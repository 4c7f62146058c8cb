/*
 * Holds the app's settings in static fields, merging values the user stored in the default
 * SharedPreferences with values a device administrator pushes as managed app restrictions.
 * Initialize reads the restrictions bundle and calls ReloadPreferences to parse the stored values.
 * It also registers a receiver that repeats both steps and notifies listeners whenever the
 * restrictions change. ReloadPreferences fills the user fields and ends with setViaManaged, which
 * resets and refills the conf fields from the bundle, while SavePreferences writes only the user
 * fields back. Each public getter returns the restriction value when it is set and the user value
 * otherwise, and restrictions can only force delivery and pickup off. ReloadPreferences must run
 * before SavePreferences or setViaManaged's orientation branch, because both use the resources it
 * stores.
 */
package com.gartalin.rxpad.preferences;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.gartalin.library.java.utils.StringUtils;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.objects.signatureObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All state is static, so every caller in the process shares one set of values. The public fields
 * are read and written directly, while the other settings go through getters that apply the
 * restriction overrides.
 */
public final class preferences {
    /**
     * The Interface PreferencesChangedListener.
     */
    public interface PreferencesChangedListener {
        /**
         * Preferences changed.
         */
        void PreferencesChanged();
    }

    /**
     * The Enum COMMTYPE.
     */
    public enum COMMTYPE {
        /**
         * The tcp.
         */
        TCP,
        /**
         * The http.
         */
        HTTP,
        /**
         * The https.
         */
        HTTPS
    }

    /**
     * The Enum SIGORIENTATION.
     */
    public enum SIGORIENTATION {
        /**
         * The portrait.
         */
        PORTRAIT,
        /**
         * The reverse portrait.
         */
        REV_PORTRAIT,
        /**
         * The landscape.
         */
        LANDSCAPE,
        /**
         * The reverse landscape.
         */
        REV_LANDSCAPE
    }

    /**
     * DEMOMODE
     * This define name of the preference key that holds value indicating that application will
     * operate in demo mode.
     */
    private static final String DEMOMODE = "demoMode";
    /**
     * LICENSE
     * This define name of the preference key that holds value indicating that application is
     * licensed.
     */
    private static final String LICENSE = "license";
    /**
     * DELIV_DISABLED
     * This define name of the preference key that holds value indicating that delivery functions
     * are disabled.
     */
    private static final String DELIV_DISABLED = "deliveryDisabled";
    /**
     * PKUP_DISABLED
     * This define name of the preference key that holds value indicating that pickup functions
     * are disabled.
     */
    private static final String PKUP_DISABLED = "pickupDisabled";
    /**
     * EULA
     * This define name of the preference key that holds value indicating that user has agreed to
     * the End User License Agreement.
     */
    private static final String EULA = "eula";
    /**
     * DATEOFLASTCOMM
     * This define name of the preference key that holds the date of the last server
     * communication.
     */
    private static final String DATEOFLASTCOMM = "dateOfLastComm";

    /**
     * Key for the SQLCipher4 flag; ReloadPreferences reads it and SavePreferences writes it
     * through this same constant.
     */
    private static String SQLCIPHER4 = "sqlCipher4";

    /**
     * Latest restrictions bundle, set by Initialize and by the restrictions receiver, and read by
     * ReloadPreferences, SavePreferences and hasAppRestrictions. It stays null until Initialize
     * first runs, so hasAppRestrictions needs Initialize to have run before it.
     */
    private static final AtomicReference<Bundle> restrictionsBundle = new AtomicReference<>();
    /**
     * The one receiver registered on the application context. Null means none is registered, which
     * is the state Close restores.
     */
    private static BroadcastReceiver restrictionsReceiver = null;
    /**
     * Listeners are notified in insertion order after each restrictions change. The list accepts
     * duplicates and nulls, and the receiver skips nulls when it notifies.
     */
    private static final List<PreferencesChangedListener> listeners = new ArrayList<>();
    /**
     * Set by the first Initialize and cleared by Close, so the receiver is registered once per
     * Initialize/Close cycle while the reload runs on every call.
     */
    private static boolean initialized = false;

    /**
     * resources
     * This variable holds the pointer to the resources of the application.
     */
    private static Resources resources;
    // Values from user preferences
    /**
     * The selPatient.
     */
    public static boolean selPatient;
    /**
     * The selFamily.
     */
    public static boolean selFamily;
    /**
     * The selMatching.
     */
    public static boolean selMatching;
    /**
     * The lan timeout.
     */
    public static int lanTimeout;
    /**
     * The wan timeout.
     */
    public static int wanTimeout;
    /**
     * The dev name.
     */
    public static String devname;
    /**
     * The default id type.
     */
    public static String defaultIDType;
    /**
     * The default id issuer.
     */
    public static String defaultIDIssuer;
    /**
     * The demo mode.
     */
    public static boolean demoMode;
    /**
     * The license.
     */
    public static boolean license;
    /**
     * eula - Holds value that indicates if application has been agreed to the End User License
     * Agreement. true if the EULA has been agreed to, false otherwise.
     */
    public static boolean eula;

    /**
     * The pickup timeout.
     */
    public static int pickupTimeout;

    /**
     * dateOfLastComm - Holds the value of the last communication to the server.
     */
    public static Calendar dateOfLastComm;

    // Values from user preferences
    private static boolean userLocalOnly;
    /**
     * User-chosen values, loaded by ReloadPreferences and written by SavePreferences. Most have a
     * conf counterpart below, and the getters prefer the conf value whenever it is set.
     */
    private static COMMTYPE userCommType;
    private static boolean userIgnoreSSL;
    private static String userLANHostname;
    private static int userLANPort;
    private static String userWANHostname;
    private static int userWANPort;
    private static int userPickupPort;
    private static int userAutoClean;
    private static boolean userBackground;
    private static int userBackgroundSeconds;
    private static boolean userGetOnStartup;
    private static boolean userSendImmediately;
    private static SIGORIENTATION userSigOrientation;
    private static boolean userSigScreenOn;
    private static boolean userHipaaBypass;
    private static boolean userSecureSignatureView;
    private static boolean userPaymentCard;
    private static int userCardProcessor;
    private static String userPharmSSID;
    private static boolean userDisableDelivery;
    private static boolean userDisablePickup;
    private static boolean userAnalytics;
    /**
     * Has no restriction counterpart; getSQLCipher4 returns it directly, and it is false when
     * never saved.
     */
    private static boolean SQLCipher4;

    // Values from managed app restrictions
    private static int confAutoClean;
    /**
     * Restriction values. setViaManaged resets each one to a not-set marker (null for the Boolean,
     * String and enum fields, -1 for the int fields, false for the two disable flags) before
     * copying in the keys present in the bundle.
     */
    private static Boolean confAnalytics;
    private static Boolean confLocalOnly;
    private static COMMTYPE confCommType;
    private static Boolean confIgnoreSSL;
    private static String confLANHostname;
    private static int confLANPort;
    private static String confWANHostname;
    private static int confWANPort;
    private static int confPickupPort;
    private static Boolean confBackground;
    private static int confBackgroundSeconds;
    private static Boolean confGetOnStartup;
    private static Boolean confSendImmediately;
    private static SIGORIENTATION confSigOrientation;
    private static Boolean confSigScreenOn;
    private static Boolean confHipaaBypass;
    private static Boolean confSecureSignatureView;
    private static Boolean confPaymentCard;
    private static int confCardProcessor;
    private static String confPharmSSID;
    /**
     * Plain booleans rather than Boolean. False means the restriction does not force the function
     * off, so restrictions can disable delivery or pickup but never re-enable them over the user
     * setting.
     */
    private static boolean confDisableDelivery;
    private static boolean confDisablePickup;


    /**
     * This method initializes the preferences for the application. It loads all variables and
     * registers a receiver for changes to the app restrictions.
     *
     * @param activity pointer to main screen of the application.
     */
    public static void Initialize(final main activity) {
        // Reads the current restrictions before reloading, because ReloadPreferences ends by
        // applying whatever bundle is stored here.
        final RestrictionsManager restrictionsManager = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
        restrictionsBundle.set(restrictionsManager.getApplicationRestrictions());
        // Runs on every call, including repeated ones, so a recreated main activity always sees
        // freshly loaded values.
        ReloadPreferences(activity);

        // Only receiver registration is guarded. The receiver is registered on the application, so
        // it outlives a recreated main activity and any later instance can unregister it.
        if (initialized) return; //don't initialize more than once
        initialized = true;

        // Creates the receiver only when none exists yet.
        if (restrictionsReceiver == null) {
            final IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            restrictionsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver fetches the bundle through the broadcast context it is given,
                    // so it uses no reference to the activity that created it.
                    final RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
                    restrictionsBundle.set(restrictionsManager.getApplicationRestrictions());
                    // Reloading happens before the listeners run, so they read the updated getter
                    // values.
                    preferences.ReloadPreferences(context);
                    for (final PreferencesChangedListener listener : listeners) {
                        if (listener != null) {
                            // Exceptions from each listener are swallowed, so one failing listener
                            // cannot stop the rest from being notified or break the broadcast.
                            try {
                                listener.PreferencesChanged();
                            } catch (final Exception ignored) {
                            }
                        }
                    }
                }
            };

            // Registering on the application context ties the receiver to the process rather than
            // to this activity, and Close unregisters it on the same context.
            activity.getApplicationContext().registerReceiver(restrictionsReceiver, restrictionsFilter);
        }

    }

    /**
     * This method closes out the preferences for the application and unregisters the receiver.
     *
     * @param activity the activity
     */
    public static void Close(final main activity) {
        // Unregister failures are ignored.
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch below absorbs.
            if (restrictionsReceiver != null) {
                activity.getApplicationContext().unregisterReceiver(restrictionsReceiver);
            }
        } catch (final Exception ignored) {
        }
        // The next Initialize registers the receiver again.
        restrictionsReceiver = null;
        // Listeners are kept, so any added before Close are notified again after the next
        // Initialize.
        initialized = false;
    }

    /**
     * This method adds a new listener for changes to the preferences.
     *
     * @param listener the listener to add.
     */
    public static void AddListener(final PreferencesChangedListener listener) {
        // Duplicates are not checked, so adding the same listener twice makes it run twice per
        // change.
        listeners.add(listener);
    }

    /**
     * This method removes a listener for changes to the preferences.
     *
     * @param listener the listener to remove.
     */
    static void RemoveListener(final PreferencesChangedListener listener) {
        // Removes only the first entry that matches by equals.
        listeners.remove(listener);
    }

    /**
     * This method loads the current values from the preferences file into the local variables.
     *
     * @param context context of the application
     */
    public static void ReloadPreferences(final Context context) {
        // Numeric settings are stored as strings and parsed with Integer.parseInt, so a stored
        // non-numeric value throws NumberFormatException out of this method. Keys that hold
        // numbers must keep being written with putString, because getString on a key holding
        // another type throws ClassCastException.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Keeps the resources for SavePreferences and setViaManaged, which look up keys and
        // orientation values without a context of their own.
        resources = context.getResources();
        devname = prefs.getString(resources.getString(R.string.gen_devname_key),
                resources.getString(R.string.gen_devname_default));
        // The -1 default marks a missing value so the resource default can be substituted. Values
        // over 99 are capped, so a stored 150 becomes 99, while 0 is kept.
        userAutoClean = Integer.parseInt(prefs.getString(resources.getString(R.string.gen_autoclean_key),
                "-1"));
        if (userAutoClean < 0) {
            userAutoClean = resources.getInteger(R.integer.gen_autoclean_default);
        }
        if (userAutoClean > 99) {
            userAutoClean = 99;
        }
        userAnalytics = prefs.getBoolean(resources.getString(R.string.gen_analytics_key),
                resources.getBoolean(R.bool.gen_analytics_default));

        userLocalOnly = prefs.getBoolean(resources.getString(R.string.comm_local_only_key),
                resources.getBoolean(R.bool.comm_local_only_default));
        String commType = prefs.getString(resources.getString(R.string.comm_type_key),
                resources.getString(R.string.comm_type_default));

        // The stored text is upper-cased with Locale.US so the case mapping does not depend on the
        // device locale, then matched to a COMMTYPE name. Text that matches none, such as a
        // misspelling, falls back to TCP.
        try {
            userCommType = COMMTYPE.valueOf(commType.toUpperCase(Locale.US));
        } catch (Exception e) {
            userCommType = COMMTYPE.TCP;
        }
        userIgnoreSSL = prefs.getBoolean(resources.getString(R.string.comm_ssl_key),
                resources.getBoolean(R.bool.comm_ssl_default));

        userLANHostname = prefs.getString(resources.getString(R.string.comm_lan_host_key), "0.0.0.0");
        userLANPort = Integer.parseInt(prefs.getString(resources.getString(R.string.comm_lan_port_key),
                "" + resources.getInteger(R.integer.comm_lan_port_default)));
        lanTimeout = Integer.parseInt(prefs.getString(resources.getString(R.string.comm_lan_timeout_key),
                "" + resources.getInteger(R.integer.comm_lan_timeout_default)));
        // Integer division by 100 rescales large values: a stored 3000 becomes 30 and 150 becomes
        // 1. The check below then raises any result under the resource default to that default, so
        // the timeout never ends below it.
        if (lanTimeout > 100) { // Scale down oversized stored timeout values
            lanTimeout /= 100;
        }
        if (lanTimeout < resources.getInteger(R.integer.comm_lan_timeout_default)) {
            lanTimeout = resources.getInteger(R.integer.comm_lan_timeout_default);
        }

        userWANHostname = prefs.getString(resources.getString(R.string.comm_wan_host_key), "0.0.0.0");
        userWANPort = Integer.parseInt(prefs.getString(resources.getString(R.string.comm_wan_port_key),
                "" + resources.getInteger(R.integer.comm_wan_port_default)));
        wanTimeout = Integer.parseInt(prefs.getString(resources.getString(R.string.comm_wan_timeout_key),
                "" + resources.getInteger(R.integer.comm_wan_timeout_default)));
        // Same rescaling and lower bound as the LAN timeout.
        if (wanTimeout > 100) { // Scale down oversized stored timeout values
            wanTimeout /= 100;
        }

        if (wanTimeout < resources.getInteger(R.integer.comm_wan_timeout_default)) {
            wanTimeout = resources.getInteger(R.integer.comm_wan_timeout_default);
        }

        userPickupPort = Integer.parseInt(prefs.getString(resources.getString(R.string.comm_pickup_port_key),
                "" + resources.getInteger(R.integer.comm_pickup_port_default)));
        pickupTimeout = Integer.parseInt(prefs.getString(resources.getString(R.string.comm_pickup_timeout_key),
                "" + resources.getInteger(R.integer.comm_pickup_timeout_default)));
        // Same rescaling and lower bound as the LAN timeout, using the pickup default.
        if (pickupTimeout > 100) { // Scale down oversized stored timeout values
            pickupTimeout /= 100;
        }
        if (pickupTimeout < resources.getInteger(R.integer.comm_pickup_timeout_default)) {
            pickupTimeout = resources.getInteger(R.integer.comm_pickup_timeout_default);
        }

        userBackground = prefs.getBoolean(resources.getString(R.string.gsd_bkg_key),
                resources.getBoolean(R.bool.gsd_bkg_default));
        userBackgroundSeconds = Integer.parseInt(prefs.getString(resources.getString(R.string.gsd_bkg_time_key),
                "" + resources.getInteger(R.integer.gsd_bkg_time_default)));
        // Values under 5 seconds, including 0 and negatives, are replaced by the resource default
        // rather than raised to 5.
        if (userBackgroundSeconds < 5) {
            userBackgroundSeconds = resources.getInteger(R.integer.gsd_bkg_time_default);
        }

        userGetOnStartup = prefs.getBoolean(resources.getString(R.string.gsd_onstart_key),
                resources.getBoolean(R.bool.gsd_onstart_default));
        userSendImmediately = prefs.getBoolean(resources.getString(R.string.gsd_immediate_key),
                resources.getBoolean(R.bool.gsd_immediate_default));

        selMatching = prefs.getBoolean(resources.getString(R.string.srch_match_key),
                resources.getBoolean(R.bool.srch_match_default));
        selPatient = prefs.getBoolean(resources.getString(R.string.srch_pat_key),
                resources.getBoolean(R.bool.srch_pat_default));
        selFamily = prefs.getBoolean(resources.getString(R.string.srch_fam_key),
                resources.getBoolean(R.bool.srch_fam_default));

        // Without a stored choice, the last entry of each signatureObject array is used.
        defaultIDType = prefs.getString(resources.getString(R.string.deliv_id_type_key),
                signatureObject.IDTYPE[signatureObject.IDTYPE.length - 1]);
        defaultIDIssuer = prefs.getString(resources.getString(R.string.deliv_id_issuer_key),
                signatureObject.IDISSUER[signatureObject.IDISSUER.length - 1]);

        String[] orientValue = resources.getStringArray(R.array.sig_orient_values);
        // The stored string is matched against the four entries of sig_orient_values in enum
        // order. A string that matches none leaves userSigOrientation at its previous value, which
        // is null on the first load.
        String tempOrient = prefs.getString(resources.getString(R.string.sig_orient_key),
                orientValue[0]);
        if (tempOrient.equals(resources.getStringArray(R.array.sig_orient_values)[0])) {
            userSigOrientation = SIGORIENTATION.PORTRAIT;
        } else if (tempOrient.equals(resources.getStringArray(R.array.sig_orient_values)[1])) {
            userSigOrientation = SIGORIENTATION.REV_PORTRAIT;
        } else if (tempOrient.equals(resources.getStringArray(R.array.sig_orient_values)[2])) {
            userSigOrientation = SIGORIENTATION.LANDSCAPE;
        } else if (tempOrient.equals(resources.getStringArray(R.array.sig_orient_values)[3])) {
            userSigOrientation = SIGORIENTATION.REV_LANDSCAPE;
        }

        userSigScreenOn = prefs.getBoolean(resources.getString(R.string.sig_scron_key),
                resources.getBoolean(R.bool.sig_scron_default));

        userHipaaBypass = prefs.getBoolean(resources.getString(R.string.sig_byhipaa_key),
                resources.getBoolean(R.bool.sig_byhipaa_default));

        userSecureSignatureView = prefs.getBoolean(resources.getString(R.string.sig_scrsec_key),
                resources.getBoolean(R.bool.sig_scrsec_default));

        userPaymentCard = prefs.getBoolean(resources.getString(R.string.pay_enable_key),
                resources.getBoolean(R.bool.pay_enable_default));
        // The card processor defaults to 0, and getCardProcessor prefers a restriction value only
        // when it is above 0.
        userCardProcessor = Integer.parseInt(prefs.getString(resources.getString(R.string.pay_processor_key),
                "0"));

        // Same key that SavePreferences writes through LICENSE.
        license = prefs.getBoolean("license", false);
        // When the disable flags were never stored, they follow the license: an unlicensed install
        // starts with both delivery and pickup disabled, and a licensed one with both enabled.
        userDisableDelivery = prefs.getBoolean(DELIV_DISABLED, !license);
        userDisablePickup = prefs.getBoolean(PKUP_DISABLED, !license);

        eula = prefs.getBoolean(EULA, false);

        demoMode = prefs.getBoolean(DEMOMODE, false);

        // An empty SSID is the value when none was stored.
        userPharmSSID = prefs.getString(resources.getString(R.string.pharmacy_ssid_key), "");

        // A missing or non-positive stored time sets the date 1000 days before now, so a
        // never-recorded communication reads as long past instead of null.
        dateOfLastComm = Calendar.getInstance(Locale.US);
        final long tmpDate = prefs.getLong(DATEOFLASTCOMM, -1);
        if (tmpDate > 0) {
            dateOfLastComm.setTimeInMillis(tmpDate);
        } else {
            dateOfLastComm.add(Calendar.DAY_OF_YEAR, -1000);
        }

        SQLCipher4 = prefs.getBoolean(SQLCIPHER4, false);

        // Applied last, so the restriction values are refreshed from the current bundle after
        // every reload.
        setViaManaged(restrictionsBundle.get());
    }

    /**
     * This method saves the preference values to the phone.
     *
     * @param context the current context of the application.
     */
    public static void SavePreferences(final Context context) {
        // Refreshes the conf fields from the stored bundle. Only user fields are written below, so
        // managed values never end up in the stored preferences.
        setViaManaged(restrictionsBundle.get());
        // Clamps the auto-clean days to 0 through 99, using 14 rather than the resource default
        // when the value is negative.
        if (userAutoClean < 0) {
            userAutoClean = 14;
        }
        if (userAutoClean > 99) {
            userAutoClean = 99;
        }

        // The keys below come from the resources saved by ReloadPreferences, so a reload must have
        // run first in this process.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // General Settings
        editor.putString(resources.getString(R.string.gen_devname_key), devname);
        editor.putString(resources.getString(R.string.gen_autoclean_key), String.valueOf(userAutoClean));
        editor.putBoolean(resources.getString(R.string.gen_analytics_key), userAnalytics);

        // Get Signatures and Data
        editor.putBoolean(resources.getString(R.string.gsd_bkg_key), userBackground);
        // Numbers are written as strings because ReloadPreferences reads them back with getString
        // and parseInt.
        editor.putString(resources.getString(R.string.gsd_bkg_time_key), "" + userBackgroundSeconds);

        editor.putBoolean(resources.getString(R.string.gsd_onstart_key), userGetOnStartup);
        editor.putBoolean(resources.getString(R.string.gsd_immediate_key), userSendImmediately);

        // Search for Patients
        editor.putBoolean(resources.getString(R.string.srch_match_key), selMatching);
        editor.putBoolean(resources.getString(R.string.srch_pat_key), selPatient);
        editor.putBoolean(resources.getString(R.string.srch_fam_key), selFamily);

        // Delivery Settings
        editor.putString(resources.getString(R.string.deliv_id_type_key), defaultIDType);
        editor.putString(resources.getString(R.string.deliv_id_issuer_key), defaultIDIssuer);

        // Communication Settings
        editor.putString(resources.getString(R.string.comm_type_key), userCommType.name());
        editor.putBoolean(resources.getString(R.string.comm_ssl_key), userIgnoreSSL);

        editor.putString(resources.getString(R.string.comm_lan_host_key), userLANHostname);
        editor.putString(resources.getString(R.string.comm_lan_port_key), "" + userLANPort);
        // Applies the same rescaling and lower bound as ReloadPreferences and stores the result
        // back into the public field, so a value set directly between a reload and a save is
        // normalised before it is written.
        if (lanTimeout > 100) { // Scale down oversized timeout values
            lanTimeout /= 100;
        }
        if (lanTimeout < resources.getInteger(R.integer.comm_lan_timeout_default)) {
            lanTimeout = resources.getInteger(R.integer.comm_lan_timeout_default);
        }
        editor.putString(resources.getString(R.string.comm_lan_timeout_key), "" + lanTimeout);

        editor.putString(resources.getString(R.string.comm_wan_host_key), userWANHostname);
        editor.putString(resources.getString(R.string.comm_wan_port_key), "" + userWANPort);
        if (wanTimeout > 100) { // Scale down oversized timeout values
            wanTimeout /= 100;
        }
        if (wanTimeout < resources.getInteger(R.integer.comm_wan_timeout_default)) {
            wanTimeout = resources.getInteger(R.integer.comm_wan_timeout_default);
        }
        editor.putString(resources.getString(R.string.comm_wan_timeout_key), "" + wanTimeout);

        editor.putString(resources.getString(R.string.comm_pickup_port_key), "" + userPickupPort);
        if (pickupTimeout > 100) { // Scale down oversized timeout values
            pickupTimeout /= 100;
        }
        if (pickupTimeout < resources.getInteger(R.integer.comm_pickup_timeout_default)) {
            pickupTimeout = resources.getInteger(R.integer.comm_pickup_timeout_default);
        }
        editor.putString(resources.getString(R.string.comm_pickup_timeout_key), "" + pickupTimeout);

        // Signature Settings
        editor.putBoolean(resources.getString(R.string.sig_scron_key), userSigScreenOn);
        // Inverse of the reload mapping: each enum constant writes its index in sig_orient_values,
        // and PORTRAIT or a null orientation writes entry 0.
        String[] orientValue = resources.getStringArray(R.array.sig_orient_values);
        String orientation = orientValue[0];
        if (userSigOrientation == SIGORIENTATION.REV_PORTRAIT) {
            orientation = orientValue[1];
        } else if (userSigOrientation == SIGORIENTATION.LANDSCAPE) {
            orientation = orientValue[2];
        } else if (userSigOrientation == SIGORIENTATION.REV_LANDSCAPE) {
            orientation = orientValue[3];
        }
        editor.putString(resources.getString(R.string.sig_orient_key), orientation);
        editor.putBoolean(resources.getString(R.string.sig_scrsec_key), userSecureSignatureView);

        // Payment Settings
        editor.putBoolean(resources.getString(R.string.pay_enable_key), userPaymentCard);
        editor.putString(resources.getString(R.string.pay_processor_key), String.valueOf(userCardProcessor));

        // Pharmacy Wifi Settings
        editor.putString(resources.getString(R.string.pharmacy_ssid_key), userPharmSSID);

        // General Note values to save
        editor.putBoolean(DEMOMODE, demoMode);
        // These flags use plain constant keys rather than resource strings, matching the keys
        // ReloadPreferences reads.
        editor.putBoolean(LICENSE, license);
        editor.putBoolean(DELIV_DISABLED, userDisableDelivery);
        editor.putBoolean(PKUP_DISABLED, userDisablePickup);
        editor.putBoolean(EULA, eula);
        // Stored as epoch milliseconds; ReloadPreferences treats 0 or below as no recorded
        // communication.
        editor.putLong(DATEOFLASTCOMM, dateOfLastComm.getTimeInMillis());
        editor.putBoolean(SQLCIPHER4, SQLCipher4);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this method returns before the file is written and reports no write failure.
        editor.apply();
    }

    /**
     * Both overloads set the same theme; on an activity, the theme generally has to be set before
     * its views are inflated to take effect.
     */
    public static void setStyle(Application app) {
        app.setTheme(R.style.newStyle);
    }

    public static void setStyle(Activity activity) {
        activity.setTheme(R.style.newStyle);
    }

    public static boolean hasAppRestrictions() {
        // True when the bundle from RestrictionsManager has any key at all, even one this class
        // does not read.
        return !restrictionsBundle.get().isEmpty();
    }

    static boolean useRestAutoClean() {
        // Auto clean counts as managed for any value from 0 up, so a restriction of 0 overrides
        // the user setting; only the -1 reset marker means not set.
        return (confAutoClean > -1);
    }

    /**
     * Returns the managed days when set, otherwise the user value, which reload and save have
     * already capped at 99.
     */
    public static int getAutoClean() {
        if (useRestAutoClean()) {
            return confAutoClean;
        }
        return userAutoClean;
    }

    static boolean useRestAnalytics() {
        return (confAnalytics != null);
    }

    public static boolean getAnalytics() {
        if (useRestAnalytics()) {
            return confAnalytics;
        }
        return userAnalytics;
    }

    static boolean useRestBackgroundEnabled() {
        return (confBackground != null);
    }

    public static boolean getBackgroundEnabled() {
        // Disabled delivery wins over both the restriction and the user choice, so background
        // retrieval, startup retrieval and immediate sending all report false while it holds.
        if (getDeliveryDisabled()) {
            return false;
        }

        if (useRestBackgroundEnabled()) {
            return confBackground;
        }
        return userBackground;
    }

    static boolean useRestBackgroundSeconds() {
        // Zero or negative managed seconds mean not set. Unlike the user value, a managed value
        // below 5 is returned as is.
        return (confBackgroundSeconds > 0);
    }

    public static int getBackgroundSeconds() {
        if (useRestBackgroundSeconds()) {
            return confBackgroundSeconds;
        }
        return userBackgroundSeconds;
    }

    static boolean useRestOnStartup() {
        return (confGetOnStartup != null);
    }

    public static boolean getOnStartup() {
        if (getDeliveryDisabled()) {
            return false;
        }

        if (useRestOnStartup()) {
            return confGetOnStartup;
        }
        return userGetOnStartup;
    }

    static boolean useRestSendimmediately() {
        return (confSendImmediately != null);
    }

    public static boolean getSendImmediately() {
        if (getDeliveryDisabled()) {
            return false;
        }

        if (useRestSendimmediately()) {
            return confSendImmediately;
        }
        return userSendImmediately;
    }

    static boolean useRestLocalOnly() {
        return (confLocalOnly != null);
    }

    public static boolean getCommLocalOnly() {
        if (useRestLocalOnly()) {
            return confLocalOnly;
        }
        return userLocalOnly;
    }

    static boolean useRestCommType() {
        return (confCommType != null);
    }

    public static COMMTYPE getCommType() {
        // After a reload, the result is not null, since the user type falls back to TCP.
        if (useRestCommType()) {
            return confCommType;
        }
        return userCommType;
    }

    static boolean useRestIgnoreSSL() {
        return (confIgnoreSSL != null);
    }

    public static boolean getIgnoreSSL() {
        if (useRestIgnoreSSL()) {
            return confIgnoreSSL;
        }
        return userIgnoreSSL;
    }

    static boolean useRestLANHostname() {
        // A managed hostname counts only when StringUtils.isStringValid accepts it; otherwise the
        // user hostname is returned.
        return (StringUtils.isStringValid(confLANHostname));
    }

    public static String getLANHostname() {
        if (useRestLANHostname()) {
            return confLANHostname;
        }
        return userLANHostname;
    }

    static boolean useRestLANPort() {
        // Ports use greater than 0 as the set test, so a managed port of 0 falls back to the user
        // port.
        return (confLANPort > 0);
    }

    public static int getLANPort() {
        if (useRestLANPort()) {
            return confLANPort;
        }
        return userLANPort;
    }

    static boolean useRestWANHostname() {
        return (StringUtils.isStringValid(confWANHostname));
    }

    public static String getWANHostname() {
        if (useRestWANHostname()) {
            return confWANHostname;
        }
        return userWANHostname;
    }

    static boolean useRestWANPort() {
        return (confWANPort > 0);
    }

    public static int getWANPort() {
        if (useRestWANPort()) {
            return confWANPort;
        }
        return userWANPort;
    }

    static boolean useRestPickupPort() {
        return (confPickupPort > 0);
    }

    public static int getPickupPort() {
        if (useRestPickupPort()) {
            return confPickupPort;
        }
        return userPickupPort;
    }

    static boolean useRestSignatureOrientation() {
        // Also null when the restriction string matched no orientation value, which leaves the
        // user orientation in effect.
        return (confSigOrientation != null);
    }

    public static SIGORIENTATION getSignatureOrientation() {
        if (useRestSignatureOrientation()) {
            return confSigOrientation;
        }
        return userSigOrientation;
    }

    static boolean useRestScreenOn() {
        return (confSigScreenOn != null);
    }

    public static boolean getScreenOn() {
        if (useRestScreenOn()) {
            return confSigScreenOn;
        }
        return userSigScreenOn;
    }

    static boolean useRestHipaaBypass() {
        return (confHipaaBypass != null);
    }

    public static boolean getHipaaBypass() {
        if (useRestHipaaBypass()) {
            return confHipaaBypass;
        }
        return userHipaaBypass;
    }

    static boolean useRestSecureSigView() {
        return (confSecureSignatureView != null);
    }

    public static boolean getSecureSignatureView() {
        if (useRestSecureSigView()) {
            return confSecureSignatureView;
        }

        return userSecureSignatureView;
    }

    static boolean useRestPaymentCard() {
        return (confPaymentCard != null);
    }

    public static boolean getPaymentCard() {
        if (useRestPaymentCard()) {
            return confPaymentCard;
        }

        return userPaymentCard;
    }

    static boolean useRestCardProcessor() {
        // A managed processor of 0 falls back to the user value, which itself defaults to 0.
        return (confCardProcessor > 0);
    }

    public static int getCardProcessor() {
        if (useRestCardProcessor()) {
            return confCardProcessor;
        }
        return userCardProcessor;
    }

    static boolean useRestPharmSSID() {
        return (StringUtils.isStringValid(confPharmSSID));
    }

    public static String getPharmSSID() {
        if (useRestPharmSSID()) {
            return confPharmSSID;
        }
        return userPharmSSID;
    }

    public static void setPharmSSID(String pharmSSID) {
        // Changes only the user value in memory; SavePreferences must run to persist it, and a
        // valid managed SSID still takes precedence in getPharmSSID.
        userPharmSSID = pharmSSID;
    }

    public static boolean getDeliveryDisabled() {
        // A managed true forces the function off, while a managed false or an absent key defers to
        // the user flag.
        if (confDisableDelivery) {
            return true;
        }

        return userDisableDelivery;
    }

    public static boolean getPickupDisabled() {
        // Same override rule as getDeliveryDisabled, applied to pickup.
        if (confDisablePickup) {
            return true;
        }

        return userDisablePickup;
    }

    public static void setDemoMode() {
        // Demo mode keeps delivery enabled and disables pickup. Like setLicensed, it changes
        // memory only until SavePreferences runs.
        license = false;
        demoMode = true;
        userDisableDelivery = false;
        userDisablePickup = true;
    }

    public static void setLicensed() {
        // Enables both functions at the user level; the managed disable flags still override them
        // through the getters.
        license = true;
        demoMode = false;
        userDisableDelivery = false;
        userDisablePickup = false;
    }

    /**
     * Has no restriction override.
     */
    public static boolean getSQLCipher4() {
        return SQLCipher4;
    }

    public static void setSQLCipher4(boolean x) {
        // Held in memory only until SavePreferences writes it under SQLCIPHER4.
        SQLCipher4 = x;
    }

    private static void setViaManaged(final Bundle appRestrictions) {
        // Don't use a value by default
        confAutoClean = -1;
        confAnalytics = null;
        confLocalOnly = null;
        confCommType = null;
        confIgnoreSSL = null;
        confLANHostname = null;
        confLANPort = -1;
        confWANHostname = null;
        confWANPort = -1;
        confPickupPort = -1;
        confBackground = null;
        confBackgroundSeconds = -1;
        confGetOnStartup = null;
        confSendImmediately = null;
        confSigOrientation = null;
        confSigScreenOn = null;
        confHipaaBypass = null;
        confSecureSignatureView = null;
        confPaymentCard = null;
        confCardProcessor = -1;
        confPharmSSID = null;
        confDisableDelivery = false;
        confDisablePickup = false;

        // A null bundle leaves every restriction unset.
        if (appRestrictions == null) return;

        // Bundle getters return the type default (0, false or null) when a key holds a different
        // type, so a mistyped but present key still counts as set.
        if (appRestrictions.containsKey("Auto Clean Days")) {
            // Auto clean days
            confAutoClean = appRestrictions.getInt("Auto Clean Days");
        }
        // Boolean restrictions are autoboxed, so a present key always yields a non-null value that
        // overrides the user choice.
        if (appRestrictions.containsKey("Allow FSI Analytics")) {
            // Allow FSI Analytics
            confAnalytics = appRestrictions.getBoolean("Allow FSI Analytics");
        }
        if (appRestrictions.containsKey("Local Communication Only")) {
            // Local only communication
            confLocalOnly = appRestrictions.getBoolean("Local Communication Only");
        }
        if (appRestrictions.containsKey("Communication Type")) {
            // Communication Type
            final String commType = appRestrictions.getString("Communication Type");
            if (commType != null) {
                try {
                    // An unrecognised type leaves confCommType null, so the user type stays in
                    // effect instead of the TCP fallback used for stored values.
                    confCommType = COMMTYPE.valueOf(commType.toUpperCase(Locale.US));
                } catch (Exception e) {
                    // Could not set the communication type
                }
            }
        }
        if (appRestrictions.containsKey("Ignore SSL Problems")) {
            // Ignore SSL Problems
            confIgnoreSSL = appRestrictions.getBoolean("Ignore SSL Problems");
        }
        if (appRestrictions.containsKey("LAN Hostname / IP")) {
            // LAN Hostname / IP
            confLANHostname = appRestrictions.getString("LAN Hostname / IP");
        }
        if (appRestrictions.containsKey("LAN Port")) {
            // LAN Port
            confLANPort = appRestrictions.getInt("LAN Port");
        }
        if (appRestrictions.containsKey("WAN Hostname / IP")) {
            // WAN Hostname / IP
            confWANHostname = appRestrictions.getString("WAN Hostname / IP");
        }
        if (appRestrictions.containsKey("WAN Port")) {
            // WAN Port
            confWANPort = appRestrictions.getInt("WAN Port");
        }
        if (appRestrictions.containsKey("Pickup Port")) {
            // Pickup Port
            confPickupPort = appRestrictions.getInt("Pickup Port");
        }
        if (appRestrictions.containsKey("Background Communication")) {
            // Background Communication
            confBackground = appRestrictions.getBoolean("Background Communication");
        }
        if (appRestrictions.containsKey("Background Communication Time")) {
            // Background Communication Time
            confBackgroundSeconds = appRestrictions.getInt("Background Communication Time");
        }
        if (appRestrictions.containsKey("Retrieve Data On Startup")) {
            // Startup Retrieval
            confGetOnStartup = appRestrictions.getBoolean("Retrieve Data On Startup");
        }
        if (appRestrictions.containsKey("Send Signature Immediately")) {
            // Send Signature Immediately
            confSendImmediately = appRestrictions.getBoolean("Send Signature Immediately");
        }
        if (appRestrictions.containsKey("Signature Screen Orientation")) {
            // Signature screen orientation
            final String sigOrient = appRestrictions.getString("Signature Screen Orientation");
            // Relies on the resources set by an earlier ReloadPreferences.
            final String[] sigOrientValues = resources.getStringArray(R.array.sig_orient_values);

            // A present key holding a null string is treated as the first orientation value, which
            // maps to PORTRAIT.
            final String tempOrient = (sigOrient != null) ? sigOrient : sigOrientValues[0];

            if (tempOrient.equals(sigOrientValues[0])) {
                confSigOrientation = preferences.SIGORIENTATION.PORTRAIT;
            } else if (tempOrient.equals(sigOrientValues[1])) {
                confSigOrientation = preferences.SIGORIENTATION.REV_PORTRAIT;
            } else if (tempOrient.equals(sigOrientValues[2])) {
                confSigOrientation = preferences.SIGORIENTATION.LANDSCAPE;
            } else if (tempOrient.equals(sigOrientValues[3])) {
                confSigOrientation = preferences.SIGORIENTATION.REV_LANDSCAPE;
            }
        }
        if (appRestrictions.containsKey("Lock Screen On During Capture")) {
            // Lock Screen On During Capture
            confSigScreenOn = appRestrictions.getBoolean("Lock Screen On During Capture");
        }
        if (appRestrictions.containsKey("Allow Bypass of HIPAA Signature")) {
            // Allow Bypass of HIPAA Signature
            confHipaaBypass = appRestrictions.getBoolean("Allow Bypass of HIPAA Signature");
        }
        if (appRestrictions.containsKey("Secure Signature Area")) {
            // Secure Signature Area
            confSecureSignatureView = appRestrictions.getBoolean("Secure Signature Area");
        }
        // A managed true here also makes getBackgroundEnabled, getOnStartup and getSendImmediately
        // report false.
        if (appRestrictions.containsKey("Disable Delivery Functions")) {
            // Disable Delivery
            confDisableDelivery = appRestrictions.getBoolean("Disable Delivery Functions");
        }
        if (appRestrictions.containsKey("Disable Pickup Functions")) {
            // Disable Pickup
            confDisablePickup = appRestrictions.getBoolean("Disable Pickup Functions");
        }
        // No validation happens here; getPharmSSID decides through StringUtils.isStringValid
        // whether the managed SSID is used.
        if (appRestrictions.containsKey("Pharmacy WiFi SSID")) {
            // Pharmacy WiFi SSID
            confPharmSSID = appRestrictions.getString("Pharmacy WiFi SSID");
        }
    }
}
