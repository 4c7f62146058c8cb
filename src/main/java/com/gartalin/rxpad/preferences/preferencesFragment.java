/*
 * Shows the app's settings screen from R.xml.preferences and keeps each entry's summary and
 * enabled state in step with the preferences class. onCreate fills the delivery ID type and issuer
 * lists from signatureObject arrays and caches the other preference objects in fields. Each
 * onResume recomputes all summaries and registers two listeners. One is preferences' change
 * callback, which shows a toast. The other is a SharedPreferences listener that recomputes
 * summaries on every key change. onStop removes both, clears and saves the license if the device
 * name changed since creation, then stops the tcp service or starts it.
 */
package com.gartalin.rxpad.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.tcp.tcpService;

public class preferencesFragment extends PreferenceFragment implements preferences.PreferencesChangedListener
{
	/**
	 * Snapshot of preferences.devname taken in onCreate and compared in onStop to detect a rename
	 * while this screen was shown.
	 */
	private String currentPadName; 
	private EditTextPreference AutoClean;
	private CheckBoxPreference Analytics;
	private CheckBoxPreference CommLocalOnly;
	private ListPreference CommMethod;
	private CheckBoxPreference IgnoreSSL;
	private EditTextPreference LANHostname;
	private EditTextPreference LANPort;
	private EditTextPreference WANHostname;
	private EditTextPreference WANPort;
	private EditTextPreference PickupPort;
	private CheckBoxPreference Background;
	private EditTextPreference BackgroundTime;
	private CheckBoxPreference GetOnStartup;
	private CheckBoxPreference SendImmediately;
	private ListPreference SigOrient;
	private CheckBoxPreference SigScrOn;
	private CheckBoxPreference BypassHipaa;
	private CheckBoxPreference SecureSig;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Runs before super.onCreate and before the screen is inflated.
		preferences.setStyle(getActivity());
		
	    super.onCreate(savedInstanceState);

	    // Every findPreference below depends on keys declared in this XML; a key missing from it
	    // gives null, and the casts and setEntries calls that follow would then throw.
	    addPreferencesFromResource(R.xml.preferences);
		
		new diagnostics.SharedData();
		// Stores the host activity in the static diagnostics field; repeated in onResume so it
		// follows the current host.
		diagnostics.SharedData.activity = this.getActivity();
		
		currentPadName = preferences.devname;
		
		// With devname null at creation, currentPadName becomes "". If devname is still null in
		// onStop, "".equals(null) is false, so the license is cleared anyway.
		if(null==currentPadName)currentPadName = "";
		
		Resources res = getResources();
		
		ListPreference dv = (ListPreference)findPreference(res.getString(R.string.deliv_id_type_key));
		// Entries and values are the same array, so the stored value is exactly the displayed
		// text.
		dv.setEntries(signatureObject.IDTYPE);
		dv.setEntryValues(signatureObject.IDTYPE);
		
		dv = (ListPreference)findPreference(res.getString(R.string.deliv_id_issuer_key));
		dv.setEntries(signatureObject.IDISSUER);
		dv.setEntryValues(signatureObject.IDISSUER);
		
		// Cached here so SetSummaries can reach each entry without another lookup on every
		// preference change.
		AutoClean = (EditTextPreference)findPreference(res.getString(R.string.gen_autoclean_key));
		Analytics = (CheckBoxPreference)findPreference(res.getString(R.string.gen_analytics_key));
		
		CommLocalOnly = (CheckBoxPreference)findPreference(res.getString(R.string.comm_local_only_key));
		CommMethod = (ListPreference)findPreference(res.getString(R.string.comm_type_key));
		IgnoreSSL = (CheckBoxPreference)findPreference(res.getString(R.string.comm_ssl_key));
		LANHostname = (EditTextPreference)findPreference(res.getString(R.string.comm_lan_host_key));
		LANPort = (EditTextPreference)findPreference(res.getString(R.string.comm_lan_port_key));
		WANHostname = (EditTextPreference)findPreference(res.getString(R.string.comm_wan_host_key));
		WANPort = (EditTextPreference)findPreference(res.getString(R.string.comm_wan_port_key));
		PickupPort = (EditTextPreference)findPreference(res.getString(R.string.comm_pickup_port_key));
		
		Background = (CheckBoxPreference)findPreference(res.getString(R.string.gsd_bkg_key));
		BackgroundTime = (EditTextPreference)findPreference(res.getString(R.string.gsd_bkg_time_key));
		GetOnStartup = (CheckBoxPreference)findPreference(res.getString(R.string.gsd_onstart_key));
		SendImmediately = (CheckBoxPreference)findPreference(res.getString(R.string.gsd_immediate_key));
		
