/*
 * Collects HIPAA signatures for the patients whose keys arrive in the intent. onCreate shows a
 * progress dialog, sets a cancelled result and starts GetPatients on a new thread; that thread
 * keeps patients who need HIPAA and have HSIG_ID 0, then posts PopulateList to the UI thread.
 * PopulateList finishes with RESULT_OK at once when nobody needs signing, or else lists them.
 * Tapping an unsigned row starts signActivity, and onActivityResult marks that row, using
 * selectedPatPos to remember which row was tapped. Once every row is marked, the screen ends with
 * RESULT_OK.
 */
package com.gartalin.rxpad.delivery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.views.patientListView;

import java.util.ArrayList;

public class hipaa extends Activity {
	
	private ProgressDialog progDialog;
	private long[] patKeys;
	private ArrayList<patientObject> patients;
	private patientListView listView;
	private boolean[] selected;
	private int selectedPatPos;
	
	public static final class INTENT_KEYS {
		public static final String PATIENTKEYS = "Patient Keys";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try{
		
			preferences.setStyle(this);
		
			super.onCreate(savedInstanceState);
			setContentView(R.layout.delivery_hipaa); 
			
			if(getActionBar() != null)
				getActionBar().setSubtitle("HIPAA Signatures");
			
			//Get Info
			Bundle i = getIntent().getExtras();
			patKeys = i.getLongArray(INTENT_KEYS.PATIENTKEYS);
		
			progDialog = ProgressDialog.show(hipaa.this, "Please Wait...", "Checking if selected scripts' patients needs a HIPAA signature");
			// The cancelled default stands if the user leaves before every patient has signed.
			setResult(Activity.RESULT_CANCELED);
			new Thread(null, GetPatients, "getpatients").start();
		}catch(Exception ex){
			diagnostics.DispException(this, "", ex.toString(), "", ex);
		}
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		diagnostics.SharedData data = new diagnostics.SharedData();
		data.activity = this;
		
		dialogs.SharedData data2 = new dialogs.SharedData();
		data2.activity = this;
	}
	
	private Runnable GetPatients = new Runnable() {
		
		@Override
		public void run() {
			baseDatabaseObject db = baseDatabaseObject.GetDatabase(hipaa.this);
							
			try{
				patients = new ArrayList<patientObject>();
				
				for (long key:patKeys){
					patientObject pat = db.GetPatient(key);
					// Only patients who need HIPAA and have no signature id yet are listed.
					if(pat.HipaaRequired && pat.HSIG_ID == 0)
						patients.add(pat);
				}
			}catch(Exception ex){
				diagnostics.DispException(hipaa.this, "", ex.toString(), "", ex);
			}finally{
				try {
					// Closed in finally so a failed lookup still releases the database; close
					// errors are only printed.
					db.Close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Views may be touched only on the UI thread; this runs even after a load failure,
			// with whatever patients were added.
			runOnUiThread(PopulateList);							
		}	
	};
	
	private Runnable PopulateList = new Runnable() {

		@Override
		public void run() {		
			try{
				// finish() does not end this method, so the empty list is still bound and the
				// progress dialog dismissed.
				if(patients.size() == 0){
					setResult(Activity.RESULT_OK);
					hipaa.this.finish();
				}
				
				selected = new boolean[patients.size()];
			
				listView = (patientListView) findViewById(R.id.hipaa_list);
				listView.DisplayList(patients, selected, true);
				listView.setOnItemClickListener(ItemClick);
			
				progDialog.dismiss();
				
			}catch(Exception ex){
				diagnostics.DispException(hipaa.this, "", ex.toString(), "", ex);
			}
		}		
	};
	
	private AdapterView.OnItemClickListener ItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int pos,
				long id) {
			// Rows already signed ignore taps.
			if(!selected[pos]){
				patientObject pat = patients.get(pos);
				selectedPatPos = pos;
			
				Intent intent;
			
				intent = signActivity.getSignIntent(hipaa.this);
				intent.setAction("HIPAA");
				intent.putExtra("Patient Key", pat.ID);
				startActivityForResult(intent, 1);
			}
		}
	};

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// requestCode is not checked, so any OK result marks the row at selectedPatPos.
		if (resultCode == Activity.RESULT_OK) {
			try{
				selected[selectedPatPos] = true;
		
				listView.SetSelected(selected);
		
				//All Checked. So close
				boolean allDone = true;
				// Example: selected {true, false} leaves the screen open; {true, true} finishes
				// it.
				for(boolean a : selected) {
					if (!a) {
						allDone = false;
						break;
					}
				}
				
				if (allDone) {
					setResult(RESULT_OK);
					hipaa.this.finish();
				}
			}catch(Exception ex){
				diagnostics.DispException(null, "OnActResult", ex.toString(), "", ex);
			}
		}
	}
}
