/*
 * Deletes old unsigned scripts from the database after the user confirms an age in days. A button
 * click parses the age field, shows the cutoff date in a confirmation dialog, and on Yes calls
 * CleanDatabase, which shows progDialog and starts a worker thread. The worker removes each
 * unsigned script dated before the cutoff, counts the signed ones it keeps, closes the database
 * and passes a summary to Finished. Finished dismisses progDialog on the UI thread and shows the
 * result.
 */
package com.gartalin.rxpad.maint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.singleScriptObject;
import com.gartalin.rxpad.preferences.preferences;

import java.util.ArrayList;
import java.util.Date;

public class cleaner extends Activity {
	private ProgressDialog progDialog;
	private Button DateButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences.setStyle(this);
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.maint_cleaner);
		
		if (getActionBar() != null)
			getActionBar().setSubtitle("Database Cleaner - Be Careful");
		
		new diagnostics.SharedData();
		// Points diagnostics at this activity so that DispException, called from the worker
		// thread, has a screen to show its error on.
		diagnostics.SharedData.activity = cleaner.this;
		
		DateButton = (Button) findViewById(R.id.clean_dateBtn);
		DateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(cleaner.this);
		    	builder.setTitle("Clean Data");
	    		
	    		String txtMsg;
	    		EditText Age = (EditText) findViewById(R.id.clean_age); // from days ago
	    		Date sinceDate = new Date();
	    		// Empty or non-numeric text in the age field asks for the age instead.
	    		int iAge;
	    		try {
	    			iAge = Integer.parseInt(Age.getText().toString());
	    		} catch (NumberFormatException e) {
	    			Toast.makeText(cleaner.this, "Enter the age in days", Toast.LENGTH_LONG).show();
	    			return;
	    		}
	    		// The L suffix makes the product a long: 30 days gives 2,592,000,000 ms, which
	    		// would overflow an int (limit 2,147,483,647). A negative age moves the cutoff
	    		// into the future.
	    		sinceDate.setTime(sinceDate.getTime() - (iAge * 86400000L)); // milliseconds per day
	    		java.text.DateFormat dfDate = DateFormat.getDateFormat(getApplicationContext());
	    		txtMsg = "You will remove scripts older than\n" +
		    		dfDate.format(sinceDate) +
		    		"\n\nAre you sure you want to?";
	    		
		    	builder.setMessage(txtMsg);
		    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// CleanDatabase reads and parses the age field again instead of taking
		    			// iAge from here.
		    			CleanDatabase();
		    		}
		    	});
		    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
		    			// No closes the whole activity, not just the dialog.
		    			finish();
		    		}
		    	});
		    	builder.create().show();
			}
		});
	}
	private void CleanDatabase() {
		Thread runThread = new Thread(new Runnable() {
			public void run() {
				//
				// Clean out old script records
				//
				String discMsg = new String();
				baseDatabaseObject RxDb = baseDatabaseObject.GetDatabase(cleaner.this);
				ArrayList<singleScriptObject> DelList = new ArrayList<singleScriptObject>();
				
				try {
		    		//
		    		// Remove unsigned scripts older than the given age; count signed ones that are kept
		    		int iDel = 0;
		    		int iOld = 0;
		    		EditText Age = (EditText) findViewById(R.id.clean_age); // from days ago
		    		Date sinceDate = new Date();
		    		// If this parse fails, the catch below reports it and discMsg stays empty.
		    		int iAge = Integer.parseInt(Age.getText().toString());
		    		sinceDate.setTime(sinceDate.getTime() - (iAge * 86400000L)); // milliseconds per day
		    		
					for (singleScriptObject sso : RxDb.GetSScripts(null, baseDatabaseObject.SEARCHBY.ALL)) {
						// Only scripts strictly before the cutoff are considered. Of those,
						// unsigned ones (Sig_ID 0) are removed and signed ones are counted. iDel
						// grows only when RemoveScript returns true.
						if (sso.Script.Date.getTime().before(sinceDate) && sso.Script.Sig_ID == 0) {
							if (RxDb.RemoveScript(sso)) iDel++;
						} else if (sso.Script.Date.getTime().before(sinceDate) && sso.Script.Sig_ID != 0) {
							iOld++;
						}
					}

					discMsg = "Cleaned " + iDel + " scripts from database.";
					if (iOld > 0) {
						discMsg += "\nThere are " + iOld + " scripts with signatures\nthat were not deleted.";
					}
		    	} catch (Exception e) {
		    		diagnostics.DispException(cleaner.this, "Clean Database", e.toString(), "", e);
		    	} finally {
		    		// The database is closed on success and on failure alike. An error while
		    		// closing is ignored.
		    		try { RxDb.Close(); } catch (Exception ignore) { }
		    	}
				
				// After an exception discMsg is still empty, so the result dialog shows no
				// message.
				Finished(discMsg);
			}
		});
		
		// The dialog is assigned before the thread starts, so progDialog is already set when
		// Finished reads it.
		progDialog = ProgressDialog.show(cleaner.this, "Data Cleaner",
			    "Cleaning this pad's data of old scripts...");
		runThread.start();
	}
	private void Finished(final String discMsg) {
		// Finished is called from the worker thread, and dialogs must be handled on the UI thread.
		// The Thread here only serves as a Runnable and is never started.
		this.runOnUiThread(new Thread(new Runnable() {
		    public void run() {
				if (progDialog.isShowing()) {
					progDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(cleaner.this);
				builder.setTitle("Database Cleaner");
				builder.setMessage(discMsg);
				builder.setCancelable(false);
				builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only this Close button sets RESULT_OK.
						setResult(RESULT_OK);
						finish();
					}
				});
				builder.create().show();
		    }
		}));
	}
}
