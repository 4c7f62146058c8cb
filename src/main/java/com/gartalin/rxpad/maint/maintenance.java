/*
 * Runs the app's maintenance commands from buttons. Some buttons open the data viewer, cleaner or
 * license screens. The destructive commands (relicense, demo data, clear data) first pass through
 * a verify dialog, which hands an int code to DoWork. Clearing runs on a plain thread and demo
 * filling runs in a demoDatabaseTask subclass. Both report through WorkDone, which on the UI
 * thread dismisses any progress dialog and shows a message whose Close button finishes the
 * activity. A child activity returning RESULT_OK also finishes this one.
 */
package com.gartalin.rxpad.maint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.database.demoDatabaseTask;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.googleAnalytics;
import com.gartalin.rxpad.license;
import com.gartalin.rxpad.preferences.preferences;

public class maintenance extends Activity {
	
	/**
	 * Command codes passed from Verify to DoWork through the OK button's closure.
	 */
	private final int DO_LICENSE = 1;
	private final int DO_DEMODB = 2;
	private final int DO_CLEARDB = 3;
	private ProgressDialog progDialog;
	private String method, position;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView so the style is in place before the
		// layout is inflated.
		preferences.setStyle(this);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.maintanence);
	    
	    if (this.getActionBar() != null) {
		    this.getActionBar().setSubtitle("Maintenance");
	    }
	    
	    // Registers this activity with diagnostics. It is repeated in onResume so the registration
	    // points here again after a child screen returns.
	    new diagnostics.SharedData();
		diagnostics.SharedData.activity = this;
		
		findViewById(R.id.mtn_dataviewer).setOnClickListener(ButtonListener);
		findViewById(R.id.mtn_license).setOnClickListener(ButtonListener);
		findViewById(R.id.mtn_cleandb).setOnClickListener(ButtonListener);
		findViewById(R.id.mtn_demodb).setOnClickListener(ButtonListener);
		findViewById(R.id.mtn_cleardb).setOnClickListener(ButtonListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		new diagnostics.SharedData();
		diagnostics.SharedData.activity = this;
	}
	
	/**
	 * This listens for button clicks
	 */
	public final View.OnClickListener ButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				switch(v.getId()) {
					case R.id.mtn_dataviewer:
						// Started for result so onActivityResult can close maintenance when the
						// child reports RESULT_OK.
						startActivityForResult(new Intent(getBaseContext(), dataviewer.class), 0);
						break;
					case R.id.mtn_license:
						Verify("Are you sure you need to relicense this pad?\n" +
								"This decativates the pad before re-licensing it so if it fails relicensing the tablet will be left in an unlicensed state.",
								DO_LICENSE);
						break;
					case R.id.mtn_cleandb:
						startActivityForResult(new Intent(getBaseContext(), cleaner.class), 0);
						break;
					case R.id.mtn_demodb:
						Verify("Are you sure you want to fill this pad with demo data?\n" +
								"This will clear the current data first.\n\n" +
								"It CANNOT be undone.",
								DO_DEMODB);
						break;
					case R.id.mtn_cleardb:
						Verify("Are you sure you want to clear all data from this pad?\n\n" +
								"It CANNOT be undone.",
								DO_CLEARDB);
						break;
				}
			} catch (Exception ex) {
				// Any failure while handling a click is shown through diagnostics instead of
				// propagating.
				diagnostics.DispException(maintenance.this, "Button Listener", ex.toString(), "", ex);
			}
		}
	};

	/**
	 * Only the OK button runs DoWork, with the TYPE captured at the call. Cancel just closes the
	 * dialog.
	 */
	private void Verify(String msg, final int TYPE) {
		try {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_verify);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle("Verify Command");
			dialog.setCancelable(false);
			
			((TextView) dialog.findViewById(R.id.vdiag_text)).setText(msg);
			
			dialog.findViewById(R.id.vdiag_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					DoWork(TYPE);
				}
			});
			
			dialog.findViewById(R.id.vdiag_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog.show();
		} catch (Exception ex) {
			diagnostics.DispException(this, "Verify", ex.toString(), "", ex);
		}
		
	}

	private void DoWork(final int TYPE) {
		try {
			switch (TYPE) {
				case DO_LICENSE:
					startActivityForResult(new Intent(getBaseContext(), license.class), 0);
					break;
				case DO_DEMODB:
					new DemoTask().execute(50);
					break;
				case DO_CLEARDB:
					// Shown before the worker thread starts. ClearDB ends by calling WorkDone,
					// which dismisses it.
					progDialog = ProgressDialog.show(this, "Please Wait...","Clearing Data", true);
					new Thread(new ClearDB()).start();
					break;
			}
		} catch (Exception ex) {
			diagnostics.DispException(this, "DoWork", ex.toString(), "", ex);
		}
	}
	
	/**
	 * May be called from a worker thread. The Thread object is only used as a Runnable posted with
	 * runOnUiThread and is never started. A null or empty msg only dismisses the progress dialog.
	 */
	private void WorkDone(final String msg) {
		Thread done = new Thread(new Runnable() {
			@Override
			public void run() {
				// dismiss any progress dialog still showing
				if (progDialog != null && progDialog.isShowing()) {
					progDialog.dismiss();
				}
				if (msg != null && msg.length() > 0) {
					dispMsg(msg);
				}
			}
    	});

		runOnUiThread(done);
	}

	private void dispMsg(String msg) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle("");
    	builder.setMessage(msg);
		builder.setCancelable(true);
		// Closing the message also finishes maintenance, returning to the previous screen.
		builder.setNeutralButton("Close", (dialog, which) -> {
			dialog.dismiss();
			finish();
		});

		AlertDialog alert = builder.create();
		alert.show();
    	
    }
	private void dispEx(String msg, Throwable e) {
		diagnostics.DispException(this, "maintenance." + this.method, msg, this.position, e);
	}
	
	private class DemoTask extends demoDatabaseTask {
		
		public DemoTask() {
			super(maintenance.this);
		}
		
		@Override
		protected void onPreExecute () {
			super.onPreExecute();
			// The demo-mode preference is set and saved before the base task fills the database.
			preferences.setDemoMode();
			preferences.SavePreferences(maintenance.this);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			String msg = null;
			try {
				// The inherited database is reopened after the base task finishes so its counts
				// can be summarized. Any exception's text becomes the message instead.
				database.Open();

				StringBuilder sb = new StringBuilder();
				sb.append("Demo Data has:\n");
				sb.append(database.GetRxCount() + " script(s)\n");
				sb.append(database.GetPatCount() + " patient(s)\n");
				sb.append(database.GetSigCount() + " script signature(s)\n");
				sb.append(database.GetHipaaCount() + " hipaa signature(s)");
				msg = sb.toString();

				database.Close();
			} catch (Exception ex) {
				msg = ex.toString();
			} 
			if (msg != null && msg.length() > 0) {
				WorkDone(msg);
			}
		}
	}
	
	private class ClearDB implements Runnable {
		@Override
		public void run() {
			// Runs off the UI thread with its own database object, closed in finally whatever the
			// outcome.
			baseDatabaseObject RxDb = baseDatabaseObject.GetDatabase(getBaseContext());
			try {
				RxDb.Clear();
				new googleAnalytics(maintenance.this).RecordEvent("Command", "Cleared Data", null, null);
				// Reached only when Clear succeeds. On failure the progress dialog is only
				// dismissed and the error shown.
				WorkDone("Data has been cleared.");
			} catch (Exception e) {
				method = "ClearDB";
				// Dismisses the progress dialog first, and then the error is reported.
				WorkDone(null);
				dispEx(e.toString(), e);
			} finally {
				try {
					RxDb.Close();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any child screen returning RESULT_OK closes this
		// activity.
		if (resultCode == Activity.RESULT_OK) {
			this.finish();
		}
	}
}
