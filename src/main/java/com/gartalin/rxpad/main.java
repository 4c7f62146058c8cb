/*
 * Main launcher screen of the app: it prepares the on-device databases, asks for runtime
 * permissions and shows a home screen whose buttons depend on demo mode, licensing and the stored
 * pharmacy WiFi SSID. onCreate sets up preferences and style, deletes unknown databases, creates
 * or converts the encrypted database and upgrades it to SQLCipher 4 once. setScreen redraws the
 * version and WiFi text, wires every button to the shared ButtonListener, and shows or hides
 * layouts and starts or stops services. checkForPermissions, its dialogs and
 * onRequestPermissionsResult loop until the needed permissions are granted. The activity registers
 * as a preferences listener, so PreferencesChanged, onResume and a license result all lead back to
 * setScreen.
 */
package com.gartalin.rxpad;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gartalin.library.java.utils.StringUtils;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.database.convertDBTask;
import com.gartalin.rxpad.database.demoDatabaseTask;
import com.gartalin.rxpad.database.sqlcipher.databaseObject;
import com.gartalin.rxpad.delivery.search;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.maint.maintenance;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.pickup.signActivity;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.preferences.preferencesActivity;
import com.gartalin.rxpad.service.BackgroundService;
import com.gartalin.rxpad.tcp.manualComm;
import com.gartalin.rxpad.tcp.tcpService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class main extends Activity implements preferences.PreferencesChangedListener {

	/**
	 * Set to true by setScreen when the device name matches certain patterns; this class only ever
	 * sets it to true, never back to false.
	 */
	public static boolean DEVELOPER_TAB = false;

	/**
	 * Request codes for startActivityForResult and requestPermissions; onActivityResult reacts
	 * only to REQUEST_LICENSE, and onRequestPermissionsResult only to REQUEST_PERMS.
	 */
	private final int REQUEST_LICENSE = 1;
	private final int REQUEST_PREF = 2;
	private final int REQUEST_PERMS = 3;

	private boolean firstViewing = true;
	/**
	 * Becomes true once the first permissions dialog is shown, so every later dialog also offers
	 * an Open App Settings button.
	 */
	private boolean shownPermissionsDialog = false;

	/**
	 * Cached so that repeated setScreen calls and button clicks reuse one dialog instead of
	 * stacking new ones.
	 */
	private AlertDialog wifiNotSetDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

        // Preferences are loaded and the style applied before super.onCreate and setContentView,
        // so anything they set on the activity is in place before the layout is inflated.
        preferences.Initialize(this);
        preferences.setStyle(this.getApplication());
        preferences.setStyle(this);

    	super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        setTitle(getResources().getString(R.string.app_name));

        // With true, only the explanation dialog appears here; the system request follows when the
        // user taps OK.
        checkForPermissions(true);
        eula.show(this);

        // check database
	    boolean oldDB = false;
	    boolean newDB = false;
	    try {
		    // Only the names rxpad and rxpad-v2 are kept; every other database of the app is
		    // deleted on each launch.
		    String[] list = getBaseContext().databaseList();
		    for (String l : list) {
                if (l.equals("rxpad")) {
                    oldDB = true;
                } else if (l.equals("rxpad-v2")) {
                    newDB = true;
                } else {
                    // not one of ours, delete it
                    getBaseContext().deleteDatabase(l);
                }
            }

		    // When rxpad-v2 is missing it is created by an open and close, and the SQLCipher4 flag
		    // is saved at once so that on later launches, where rxpad-v2 exists, the upgrade block
		    // below is skipped.
		    if (!newDB) {
		        // make sure a new database is created
			    baseDatabaseObject dbo = baseDatabaseObject.GetDatabase(this);
			    dbo.Open();
			    dbo.Close();
			    preferences.setSQLCipher4(true);
			    preferences.SavePreferences(this);
		    }

		    // Conversion of the rxpad database runs as an asynchronous task, started only after
		    // rxpad-v2 exists.
		    if (oldDB) {
		        // convert if still needed
			    convertDBTask task = new convertDBTask(this);
			    task.execute(true);
            }
	    } catch (Exception e) {
	    	// Failures here are only logged, so startup continues to the upgrade check and the
	    	// rest of onCreate.
	    	Log.e("FSI-Debug","Exception while converting to encrypted database", e);
	    }

	    try {
		    // Runs only when rxpad-v2 already existed at launch and the flag is still false;
		    // success saves the flag so the upgrade happens once, while a false result or an
		    // exception shows a dialog telling the user to stop using the app.
		    if (newDB && !preferences.getSQLCipher4()) {
			    databaseObject dbo = databaseObject.Create(this);
			    if (dbo.ToSQLCipher4()) {
					Toast.makeText(this, "Upgraded to SQLCipher 4", Toast.LENGTH_LONG).show();
					Log.d("Tobias", "Upgraded to SQLCipher 4");
					preferences.setSQLCipher4(true);
					preferences.SavePreferences(this);
			    } else
					diagnostics.DispMsgDialog(this, "Database Upgrade Failed", "The app failed to upgrade it's database to the latest version.\n\nPlease stop using this app and call FSI as soon as possible.");
		    }
	    } catch (Exception e) {
		    Log.e("FSI-Rxpad", "Exception when trying to update database to new SQLCipher", e);

		    diagnostics.DispMsgDialog(this, "Database Upgrade Failed", "The app failed to upgrade it's database to the latest version.\n\nPlease stop using this app and call FSI as soon as possible.\n\nException: " + e.toString());
	    }

	    // listen
	    new diagnostics.SharedData().activity = this;
	    // After this, preference changes arrive through PreferencesChanged, which reloads and
	    // redraws.
	    preferences.AddListener(this);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// On every resume the shared activity references point at this instance again and
		// preferences are reloaded, so setScreen shows values changed in other screens.
		new diagnostics.SharedData().activity = this;
		new dialogs.SharedData().activity = this;
		preferences.ReloadPreferences(this);

        if (!firstViewing) {
            checkForPermissions(true);
            firstViewing = false;
        }
		setScreen();
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Override
	public void finish()
	{
		// If stopping the service or closing preferences throws, super.finish is skipped and an
		// exception dialog is shown instead.
		try {
			tcpService.StopService(getApplicationContext());

			preferences.Close(this);

			super.finish();
		} catch (Exception e) {
			diagnostics.DispException(this,"Finish",e.toString(), "",e);
		}
	}

	/**
	 * Collects each permission not yet granted along with a paragraph explaining it; with
	 * displayDialog true it shows that text, with false it asks the system for exactly the
	 * collected permissions.
	 */
	private void checkForPermissions(boolean displayDialog) {
		List<String> neededPermissionsList = new ArrayList<String>();
		StringBuilder permissionsText = new StringBuilder();

		permissionsText.append("This app requires some permissions in order to operate correctly.\n\n");

		// Background location is only checked on Android 10 and later, and only when the
		// background feature is enabled in preferences.
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) && preferences.getBackgroundEnabled()) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				neededPermissionsList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				permissionsText.append("Background fine location permissions is required to read the currently connected WiFi SSID. This is used to determine if the device is on the pharmacy's WiFi SSID or not.");
			}
		}

		// Separators are added once the list is non-empty; e.g. background missing but the other
		// two granted gives one paragraph followed by two separators, which trim removes before
		// display.
		if (neededPermissionsList.size() > 0) {
			permissionsText.append("\n\n");
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			neededPermissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissionsText.append("The fine location permissions is required to read the currently connected WiFi SSID. This is used to remember the pharmacy's WiFi SSID to help determine if this device is in the pharmacy or not.");
		}

		if (neededPermissionsList.size() > 0) {
			permissionsText.append("\n\n");
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			neededPermissionsList.add(Manifest.permission.READ_PHONE_STATE);
			permissionsText.append("The phone permissions is required to read the device's Android ID. This is a randomly generated number every time a device is setup.");
		}

		if (neededPermissionsList.size() > 0) {
			if (displayDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Permissions Needed");
				// OK calls back in with false, which checks again and so requests only permissions
				// still missing.
				builder.setNegativeButton("OK", (dialog, whichButton) -> {
                    dialog.dismiss();
                    checkForPermissions(false);
                });

				// Only from the second dialog on, because shownPermissionsDialog is set after the
				// first show.
				if (shownPermissionsDialog) {
					builder.setPositiveButton("Open App Settings", (dialog, whichButton) -> {
                        dialog.dismiss();
                        openAppSettings();
                    });
				}

				builder.setMessage(permissionsText.toString().trim());
				// Not cancelable, so the dialog closes only through its buttons and the request
				// path cannot be skipped.
				builder.setCancelable(false);
				builder.show();

				shownPermissionsDialog = true;
			} else {
				String[] neededPermArray = new String[neededPermissionsList.size()];
				for (int i = 0; i < neededPermissionsList.size(); i++) {
					neededPermArray[i] = neededPermissionsList.get(i);
				}

				ActivityCompat.requestPermissions(this, neededPermArray, REQUEST_PERMS);
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any denied entry brings the explanation dialog back; an empty grantResults array counts
		// as no denial and nothing happens.
		if (requestCode == REQUEST_PERMS) {
			boolean someDenied = false;
			for (int reqRes : grantResults) {
				if (reqRes != PackageManager.PERMISSION_GRANTED) {
					someDenied = true;

				}
			}

			if (someDenied) {
				// show dialog again
				checkForPermissions(true);
			}
		}
	}

	private void openAppSettings() {
		try {
			// Tries this app's details page first; if starting it throws, the general application
			// settings screen is tried, and if that also throws a toast shows the error.
			Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
			settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(settingsIntent);

		} catch (Exception e) {
			try {
				Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS, Uri.parse("package:" + this.getPackageName()));
				settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
				settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(settingsIntent);

			} catch (Exception e2) {
				Toast.makeText(this, "Unable to open app settings: " + e2.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void PharmacyWiFiNotSet() {
		// The dialog is built once on first use and only shown when not already visible, so
		// setScreen and button clicks cannot open duplicates.
		if (wifiNotSetDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pharmacy WiFi Not Set");
			builder.setMessage("The pharmacy WiFi is not set. This is done when you license the device.\n\nPlease re-license this device with the server to set the pharmacy WiFi.\n\nIf you're still see this message after re-licensing, check the permissions of the app and ensure the Location and Phone permissions are enabled.");
			builder.setPositiveButton("Open App Settings", (dialog, whichButton) -> {
                dialog.dismiss();
                openAppSettings();
            });
			builder.setNegativeButton("Close", (dialog, whichButton) -> dialog.dismiss());
			builder.setCancelable(false);
			wifiNotSetDialog = builder.create();
		}

		if (!wifiNotSetDialog.isShowing()) {
			wifiNotSetDialog.show();
		}
	}

	@Override
	public void PreferencesChanged() {
		// Called through the preferences listener registered in onCreate when restrictions change;
		// the screen is redrawn from the reloaded values.
		Toast.makeText(this, "MDM Preferences Changed",Toast.LENGTH_SHORT).show();
		preferences.ReloadPreferences(this);

		setScreen();
	}


	/**
	 * Maps the clicked button to an intent; delivery needs the pharmacy WiFi only when licensed,
	 * comm and pickup always do, and an invalid SSID shows the WiFi dialog instead of starting the
	 * screen. Only the license screen is started for a result so onActivityResult can redraw; the
	 * demo button and any other id leave classIntent null, so nothing is started.
	 */
	public final View.OnClickListener ButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			int classRequestType = 0;
			boolean requirePharmWiFi = false;
			Intent classIntent = null;
			if (v.getId() == R.id.main_deliverBtn) {
				classIntent = new Intent(getBaseContext(), search.class);
				requirePharmWiFi = preferences.license;
			} else if (v.getId() == R.id.main_commBtn) {
				classIntent = new Intent(getBaseContext(), manualComm.class);
				requirePharmWiFi = true;
			} else if (v.getId() == R.id.main_licenseBtn) {
				classIntent = new Intent(getBaseContext(), license.class);
				classRequestType = REQUEST_LICENSE;
			} else if (v.getId() == R.id.main_demoBtn) {
				RunDemo();
			} else if (v.getId() == R.id.main_pickupBtn) {
				classIntent = signActivity.getSignIntent(main.this);
				requirePharmWiFi = true;
			}

			if (classIntent != null) {
				if (requirePharmWiFi && !StringUtils.isStringValid(preferences.getPharmSSID())) {
					PharmacyWiFiNotSet();
				} else {
					if (classRequestType > 0)
						startActivityForResult(classIntent,classRequestType);
					else {
						startActivity(classIntent);
					}
				}
			}
		}
	};


	/**
	 * The demo data is produced by demoTask; the argument 100 is passed unchanged to the base
	 * task.
	 */
	private void RunDemo() {

		demoTask task = new demoTask();
		task.execute(100);
	}

	/**
	 * Switches preferences to demo mode before the base task runs, then counts the generated rows
	 * through the inherited database field and shows a summary; closing the summary redraws the
	 * screen so the demo-mode layout appears.
	 */
	private class demoTask extends demoDatabaseTask {

		public demoTask() {
			super(main.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			preferences.setDemoMode();
			preferences.SavePreferences(main.this);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);

			String scripts = null;
			try {
				database.Open();

				scripts = "Demo Data has:\n";
				scripts += (database.GetRxCount() + " script(s)\n");
				scripts += (database.GetPatCount() + " patient(s)\n");
				scripts += (database.GetSigCount() + " script signature(s)\n");
				scripts += (database.GetHipaaCount() + " hipaa signature(s)");

				database.Close();
			} catch (Exception e) {
				// On failure the exception text replaces the summary, so a dialog is still shown.
				scripts = e.toString();
			}
			if (scripts != null && scripts.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(main.this);
				builder.setTitle("");
				builder.setMessage(scripts);
				builder.setCancelable(false);

				builder.setNeutralButton("Close", (dialog, whichButton) -> {
                    setScreen();
                    dialog.dismiss();
                });

				builder.create().show();
			}
		}
	}

	private void setScreen() {
		// state records the last step reached so the exception dialog can report where setScreen
		// failed.
		String state = null;
		try {
			state = "Get Prefs";
			new diagnostics.SharedData().activity = this;

			// get version information
			PackageInfo pinfo = getPackageManager().getPackageInfo("com.gartalin.rxpad", PackageManager.GET_META_DATA);

			StringBuilder versionStr = new StringBuilder();
			versionStr.append("Version ").append(pinfo.versionName);

			// Outside demo mode the WiFi line shows the stored SSID, or <NOT SET> when StringUtils
			// rejects it.
			if (!preferences.demoMode) {
				versionStr.append("\nPharmacy WiFi: ");

				if (StringUtils.isStringValid(preferences.getPharmSSID()))
					versionStr.append(preferences.getPharmSSID());
				else
					versionStr.append("<NOT SET>");
			}

			if (preferences.hasAppRestrictions()) {
				versionStr.append("\n").append(getResources().getString(R.string.main_restrictions_enabled));
			}

			TextView tv = (TextView) findViewById(R.id.main_info);
			tv.setText(versionStr.toString());

			// The first check is case-sensitive and the others compare a lowercased name; any
			// match, or a name equal to demo, turns DEVELOPER_TAB on.
			if (preferences.devname.contains("Tob") ||
					preferences.devname.toLowerCase(Locale.ENGLISH).contains("kiv") ||
					preferences.devname.toLowerCase(Locale.ENGLISH).contains("wen") ||
					preferences.devname.toLowerCase(Locale.ENGLISH).equals("demo")) {
				DEVELOPER_TAB = true;
			}

			// set button listeners
			View btn = findViewById(R.id.main_deliverBtn);
			// All six buttons share ButtonListener, which tells them apart by view id; listeners
			// are set again on every redraw.
			btn.setOnClickListener(ButtonListener);
			btn = findViewById(R.id.main_delivassistBtn);
			btn.setOnClickListener(ButtonListener);
			btn = findViewById(R.id.main_commBtn);
			btn.setOnClickListener(ButtonListener);
			btn = findViewById(R.id.main_pickupBtn);
			btn.setOnClickListener(ButtonListener);
			btn = findViewById(R.id.main_licenseBtn);
			btn.setOnClickListener(ButtonListener);
			btn = findViewById(R.id.main_demoBtn);
			btn.setOnClickListener(ButtonListener);

			state = "Set Title";
			if (preferences.devname != null && preferences.devname.length() > 0) {
				TextView tvSubTitle = (TextView) findViewById(R.id.main_subtitle);
				tvSubTitle.setText(preferences.devname);
			} // end checking devicename

			// Visibility is applied in layers: defaults hide delivery, comm and pickup and show
			// license and demo, demo mode then shows delivery and hides the demo button, and a
			// licensed device with an SSID hides license and demo and applies the disabled flags.
			// For example, demo mode without a license leaves delivery, demo and license layouts
			// visible.
			boolean isLicensedAndSSIDSet = (preferences.license && StringUtils.isStringValid(preferences.getPharmSSID()));

			if (!isLicensedAndSSIDSet) {
				// Without both a license and a valid SSID the TCP service is stopped on every
				// redraw.
				tcpService.StopService(getApplicationContext());
			}

			findViewById(R.id.main_deliverLayout).setVisibility(View.GONE);
			findViewById(R.id.main_commBtn).setVisibility(View.GONE);
			findViewById(R.id.main_pickupLayout).setVisibility(View.GONE);
			findViewById(R.id.main_licenseLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.main_demoLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.main_demoBtn).setVisibility(View.VISIBLE);

			if (preferences.demoMode) {
				findViewById(R.id.main_demoBtn).setVisibility(View.GONE);
				findViewById(R.id.main_deliverLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.main_demoLayout).setVisibility(View.VISIBLE);
			}

			if (isLicensedAndSSIDSet) {
				findViewById(R.id.main_licenseLayout).setVisibility(View.GONE);
				findViewById(R.id.main_demoLayout).setVisibility(View.GONE);

				if (preferences.getDeliveryDisabled()) {
					findViewById(R.id.main_deliverLayout).setVisibility(View.GONE);
					findViewById(R.id.main_commBtn).setVisibility(View.GONE);
				} else {
					findViewById(R.id.main_deliverLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.main_commBtn).setVisibility(View.VISIBLE);
				}

				if (preferences.getPickupDisabled()) {
					findViewById(R.id.main_pickupLayout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.main_pickupLayout).setVisibility(View.VISIBLE);
				}

				// The background service starts only with background location granted, which exists
				// from Android 10 on. Otherwise a toast appears on every redraw.
				if (preferences.getBackgroundEnabled()) {
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						state = "Start TCP Service";
						startService(new Intent(main.this, BackgroundService.class));
					} else {
						Toast.makeText(this, "Cannot start background service.\nNeeds Background Location Permissions", Toast.LENGTH_SHORT).show();
					}
				}

			} else if (preferences.license) {
				// Licensed but without a valid SSID: the demo options are hidden and the WiFi
				// dialog is shown.
				findViewById(R.id.main_demoLayout).setVisibility(View.GONE);
				findViewById(R.id.main_demoBtn).setVisibility(View.GONE);

				PharmacyWiFiNotSet();
			}


		} catch (Exception e) {
			// The dialog includes the last state reached, e.g. Set Title if the failure happened
			// after the button wiring.
			diagnostics.DispException(this, "Set Screen", e.toString(), state, e);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                      Intent data) {

	      // Only the license result triggers a redraw here; other results rely on onResume.
	      if (requestCode == this.REQUEST_LICENSE) {
				setScreen();
			}
	  }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // state names the step in progress for the exception dialog if inflating or wiring the menu
      // throws.
      String state = null;
      try {
    	state = "inflate";
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.gartalin.rxpad.R.menu.mainmenu, menu);

        state = "mmconfig";
        MenuItem mi = menu.findItem(com.gartalin.rxpad.R.id.gen_mmconfig);
        // Opens preferences for a result; returning false lets normal menu handling continue,
        // which has no intent to start for this item.
        mi.setOnMenuItemClickListener(item -> {

            Intent classIntent = new Intent(this, preferencesActivity.class);

            startActivityForResult(classIntent,REQUEST_PREF);

            return false;
        });


        mi = menu.findItem(com.gartalin.rxpad.R.id.gen_mmmaint);
        // Maintenance and about items carry intents, which the framework starts when they are
        // selected and not otherwise handled.
        mi.setIntent(new Intent(this, maintenance.class));

        mi = menu.findItem(com.gartalin.rxpad.R.id.gen_mmabout);
        mi.setIntent(new Intent(this, com.gartalin.rxpad.about.class));

      } catch (Exception e) {
        diagnostics.DispException(this, "main.CreateMenu", e.toString(), state, e);
        // On failure the menu is not shown.
        return false;
      }
      return true;
    }


}
