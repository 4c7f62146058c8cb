/*
 * Gathers pickup details for delivering a set of prescriptions and passes them to the signature
 * capture screen. onCreate reads the script keys and the pickup-ID flag from the intent, fills
 * four spinners from signatureObject arrays with preference defaults, then starts GetScriptsTask.
 * That task loads each script in the background, totals the amounts, finds patients still needing
 * a HIPAA signature, and on the UI thread fills the list and wires the buttons. SignListener
 * validates the form and starts signActivity; a RESULT_OK from it ends this screen with RESULT_OK.
 * The method and position fields record the current step for dispEx reports.
 */
package com.gartalin.rxpad.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.singleScriptObject;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.views.singleScriptListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class delivery extends Activity {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on CAPTURESIG.
	 */
	private static final class STARTACT {
		public static final int CAPTURESIG = 1;
		
		//Not Used
		public static final int PAYSQUARE = 2;
	}
	
	/**
	 * Extras a caller sets when starting this screen; SCRIPTKEYS must hold an array, since
	 * onCreate reads its length.
	 */
	public static final class INTENT_KEYS {
		public static final String REQPUID = "Require Pickup ID";
		public static final String SCRIPTKEYS = "Script Keys";
	}
	
	//Settings
	private String method;
	/**
	 * Label of the step in progress, written by both onCreate and the background task and passed
	 * to dispEx so a report shows where a failure happened.
	 */
	private String position;
	private boolean ReqPickupId = false;
	private long[] scriptKeys;
	
	/**
	 * Filled only in onPostExecute; until then scripts and hipaaPatients are null and Amount is
	 * zero.
	 */
	private List<singleScriptObject> scripts;
	private List<patientObject> hipaaPatients;
	private float Amount;
	
	//Background Threads
	private GetScriptsTask getScriptsTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style must be applied before super.onCreate and setContentView for the theme to take
		// effect.
		preferences.setStyle(this);
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_delivery);
		
		Log.d("FSI-Debug", "Start of delivery.onCreate");
		
		if(getActionBar() != null)
			getActionBar().setSubtitle("Prescription Delivery");
	
		//Get Settings
		Bundle i = getIntent().getExtras();
		// These keys are the same array later forwarded to the sign screen, so the signature
		// covers exactly the scripts loaded here.
		scriptKeys = i.getLongArray(INTENT_KEYS.SCRIPTKEYS);
		ReqPickupId = i.getBoolean(INTENT_KEYS.REQPUID, false);
		
		position = "relation spinner_item_view";
		Spinner spinner = (Spinner) findViewById(R.id.deliv_relat);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_view, signatureObject.RELATIONS);
		adapter.setDropDownViewResource(R.layout.spinner_item_view);
		spinner.setAdapter(adapter);
		
		position = "counseling spinner_item_view";
		spinner = (Spinner) findViewById(R.id.deliv_counsel);
		adapter = new ArrayAdapter<String>(this, R.layout.spinner_view, signatureObject.COUNSEL);
		adapter.setDropDownViewResource(R.layout.spinner_item_view);
		spinner.setAdapter(adapter);
		
		position = "id type spinner_item_view";
		spinner = (Spinner) findViewById(R.id.deliv_id_type);
		adapter = new ArrayAdapter<String>(this, R.layout.spinner_view, signatureObject.IDTYPE);
		adapter.setDropDownViewResource(R.layout.spinner_item_view);
		spinner.setAdapter(adapter);
		
		//Select Default ID Type
		int idtypeindex = Arrays.asList(signatureObject.IDTYPE).indexOf(preferences.defaultIDType);
		Log.d("FSI-Debug", "ID Type Index: " + idtypeindex + "    Def ID: " + preferences.defaultIDType);
		// A preference matching no entry falls back to the last entry: with an IDTYPE array of 6
		// items, index 5 is chosen.
		if(idtypeindex > -1)
			spinner.setSelection(idtypeindex);
		else
			spinner.setSelection(signatureObject.IDTYPE.length - 1);
		
		// Only the ID type spinner gets a listener; it moves the issuer spinner to keep the pair
		// consistent.
		spinner.setOnItemSelectedListener(IDTypeListener);
		Spinner idTypeSpinner = spinner;
		
		position = "id issuer spinner_item_view";
		spinner = (Spinner) findViewById(R.id.deliv_id_issuer);
		adapter = new ArrayAdapter<String>(this, R.layout.spinner_view, signatureObject.IDISSUER);
		adapter.setDropDownViewResource(R.layout.spinner_item_view);
		spinner.setAdapter(adapter);
		
		//Select Default ID Issuer
		int idissueindex = Arrays.asList(signatureObject.IDISSUER).indexOf(preferences.defaultIDIssuer);
		if(idissueindex > -1)
			spinner.setSelection(idissueindex);
		else
			spinner.setSelection(signatureObject.IDISSUER.length - 1);
		
		//Start Getting Scripts
		Log.d("FSI-Debug", "About to start GetScriptsTask");
		// AsyncTask.execute takes Long varargs, so the primitive keys are boxed one by one.
		Long[] tempKeys = new Long[scriptKeys.length];
		for(int i1 = 0; i1 < scriptKeys.length; i1++){
			tempKeys[i1] = scriptKeys[i1];
		}
		
		getScriptsTask = new GetScriptsTask();
		getScriptsTask.execute(tempKeys);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		diagnostics.SharedData data = new diagnostics.SharedData();
		data.activity = this;
		
		dialogs.SharedData data2 = new dialogs.SharedData();
		data2.activity = this;
	}
	
	/**
	 * cancel(true) stops the lookup when the screen is destroyed, so a screen that only leaves
	 * view still gets its list and Done button when the lookup finishes.
	 */
	public void onDestroy(){
		super.onDestroy();
		
		if(getScriptsTask != null)
			getScriptsTask.cancel(true);
	}
	

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Only a finished capture closes this screen; a cancelled one leaves the form open for
		// another try.
		if (requestCode == STARTACT.CAPTURESIG
				&& resultCode == RESULT_OK) {
			// Sig complete
			setResult(RESULT_OK);
			finishActivity(STARTACT.CAPTURESIG);
			delivery.this.finish();
		} 
	}
	
	/**
	 * Result handed from the background thread to onPostExecute; both lists start empty, so after
	 * a failure the UI still gets usable, partial data.
	 */
	private class GetScriptsTaskReturn {
		final List<singleScriptObject> ScriptsFound = new ArrayList<singleScriptObject>();
		final List<patientObject> PatientsNeedingHIPAA = new ArrayList<patientObject>();
		float Amount = 0;
	}
	
	private class GetScriptsTask extends AsyncTask<Long, String, GetScriptsTaskReturn> {

		@Override
		protected void onPreExecute() {
			diagnostics.DispDialog(delivery.this, "Please Wait.", "Getting Scripts Selected for Delivery...", true);
			Log.d("FSI-Debug", "Done with GetScriptsTask.onPreExecute");
		}

		/**
		 * Runs one GetSScripts query per key, searching by KEYID, and appends all matches. Amounts
		 * are strings parsed as floats: "10.50", "" and "4" give 14.5, the empty one skipped. A
		 * patient is added once per script, so a patient with two scripts appears twice.
		 */
		@Override
		protected GetScriptsTaskReturn doInBackground(Long... ScriptIds) {
			
			GetScriptsTaskReturn ret = new GetScriptsTaskReturn();
			
			try{
				Log.d("FSI-Debug", "start of GetScriptsTask.doInBackground");
				
				position = "open database";
				baseDatabaseObject db = baseDatabaseObject.GetDatabase(delivery.this);
				
				position = "read from db";
				for(Long i : ScriptIds){
					String[] searceCrit = new String[] {String.valueOf(i.longValue())};
					ret.ScriptsFound.addAll(db.GetSScripts(searceCrit, baseDatabaseObject.SEARCHBY.KEYID));
				}
				
				db.Close();
				
				//Final Checks
				position = "check each script";
				for(singleScriptObject s : ret.ScriptsFound){
					//Calculate Amount
					position = "amount";
					if(s.Script.Amount != null && s.Script.Amount.length() > 0){
						ret.Amount += Float.parseFloat(s.Script.Amount);
					}
					
					position = "add hipaa check";
					
					//Check if Patient Needs HIPAA Signature
					if(s.Patient.HipaaRequired && s.Patient.HSIG_ID <= 0){
						position = "add hipaa";
						ret.PatientsNeedingHIPAA.add(s.Patient);
					}
				}
				
			}catch(Exception ex){
				// After a failure the task still returns whatever was gathered before it.
				method = "GetScripts";
				dispEx(ex.toString(), ex);
			}
			
			Log.d("FSI-Debug", "end of GetScriptsTask.doInBackground");
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(GetScriptsTaskReturn ret){
			Log.d("FSI-Debug", "start of GetScriptsTask.onPostExecute");
			
			// Copied into fresh lists on the UI thread, where the click listeners later read them.
			scripts = new ArrayList<singleScriptObject>();
			scripts.addAll(ret.ScriptsFound);
			
			hipaaPatients = new ArrayList<patientObject>();
			hipaaPatients.addAll(ret.PatientsNeedingHIPAA);
			
			Amount = ret.Amount;
			
			// The list and the view button are looked up by id and skipped if absent; the Done
			// button is assumed present.
			if(findViewById(R.id.deliv_list) != null){
				try{
					//Setup ListView
					position = "list view";
					singleScriptListView sView = (singleScriptListView) findViewById(R.id.deliv_list);
					sView.DisplayList(scripts, new boolean[scripts.size()], false, false);
					Log.d("FSI-Debug", "setup listview in GetScriptsTask.onPostExecute");
				}catch(Exception ex){
					method = "PopulateList";
					dispEx(ex.toString(), ex);
				}
			}
			
			if(findViewById(R.id.deliv_viewrxs) != null){
				//Set Button Text
				Button viewRxButton = (Button) findViewById(R.id.deliv_viewrxs);
				String s = "";
				// Example: 3 scripts show "View 3 Prescriptions", while 1 or 0 give "View 1
				// Prescription" or "View 0 Prescription".
				if(scripts.size() > 1) s = "s";
				viewRxButton.setText("View " + String.valueOf(scripts.size()) + " Prescription" + s);
				Log.d("FSI-Debug", "setup viewRxButton in GetScriptsTask.onPostExecute");
				viewRxButton.setOnClickListener(ListRxListener);
			}
			
			//Done Button
			View DoneButton = findViewById(R.id.deliv_done);
			// Done gets its listener only here, so tapping it does nothing until the scripts are
			// loaded.
			DoneButton.setOnClickListener(SignListener);
			
			diagnostics.DismissDialog(delivery.this);
			Log.d("FSI-Debug", "end of GetScriptsTask.onPostExecute");
		}
	}
	
	/**
	 * Shows the loaded scripts in a dialog whose layout reuses the ids deliv_done and deliv_list;
	 * these are looked up on the dialog, after show() has installed its view.
	 */
	private final OnClickListener ListRxListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(delivery.this);
			LayoutInflater layoutInflater= getLayoutInflater();
			final View dialogView = layoutInflater.inflate(R.layout.dialog_delivery_rxlist, null);
			
			b.setView(dialogView);
			b.setTitle("Selected Prescriptions");
			b.setCancelable(true);
			
			final android.app.AlertDialog dialog = b.create();
			dialog.show();
			
			((Button) dialog.findViewById(R.id.deliv_done)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}});
			
			singleScriptListView sScriptListView = (singleScriptListView) dialog.findViewById(R.id.deliv_list);
			sScriptListView.DisplayList(scripts, new boolean[scripts.size()], false, false);
		}
	};
	
	/**
	 * A pickup name is always required; a pickup ID only when the caller set REQPUID. The spinner
	 * choices are sent as positions, except the relation, which FSHPALRelation converts first.
	 */
	private final OnClickListener SignListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String PuId = ((EditText)findViewById(R.id.deliv_pickIp)).getText().toString();
			String PuName = ((EditText)findViewById(R.id.deliv_pickName)).getText().toString();
			
			//Validate
			if(PuName.length() <= 0){
				diagnostics.DispToast(delivery.this, "You must enter a Pickup Name", false);
				return;
			}
			
			if(ReqPickupId && PuId.length() <= 0){
				diagnostics.DispToast(delivery.this, "A script being delivered requires a Pickup ID", false);
				return;
			}
			
			try{
				int IDTypeInt = ((Spinner) findViewById(R.id.deliv_id_type)).getSelectedItemPosition();
				
				int Issuer = ((Spinner) findViewById(R.id.deliv_id_issuer)).getSelectedItemPosition();
				
				int counseling = ((Spinner) findViewById(R.id.deliv_counsel)).getSelectedItemPosition();
				
				int relatint = ((Spinner) findViewById(R.id.deliv_relat)).getSelectedItemPosition();
				
				Intent intent;
									
				// Extras use literal keys that the sign screen must read under the same names.
				intent = signActivity.getSignIntent(delivery.this);
				intent.setAction("Delivery");
				intent.putExtra("Script Pickup ID", PuId);
				intent.putExtra("ID Type", IDTypeInt);
				intent.putExtra("ID Issuer", Issuer);
				intent.putExtra("Script Pickup Name", PuName);
				intent.putExtra("Script Counseling", counseling);
				intent.putExtra("Script Relation", signatureObject.FSHPALRelation(relatint));
				intent.putExtra("Script Keys", scriptKeys);
				intent.putExtra("Amount", Amount);
				startActivityForResult(intent, STARTACT.CAPTURESIG);
			
			}catch(Exception ex){
				diagnostics.DispException(delivery.this, "pickup", ex.toString(), "SignListener", ex);
			}
		}
	};
	
	/**
	 * Example: picking type 2 while the issuer sits at index 4 resets the issuer to 0; picking
	 * type 1 with issuer 0 moves it to 3.
	 */
	private final OnItemSelectedListener IDTypeListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView arg0, View arg1, int pos, long id) {
			Log.d("FSI-Debug", "start of IDTypeListener.onItemSelected");
			
			Spinner issuerSpinner = (Spinner) findViewById(R.id.deliv_id_issuer);
			
			//ID types 0, 2, 3 and 5 use one of the first three issuers
			if((pos == 0 || pos == 2 || pos == 3 || pos == 5) && issuerSpinner.getSelectedItemPosition() > 2){
				issuerSpinner.setSelection(0);
			}
			//ID types 1 and 4 use an issuer from index 3 on
			if((pos == 1 || pos == 4) && issuerSpinner.getSelectedItemPosition() < 3){
				issuerSpinner.setSelection(3);
			}
			
			Log.d("FSI-Debug", "end of IDTypeListener.onItemSelected");
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};
	
	/**
	 * Reports with whatever method and position were last stored, so they must be set before the
	 * risky step.
	 */
	private void dispEx(String ExTxt, Throwable e){
		diagnostics.DispException(this, method, ExTxt, position, e);
	}
}