		SigOrient = (ListPreference)findPreference(res.getString(R.string.sig_orient_key));
		SigScrOn = (CheckBoxPreference)findPreference(res.getString(R.string.sig_scron_key));
		BypassHipaa = (CheckBoxPreference)findPreference(res.getString(R.string.sig_byhipaa_key));
		SecureSig = (CheckBoxPreference)findPreference(res.getString(R.string.sig_scrsec_key));
	}
	
	
	 @Override
     public void onResume() 
	 {
         super.onResume();

         new diagnostics.SharedData();
         diagnostics.SharedData.activity = getActivity();
         
 		// Summaries are filled before the change listener is registered, so the first display does
 		// not wait for a key change.
 		SetSummaries();

 		// Registers for PreferencesChanged callbacks; paired with RemoveListener in onStop.
 		preferences.AddListener(this);
         
         // Set up a listener whenever a key changes
          getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChange);
	 }

	 @Override
	 public void onStop()
	 {
         super.onStop();

         preferences.RemoveListener(this);
         
         // A rename, or a null name, drops the license and persists that before the service
         // decision below, so the service is not started for a renamed device.
         if(null==currentPadName || !currentPadName.equals(preferences.devname))
         {
         	preferences.license = false;
         	preferences.SavePreferences(getActivity());
         }
         
         // Background disabled always stops the service; otherwise it starts only while licensed.
         // That can have just been cleared by the check above.
         if(false==preferences.getBackgroundEnabled())
        	 tcpService.StopService(getActivity());
         else if(preferences.license)
          	tcpService.StartService(getActivity());
         
         // Unregister the listener whenever a key changes
         getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChange);
	 }
	 
	 @Override
	 public void PreferencesChanged() 
	 {
		 Toast.makeText(getActivity(), "Preferences changed by Device Management Provider", Toast.LENGTH_LONG).show();
	 }
	 
	 /**
	  * For each setting the provider controls, this disables the entry, shows the provider's
	  * value, and for checkboxes forces the checked state from preferences. Otherwise it shows the
	  * locally stored value. Called on resume and on every shared-preference change.
	  */
	 private void SetSummaries()
	 {
		 SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
			
			Resources res = getResources();

			// AutoClean is the only entry whose enabled state is set both ways; most others are
			// only ever disabled here.
			AutoClean.setEnabled(!preferences.useRestAutoClean());
			
			if(preferences.useRestAutoClean()) 
			{
				int autoclean = preferences.getAutoClean();

				AutoClean.setSummary("Auto clean unused records after " + autoclean + " days\nThis is set by your Device Management Provider");
			}
			else
				AutoClean.setSummary(res.getString(R.string.gen_autoclean_summary));
			
			Analytics.setEnabled(!preferences.useRestAnalytics());
			// Only provider-controlled analytics overrides the checkbox; otherwise the user's
			// stored choice stays.
			if(preferences.useRestAnalytics()) Analytics.setChecked(preferences.getAnalytics());
			
			if(preferences.useRestAnalytics()) 
				Analytics.setSummary("This is set by your Device Management Provider");
			else
				Analytics.setSummary(res.getString(R.string.gen_analytics_summary));
			
			// No else branch: when not provider-controlled, the entry keeps the enabled state and
			// summary it already has. The same holds for the other checkbox and list blocks below.
			if(preferences.useRestLocalOnly())
			{
				CommLocalOnly.setEnabled(false);
				CommLocalOnly.setSummary("This is set by your Device Management Provider");
				CommLocalOnly.setChecked(preferences.getCommLocalOnly());
			}
			if(preferences.useRestCommType())
			{
				CommMethod.setEnabled(false);
				// Shows the enum constant's name() as the method in use.
				CommMethod.setSummary("Will use " + preferences.getCommType().name() + " to communicate\nThis is set by your Device Management Provider");
			}
			if(preferences.useRestIgnoreSSL())
			{
				IgnoreSSL.setEnabled(false);
				IgnoreSSL.setSummary("This is set by your Device Management Provider");
				IgnoreSSL.setChecked(preferences.getIgnoreSSL());
			}
			if(preferences.useRestLANHostname())
			{
				LANHostname.setEnabled(false);
				LANHostname.setSummary("Set to " + preferences.getLANHostname() + "\nThis is set by your Device Management Provider");
			}
			else
			{
				String value  =  sp.getString(LANHostname.getKey(), "0.0.0.0");
				
				LANHostname.setSummary("Currently " + value + "\nTypically in ?.?.?.? format");
			}

			if(preferences.useRestLANPort())
			{
				LANPort.setEnabled(false);
				LANPort.setSummary("Set to " + preferences.getLANPort() + "\nThis is set by your Device Management Provider");
			}
			else
			{
				// A port entry holds a String, so it is read with getString and shown as-is;
				// "7200" appears when the key is unset.
				String value  =  sp.getString(LANPort.getKey(), "7200");
				
				LANPort.setSummary("Currently " + value + "\nTypically 7200");
			}

			if(preferences.useRestWANHostname())
			{
				WANHostname.setEnabled(false);
				WANHostname.setSummary("Set to " + preferences.getWANHostname() + "\nThis is set by your Device Management Provider");
			}
			else
			{
				String value  =  sp.getString(WANHostname.getKey(), "0.0.0.0");
				
				WANHostname.setSummary("Currently " + value + "\nTypically in ?.?.?.? format");
			}

			if(preferences.useRestWANPort())
			{
				WANPort.setEnabled(false);
				WANPort.setSummary("Set to " + preferences.getWANPort() + "\nThis is set by your Device Management Provider");
			}
			else
			{
				String value  =  sp.getString(WANPort.getKey(), "7200");
				
				WANPort.setSummary("Currently " + value + "\nTypically 7200");
			}

			if(preferences.useRestPickupPort())
			{
				PickupPort.setEnabled(false);
				PickupPort.setSummary("Set to " + preferences.getPickupPort() + "\nThis is set by your Device Management Provider");
			}
			else
			{
				String value  =  sp.getString(PickupPort.getKey(), "7300");
				PickupPort.setSummary("Currently " + value + "\nTypically 7300");
			}

			if(preferences.useRestBackgroundEnabled())
			{
				Background.setEnabled(false);
				Background.setSummary("This is set by your Device Management Provider");
				Background.setChecked(preferences.getBackgroundEnabled());
			}
			
			if(preferences.useRestBackgroundSeconds())
			{
				BackgroundTime.setEnabled(false);
				BackgroundTime.setSummary("Communicate every " + preferences.getBackgroundSeconds() + " seconds\nThis is set by your Device Management Provider");
			}
			else
			{
				// Default "30" is shown when unset; BackgroundService clamps the value it actually
				// uses.
				String value  =  sp.getString(BackgroundTime.getKey(), "30");
				BackgroundTime.setSummary("Talk with server every " + value + " seconds\n*** Smaller the number, more battery used");
			}
			
			if(preferences.useRestOnStartup())
			{
				GetOnStartup.setEnabled(false);
				GetOnStartup.setSummary("This is set by your Device Management Provider");
				GetOnStartup.setChecked(preferences.getOnStartup());
			}
			if(preferences.useRestSendimmediately())
			{
				SendImmediately.setEnabled(false);
				SendImmediately.setSummary("This is set by your Device Management Provider");
				SendImmediately.setChecked(preferences.getSendImmediately());
			}
			if(preferences.useRestSignatureOrientation())
			{
				// Maps the provider's orientation to the display text in
				// R.array.sig_orient_entries by position, e.g. LANDSCAPE gives entries[2]. Any
				// value not tested below falls to entries[0], and the array must hold at least
				// four items.
				preferences.SIGORIENTATION orient = preferences.getSignatureOrientation();
				
				String[] entries = getResources().getStringArray(R.array.sig_orient_entries);
				String value = entries[0];

				if(orient==preferences.SIGORIENTATION.REV_PORTRAIT)
					value = entries[1];
				else if(orient==preferences.SIGORIENTATION.LANDSCAPE)
					value = entries[2];
				else if(orient==preferences.SIGORIENTATION.REV_LANDSCAPE)
					value = entries[3];
				
				SigOrient.setEnabled(false);
				SigOrient.setSummary("Lock sig screen orientation to " + value + "\nThis is set by your Device Management Provider");
		}
			if(preferences.useRestScreenOn())
			{
				SigScrOn.setEnabled(false);
				SigScrOn.setSummary("This is set by your Device Management Provider");
				SigScrOn.setChecked(preferences.getScreenOn());
			}
			if(preferences.useRestHipaaBypass())
			{
				BypassHipaa.setEnabled(false);
				BypassHipaa.setSummary("This is set by your Device Management Provider");
				BypassHipaa.setChecked(preferences.getHipaaBypass());
			}
			if(preferences.useRestSecureSigView())
			{
				SecureSig.setEnabled(false);
				SecureSig.setSummary("This is set by your Device Management Provider");
				SecureSig.setChecked(preferences.getSecureSignatureView());
			}
	 }
	 
        /**
         * Kept in a field so a strong reference exists for as long as it stays registered with
         * SharedPreferences.
         */
        public SharedPreferences.OnSharedPreferenceChangeListener prefChange = new SharedPreferences.OnSharedPreferenceChangeListener() 
       {
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
               {
            	   // Recomputes every summary regardless of which key changed, since provider and
            	   // local values can affect several entries.
            	   SetSummaries();   
               }
       };
     
       
}
