/*
 * Runs a full-screen signature capture screen with two modes chosen by the intent action: a
 * delivery signature for a set of prescriptions, or a HIPAA signature for one patient. onCreate
 * reads the intent extras into rxSigData or hipaaSigData and starts a load task, GetRxSigTask or
 * GetPatientTask, that reads the database off the UI thread. When the load finishes, the task
 * inflates the matching layout into the view stub and fills in the summary text. Tapping Done
 * snapshots the drawn points and starts SaveSignatureTask or SaveHipaaTask, which store the
 * signature, may send it to the server and remove the local copy, then set RESULT_OK and close.
 * The running task is kept in currentTask so that finish can cancel it, and the position and
 * method fields carry the last step reached into the report that dispEx shows.
 */
package com.gartalin.rxpad.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.googleAnalytics;
import com.gartalin.rxpad.objects.SimpleException;
import com.gartalin.rxpad.objects.dateObject;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.signaturePoint;
import com.gartalin.rxpad.objects.singleScriptObject;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.tcp.deliverySocket;
import com.gartalin.rxpad.views.signatureView;
import com.gartalin.rxpad.views.singleScriptListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply only setView, which must set a layout containing the ids looked up in onCreate
 * (sig_view, sig_done, sig_cancel, sig_stub, sig_text, and sig_bypass when bypass is enabled);
 * getSignIntent picks which subclass is launched.
 */
public abstract class signActivity extends Activity 
{
	/**
	 * Delivery-mode holder; it is replaced in onCreate, its Scripts list is filled by
	 * GetRxSigTask, and it is then handed to SaveSignatureTask.
	 */
	private RxSigObject						rxSigData = new RxSigObject();
	/**
	 * HIPAA-mode holder; Pat_ID is set in onCreate, Patient is set in
	 * GetPatientTask.onPostExecute, and the holder is then handed to SaveHipaaTask.
	 */
	private HipaaSigObject					hipaaSigData = new HipaaSigObject();
	private signatureView						sigView;
	/**
	 * Intent action, expected to be one of the ACTION values; it decides which mode onCreate sets
	 * up and which save task the Done button starts.
	 */
	private String								action;
	
	/**
	 * Callers must set one of these as the action of the intent from getSignIntent, since onCreate
	 * switches on it and any other action closes the screen.
	 */
	static final class ACTION
	{
		static final String DELIVERY = "Delivery";
		static final String HIPAA = "HIPAA";
	}
	
	/**
	 * Extra keys the caller fills before starting the activity; onCreate reads them according to
	 * the action.
	 */
	public static final class INTENT_KEYS
	{
		// Script Signature
		static final String SCR_KEYS 			= "Script Keys";
		static final String SCR_PICKNAME		= "Script Pickup Name";
		static final String SCR_PICKID			= "Script Pickup ID";
		/**
		 * Index into signatureObject.IDTYPE; when the extra is missing, onCreate uses the last
		 * index of that table.
		 */
		static final String SCR_ID_TYPE			= "ID Type";
		static final String SCR_ID_ISSUER		= "ID Issuer";
		static final String SCR_RELTOPAT		= "Script Relation";
		/**
		 * Index into signatureObject.COUNSEL; when the extra is missing, onCreate uses 0.
		 */
		static final String SCR_COUNSEL			= "Script Counseling";
		static final String SCR_AMOUNT			= "Amount";
		// HIPAA Signature
		static final String HIPAA_PAT			= "Patient Key";
	}
	
	/**
	 * Determine which signActivity to use, based on user-preference of signature orientation.
	 * @return appropriate signActivity subclass as an intent
	 */
	public static Intent getSignIntent(Context ctx)
	{
		// Portrait is the fallback for any orientation value not matched by the checks below.
		Intent sigIntent = new Intent(ctx, signPortrait.class);
			
		if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.REV_PORTRAIT)
			sigIntent = new Intent(ctx, signRevPortrait.class);

		else if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.LANDSCAPE)
			sigIntent = new Intent(ctx, signLandscape.class);

		else if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.REV_LANDSCAPE)
			sigIntent = new Intent(ctx, signRevLandscape.class);
		
		return sigIntent;
	}
	
	/**
	 * Called from onCreate after the window feature and flags are set and before any findViewById,
	 * so the subclass must set the content view here.
	 */
	public abstract void setView();
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme is applied before super.onCreate so that it takes effect for the window being
		// created.
		preferences.setStyle(this);

		super.onCreate(savedInstanceState);

		try
		{
			// The title feature must be requested before setView sets the content view, because
			// Android rejects requestWindowFeature once content has been added.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// On Jelly Bean and later the status bar is also hidden through the UI flags; older
			// versions only dim the system bars.
			int visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LOW_PROFILE;
			// On KitKat and later, immersive sticky mode replaces the flags above and hides the
			// navigation bar until the user swipes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			getWindow().getDecorView().setSystemUiVisibility(visibility);
			
			setView();
			
			// Hands this activity to diagnostics.SharedData; onResume repeats this and also sets
			// it for dialogs.SharedData.
			new diagnostics.SharedData().activity = signActivity.this;

			// Each position string names the step in progress, so that dispEx can report where
			// onCreate failed.
			position = "Keep Screen On";
			// Keep the screen on
			sigView = ((signatureView) findViewById(R.id.sig_view));
			sigView.setKeepScreenOn(preferences.getScreenOn());

			position = "Button";
			// Handles when the user taps the Done button.
			findViewById(R.id.sig_done).setOnClickListener(DoneBtnListener);

			findViewById(R.id.sig_cancel).setOnClickListener(CancelBtnListener);

			position = "bundle";
			Bundle extras = getIntent().getExtras();
			if (extras == null)
				finish();

			position = "Intent";
			// Store the intent passed into this activity.
			action = getIntent().getAction();
			if (action == null)
				finish();

			position = "Action";
			
			// Each mode starts one background load and records it in currentTask so finish can
			// cancel it; an unknown action closes the screen.
			switch (action)
			{
				case ACTION.DELIVERY:
					rxSigData = new RxSigObject();

					// Set up the signature object
					rxSigData.ScriptKeys = extras.getLongArray(INTENT_KEYS.SCR_KEYS);
					rxSigData.Signature.PickupId = extras.getString(INTENT_KEYS.SCR_PICKID);
					// A missing ID type or issuer defaults to the last entry of the matching
					// table; for example, a five-entry IDTYPE gives index 4.
					rxSigData.Signature.IDType = extras.getInt(INTENT_KEYS.SCR_ID_TYPE, signatureObject.IDTYPE.length - 1);
					rxSigData.Signature.IDIssuer = extras.getInt(INTENT_KEYS.SCR_ID_ISSUER, signatureObject.IDISSUER.length - 1);
					rxSigData.Signature.PickupName = extras.getString(INTENT_KEYS.SCR_PICKNAME);
					rxSigData.Signature.Counseling = extras.getInt(INTENT_KEYS.SCR_COUNSEL, 0);
					rxSigData.Signature.RelationToPat = extras.getString(INTENT_KEYS.SCR_RELTOPAT);

					// Get the actual scripts
					Long scriptKeys[] = new Long[rxSigData.ScriptKeys.length];
					for (int i = 0; i < rxSigData.ScriptKeys.length; i++)
						scriptKeys[i] = rxSigData.ScriptKeys[i];

					GetRxSigTask sigTask = new GetRxSigTask();
					sigTask.execute(scriptKeys);
					currentTask = sigTask;

					break;
				case ACTION.HIPAA:
					// Set up for a bypass of the HIPAA signature if the option is turned on.
					if (preferences.getHipaaBypass())
					{
						Button bypass = (Button) findViewById(R.id.sig_bypass);
						bypass.setVisibility(View.VISIBLE);
						bypass.setOnClickListener(BypassListener);
					}
					
					// getLong returns 0 when the key is missing, and that value is passed to
					// GetPatient unchanged.
					hipaaSigData.HIPAA.Pat_ID = extras.getLong(INTENT_KEYS.HIPAA_PAT);

					// Get the patient from the passed in identifier
					GetPatientTask patientTask = new GetPatientTask();
					patientTask.execute(hipaaSigData.HIPAA.Pat_ID);
					currentTask = patientTask;

					break;
				default:
					finish();
					break;
			}
			
			// Raises the summary text and the Done button above their sibling views.
			position = "bring to front";
			// Make sure these are on the top layer
			findViewById(R.id.sig_text).bringToFront();
			findViewById(R.id.sig_done).bringToFront();
			position = "set Result";
			// The default result is cancelled; only a successful save or a confirmed bypass
			// switches it to RESULT_OK.
			this.setResult(RESULT_CANCELED);
			position = "Sig Start";
		}
		catch(Exception ex)
		{
			// method is set only here and in the save tasks, so dispEx reports "signActivity."
			// plus the last value set.
			method = "onCreate";
			dispEx(ex.toString(), ex);
		}
	}

	public void onStart() 
	{
		super.onStart();
	}

	public void onResume()
	{
		super.onResume();
		// Registers this activity again each time it returns to the foreground.
		new diagnostics.SharedData().activity = this;
		new dialogs.SharedData().activity = this;
	}

	protected void onPause()
	{
		super.onPause();
		// Leaving the foreground ends the screen; finish cancels any task still running, so the
		// caller gets RESULT_CANCELED unless a save or a bypass has already set RESULT_OK.
		finish();	
	}

	public void onStop()
	{
		super.onStop();
		finish();	
	}

	// Private Data Objects for the Signature and HIPAA signature
	private class RxSigObject
	{
		/**
		 * Primary keys of the prescriptions being signed for; AddSignature stores them together
		 * with the signature.
		 */
		long[]							ScriptKeys;
		signatureObject				Signature = new signatureObject();
		/**
		 * Filled by GetRxSigTask.onPostExecute; the Script of each entry is what SaveSignatureTask
		 * sends to the server.
		 */
		List<singleScriptObject>	Scripts	= new ArrayList<>();
	}

	private class HipaaSigObject
	{
		/**
		 * Null until GetPatientTask finishes; SaveHipaaTask reads its ID.
		 */
		patientObject	Patient;
		hipaaObject	HIPAA = new hipaaObject();
	}

	// async tasks currently running in this activity
	private AsyncTask	currentTask;

	// Tasks to retrieve data
	private class GetRxSigTask extends AsyncTask<Long, String, List<singleScriptObject>> 
	{
		/**
		 * Running total of the Amount strings of the loaded scripts; it is summed in the
		 * background and shown as a dollar amount once loading is done.
		 */
		private float							amount = 0;

		protected void onPreExecute()
		{
			diagnostics.DispDialog(signActivity.this, "Prescription Signature", "Getting Prescription Information", false);
			Log.d("FSI-Debug", "PreExecute of GetRxSigTask");
		}

		/**
		 * Fetches the scripts one key at a time, reporting "n of m" progress; on a failure it
		 * reports through dispEx and returns the scripts read before the failure.
		 */
		protected List<singleScriptObject> doInBackground(Long... args)
		{
			List<singleScriptObject> list = new ArrayList<>();
			
			try
			{
				position = "open database";
				
				// Open The Database
				baseDatabaseObject db = baseDatabaseObject.GetDatabase(signActivity.this);
				
				position = "read from db";
	
				// Get scripts and get the total amount paid for them.
				
				for (int i = 0; i < args.length; i++)
				{
					publishProgress(String.format(Locale.US, "Getting Script # %d of %d", i + 1, args.length));

					// Each key is looked up on its own, so a key with no match adds nothing and a
					// key matching several rows adds all of them.
					List<singleScriptObject> tempList = db.GetSScripts(new String[] {String.valueOf(args[i])}, baseDatabaseObject.SEARCHBY.KEYID);
					list.addAll(tempList);
				}

				for (singleScriptObject s : list)
				{
					position = "amount";
					// Amount is a string, so an unparsable value throws and the total covers only
					// the scripts summed before it; for example, "10.50" and "4.25" give 14.75,
					// which is shown as "$ 14.75".
					amount += Float.parseFloat(s.Script.Amount);
				}
				
				db.Close();
			}
			catch (Exception ex)
			{
				dispEx(ex.toString(), ex);
			}

			publishProgress("Done retrieving scripts, populating screen");
			
			return list;
		}
		@Override
		protected void onProgressUpdate(String... progress)
		{
			// Joins all progress strings with newlines into one dialog message; the
			// publishProgress calls here pass a single string each, so the message is just that
			// string.
			StringBuilder sb = new StringBuilder();
			for (String s : progress)
			{
				if (sb.length() > 0)
					sb.append("\n");
				
				sb.append(s);
			}
			
			diagnostics.DispDialog(signActivity.this, "Prescription Signature", sb.toString(), false);
		}
		
		/**
		 * Runs on the UI thread: copies the loaded scripts, inflates the delivery layout into the
		 * stub, and fills in the summary. Any failure is only printed, and the progress dialog is
		 * dismissed in every case.
		 */
		protected void onPostExecute(List<singleScriptObject> result)
		{
			try
			{
				Log.d("fsi-debug", "RxSigTask - PostExecute - Start of");
				rxSigData.Scripts.clear();
				rxSigData.Scripts.addAll(result);

				StringBuilder rxsigText = new StringBuilder();

				ViewStub stub = (ViewStub) findViewById(R.id.sig_stub);
				stub.setLayoutResource(R.layout.delivery_sign_script);
				stub.inflate();
				setTitle("Delivery Signature");

				// Build the text with the signature info and display it
				rxsigText.append("Pickup Name: ");
				rxsigText.append(rxSigData.Signature.PickupName);

				// If there is a pickup ID, disp the rest of the signature info
				if (rxSigData.Signature.PickupId != null && rxSigData.Signature.PickupId.length() > 0)
				{
					rxsigText.append("\nPickup ID: ");
					rxsigText.append(rxSigData.Signature.PickupId);
					rxsigText.append("\nID Type: ");
					rxsigText.append(signatureObject.IDTYPE[rxSigData.Signature.IDType]);
					rxsigText.append("\nID Issuer: ");
					rxsigText.append(signatureObject.IDISSUER[rxSigData.Signature.IDIssuer]);
				}
				
				rxsigText.append("\nRelation: ");
				rxsigText.append(signatureObject.FriendlyRelation(rxSigData.Signature.RelationToPat));
				rxsigText.append("\nCounseling was ");
				// Counseling is used as an index into signatureObject.COUNSEL, and it is 0 when
				// the extra was missing.
				rxsigText.append(signatureObject.COUNSEL[rxSigData.Signature.Counseling]);

				((TextView) findViewById(R.id.sig_text)).setText(rxsigText);
				((TextView) findViewById(R.id.sig_scriptamount)).setText(String.format(Locale.US, "$ %1.2f", amount));
				((TextView) findViewById(R.id.sig_scriptcount)).append(String.valueOf(rxSigData.Scripts.size()));

				position = "list view";
				// Set up the list view
				singleScriptListView view = (singleScriptListView) findViewById(R.id.sig_scriptlist);
				// A new all-false array gives each script one unchecked flag; the handlers removed
				// below leave the list display-only.
				view.DisplayList(rxSigData.Scripts, new boolean[rxSigData.Scripts.size()], false, false);

				view.setClickable(false);
				view.setOnItemClickListener(null);
				view.setOnItemLongClickListener(null);
				
				Log.d("fsi-debug", "RxSigTask - PostExecute - End of");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				diagnostics.DismissDialog(signActivity.this);
			}
		}
	}

	private class GetPatientTask extends AsyncTask<Long, String, patientObject>
	{
		/**
		 * HIPAA notice text read from assets in the background and shown in onPostExecute.
		 */
		StringBuilder		hipaaText;

		protected void onPreExecute()
		{
			diagnostics.DispDialog(signActivity.this, "HIPAA Signature", "Getting Patient Information", false);
			Log.d("FSI-Debug", "PreExecute of GetPatientTask");
		}
		
		/**
		 * Reads the hipaa asset line by line, then loads the patient by args[0]; a failed asset
		 * read leaves the notice empty, and a failed database step returns null.
		 */
		protected patientObject doInBackground(Long... args)
		{
        	// This local position shadows the activity field, so these steps only reach the log;
        	// the open database step sets the activity field directly, and dispEx reports whatever that
        	// field holds.
        	String start = "GetPatientTask - Background";
        	String position = start + " - Start Of";
        	
        	Log.d("FSI-Debug", position);

			patientObject patient = null;
			
			try
			{

				position = start + " - Reading hipaa file";
				Log.d("FSI-Debug", position);
	        	publishProgress("Reading HIPAA Text");
				BufferedReader reader = null;
				
				try
				{
					// Each line read from the asset gets its newline back, so the line breaks
					// survive in the TextView.
					reader = new BufferedReader(new InputStreamReader(getAssets().open("hipaa")));
	
					hipaaText = new StringBuilder();
					
					String line;
					
					while ((line = reader.readLine()) != null)
						hipaaText.append(line).append('\n');

					position = start + " - Read hipaa file";
					Log.d("FSI-Debug", position);
				}
				catch (IOException ex)
				{
					// An unreadable asset yields an empty notice instead of stopping the patient
					// lookup.
					hipaaText = new StringBuilder();
					ex.printStackTrace();
				}
				finally
				{
					if (reader != null) 
						try 
						{ 
							reader.close(); 
						} 
						catch (IOException e) {}
				} 
	
				signActivity.this.position = "open database";
				// Open The Database
				baseDatabaseObject db = baseDatabaseObject.GetDatabase(signActivity.this);

				// Get the patient in the database
				position = start + " - Getting HIPAA Patient";
				Log.d("FSI-Debug", position);
				publishProgress("Retrieving information about patient");
				// args[0] is the Pat_ID taken from the intent; only the first argument is used.
				patient = db.GetPatient(args[0]);

				db.Close();

			}
			catch (Exception ex)
			{
				dispEx(ex.toString(), ex);
			}
			
			publishProgress("Done retrieving patient information, populating screen");

			position = start + " - End Of";
			Log.d("FSI-Debug", position);

			return patient;
		}

		@Override
		protected void onProgressUpdate(String... progress)
		{
			StringBuilder sb = new StringBuilder();
			for (String s : progress)
			{
				if (sb.length() > 0)
					sb.append("\n");
				
				sb.append(s);
			}
			
			diagnostics.DispDialog(signActivity.this, "HIPAA Signature", sb.toString(), false);
		}

		/**
		 * Inflates the HIPAA layout and shows the notice together with the patient's name, address
		 * and phone. The patient is stored for SaveHipaaTask only if every earlier step succeeds,
		 * and the dialog is dismissed in every case.
		 */
		protected void onPostExecute(patientObject result)
		{
			String position = "GetPatientTask - PostExecute";
			
			try
			{
				Log.d("FSI-Debug", position + " - Start Of");
				
				StringBuilder rxsigText = new StringBuilder();
	
				ViewStub stub = (ViewStub) findViewById(R.id.sig_stub);
				stub.setLayoutResource(R.layout.delivery_sign_hipaa);
				stub.inflate();
				setTitle("HIPAA Signature");
				
				rxsigText.append(result.Name).append("\n").append(result.NiceAddress()).append("\n").append(result.NicePhone());
				
				((TextView) findViewById(R.id.sig_hipaa_text)).setText(hipaaText);
				((TextView) findViewById(R.id.sig_text)).setText(rxsigText);

				hipaaSigData.Patient = result;
			  
				Log.d("FSI-Debug", position + " - End Of");
	        
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				diagnostics.DismissDialog(signActivity.this);
			}
		}

	}

	// Create the signature and save it to the DB
	private class SaveSignatureTask extends AsyncTask<RxSigObject, String, Boolean>
	{
		/**
		 * Snapshot of the drawn points, taken on the UI thread in onPreExecute so that the
		 * background work does not read the view's live list.
		 */
		private final List<signaturePoint> points = new ArrayList<>();
		
		protected void onPreExecute()
		{
			diagnostics.DispDialog(signActivity.this, "Please Wait...", "Saving Signature Information", false);
			Log.d("FSI-Debug", "PreExecute of SaveSignatureTask");

			// Same five-point minimum as the Done listener; once the task is cancelled, AsyncTask
			// does not call onPostExecute.
			if (sigView.points.size() < 5)
			{
				diagnostics.DispToast(signActivity.this, "A Signature is Required", false);
				cancel(true);
			}
			else
			{
				points.clear();
				points.addAll(sigView.points);
			}
		}
		
		protected Boolean doInBackground(RxSigObject... args)
		{
			// Only the first argument is used.
			RxSigObject sig = args[0];
			
			// Open The Database
			baseDatabaseObject db = baseDatabaseObject.GetDatabase(signActivity.this);
			googleAnalytics ga = new googleAnalytics(signActivity.this);

			try
			{
				publishProgress("Saving Prescription Signature to device");
				dateObject now = new dateObject();
	
				// The points, date and time are set and the signature row is added inside one
				// transaction, which is ended with the success flag ID > 0.
				db.BeginTransaction();
				position = "script sig";

				// Set up the signature object
				// Set up the points to be stored
				if (sig.Signature.Points == null)
					sig.Signature.Points = new ArrayList<>();
				
				sig.Signature.Points.clear();
				sig.Signature.Points.addAll(points);
				position = "script date";
				sig.Signature.Date = now.FSHPALDate();
				sig.Signature.Time = now.FSHPALTime();

				position = "sig db";
				
				// Add it to the database
				sig.Signature.ID = db.AddSignature(sig.Signature, sig.ScriptKeys);
				
				db.EndTransaction(sig.Signature.ID > 0);
				
				// A non-positive ID means the local save failed, so the method returns false and
				// onPostExecute keeps the screen open.
				if (sig.Signature.ID <= 0)
					return false;
	
				// Without send-immediately or a license, the signature stays on the device for
				// later upload and the save counts as done.
				if (!preferences.getSendImmediately() || !preferences.license)
					return true;
	
				publishProgress("Sending Signature to Server");

				try
				{
					// Send to the server
					deliverySocket socket = new deliverySocket(signActivity.this, false);
		
					position = "Connect";
					// Connect to the server; the signature stays saved on the device if this fails
					if (!socket.Connect())
						return true;
		
					position = "Send Delivery Signature";
					
					List<scriptObject> scriptList = new ArrayList<>();

					// The server call takes the scriptObject held inside each loaded
					// singleScriptObject.
					for (singleScriptObject script: sig.Scripts)
						scriptList.add(script.Script);

					// Send the Signature
					boolean worked = socket.SendSignature(sig.Signature, scriptList);
		
					position = "send End Packet";
					// Send the end packet
					socket.SendEnd();

					position = "Disconnect";
					socket.Disconnect();
		
					position = "Remove Sigs from DB";
					// The local row is removed, in its own transaction, only after the server has
					// accepted it, and the analytics event is recorded only if that removal
					// succeeded.
					if (worked)
					{
						publishProgress("Sent signature to server, removing from device");
			
						// Remove the sent signature from the database
						db.BeginTransaction();

						boolean removed = db.RemoveSignature(sig.Signature);
						
						if (removed)
							ga.RecordEvent("Immediate Send", "Send Data", "Prescription", 1L);
						
						db.EndTransaction(removed);
					}
					else
						publishProgress("Signature Not Sent");
				}
				catch (SimpleException ex)
				{
					Log.i("signActivity", "Problem when sending signature immediately", ex);
					publishProgress("Problem when sending signature immediately: " + ex.getLocalizedMessage());
				}
				catch (Exception ex)
				{
					Log.e("signActivity", "Error when sending signature immediately", ex);
					publishProgress("Error when sending signature immediately: " + ex.getLocalizedMessage());
				}
			}
			catch (Exception ex)
			{
				method = "StoreSig";
				dispEx(ex.toString(), ex);
				return false;
			}
			finally
			{
				try
				{
					db.Close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(String... progress)
		{
			StringBuilder sb = new StringBuilder();
			for (String s : progress)
			{
				if (sb.length() > 0)
					sb.append("\n");
				
				sb.append(s);
			}
			
			diagnostics.DispDialog(signActivity.this, "Prescription Signature", sb.toString(), false);
		}

		protected void onPostExecute(Boolean result)
		{
			diagnostics.DismissDialog(signActivity.this);

			// On false the dialog is gone and the screen stays open, so the user can tap Done
			// again.
			if (result)
			{
				setResult(RESULT_OK);
				
				Done();
			}
		}

	}

	private class SaveHipaaTask extends AsyncTask<HipaaSigObject, String, Boolean> 
	{
		/**
		 * Snapshot of the drawn points, taken in onPreExecute as in SaveSignatureTask.
		 */
		private final List<signaturePoint> points = new ArrayList<>();
		
		protected void onPreExecute()
		{
			diagnostics.DispDialog(signActivity.this, "Please Wait...", "Saving HIPAA Information", false);
			Log.d("FSI-Debug", "PreExecute of SaveHipaaTask");

			if (sigView.points.size() < 5)
			{
				diagnostics.DispToast(signActivity.this, "A Signature is Required", false);
				cancel(true);
			}
			else
			{
				points.clear();
				points.addAll(sigView.points);
			}
		}

		protected Boolean doInBackground(HipaaSigObject... args) 
		{
			HipaaSigObject sig = args[0];

			// Open The Database
			baseDatabaseObject db = baseDatabaseObject.GetDatabase(signActivity.this);
			googleAnalytics ga = new googleAnalytics(signActivity.this);

			try
			{
				publishProgress("Saving HIPAA Signature to device");
				dateObject now = new dateObject();
	
				db.BeginTransaction();
				// Unlike the delivery task, this assigns the snapshot list itself rather than
				// copying it into an existing list.
				sig.HIPAA.Points = points;
				sig.HIPAA.Date = now.FSHPALDate();
				sig.HIPAA.Time = now.FSHPALTime();
				// The patient ID comes from the loaded patient, not from the intent, so
				// GetPatientTask must have set Patient; if it has not, this throws into the catch
				// and the method returns false.
				sig.HIPAA.Pat_ID = sig.Patient.ID;
				
				// Add it to the database
				sig.HIPAA.ID = db.AddHSignature(sig.HIPAA);
				
				db.EndTransaction(sig.HIPAA.ID > 0);
				
				if (sig.HIPAA.ID <= 0)
					return false;
	
				if (!preferences.getSendImmediately() || !preferences.license)
					return true;
	
				publishProgress("Sending Signature to Server");
	
				try
				{
					// Send to the server
					deliverySocket socket = new deliverySocket(signActivity.this, false);
		
					position = "Connect";
					// Connect to the server
					if (!socket.Connect())
						return true;
		
					position = "Send HIPAA Signature";
					// Send the HIPAA Signature
					boolean worked = socket.SendHIPAASig(sig.HIPAA, sig.Patient);
		
					position = "send End Packet";
					// Send the end packet
					socket.SendEnd();

					position = "Disconnect";
					socket.Disconnect();
		
					position = "Remove Sigs from DB";
					if (worked)
					{
						publishProgress("Sent HIPAA signature to server, removing from device");
			
						// Remove the HIPAA signature from the database
						db.BeginTransaction();
						
						boolean removed = db.RemoveHSignature(sig.HIPAA);
						
						if (removed)
						{
							// In the same transaction, after the local HIPAA row is removed, the
							// patient is read again and saved with HipaaRequired false and HSIG_ID
							// 0.
							patientObject pat = db.GetPatient(sig.Patient.ID);
							if (pat != null && pat.ID > 0)
							{
								// Patient no longer needs a HIPAA signature
								pat.HipaaRequired = false;
								pat.HSIG_ID = 0;
								db.AddPatient(pat);
							}
							ga.RecordEvent("Immediate Send", "Send Data", "Patient", 1L);
						}
						
						db.EndTransaction(removed);
					}
					else
					{
						publishProgress("Unable to send HIPAA signature to server, will save to be sent later");
					}

				}
				catch (SimpleException ex)
				{
					Log.i("signActivity", "Problem when sending signature immediately", ex);
					publishProgress("Problem when sending signature immediately: " + ex.getLocalizedMessage());
				}
				catch (Exception ex)
				{
					Log.e("signActivity", "Error when sending signature immediately", ex);
					publishProgress("Error when sending signature immediately: " + ex.getLocalizedMessage());
				}
			}
			catch (Exception ex)
			{
				method = "StoreSig";
				dispEx(ex.toString(), ex);
				return false;
			}
			finally
			{
				try
				{
					db.Close();
				}
				catch (Exception ex) {}
			}
			
			return true;
		}

		@Override
		protected void onProgressUpdate(String... progress)
		{
			StringBuilder sb = new StringBuilder();
			for (String s : progress)
			{
				if (sb.length() > 0)
					sb.append("\n");
				
				sb.append(s);
			}
			
			diagnostics.DispDialog(signActivity.this, "HIPAA Signature", sb.toString(), false);
		}

		protected void onPostExecute(Boolean result) 
		{
			diagnostics.DismissDialog(signActivity.this);

			if (result)
			{
				setResult(RESULT_OK);
	
				Done();
			}
		}
	};

	/**
	 * Cancels the load or save task if it has not finished and restores the normal window before
	 * closing; errors here are reported against the parent activity.
	 */
	public void finish()
	{
		try
		{
			if (currentTask != null)
			{
				if (currentTask.getStatus() != Status.FINISHED)
					currentTask.cancel(true);
			}
			
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

			super.finish();
		}
		catch (Exception ex)
		{
			diagnostics.DispException(this.getParent(), "finish", ex.toString(), "", ex);	
		}
	}
	
	/**
	 * Label of the last step reached; onCreate and the tasks write it from both threads, and
	 * dispEx reads it.
	 */
	private String position;
	/**
	 * Method name that dispEx uses as its prefix; it stays null until onCreate's catch or a save
	 * task sets it.
	 */
	private String method;

	/**
	 * Reports err under "signActivity." plus method, with the current position as the detail.
	 */
	private void dispEx(String err, Throwable t)
	{
		diagnostics.DispException(this, "signActivity." + method, err, position, t);
	}
	
	// Click listeners for bypassing the HIPAA signature
	public final OnClickListener BypassListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			BypassHIPAA();
		}
	};
	
	private void BypassHIPAA()
	{
		AlertDialog.Builder ask = new AlertDialog.Builder(this);

		ask.setTitle("Bypass HIPAA Signature?");

		ask.setMessage("Are you sure you want to do this?\n\nIf no HIPAA Signature is on file for a patient, its illegal to deliver the script.");

		ask.setPositiveButton("Yes I do", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				new googleAnalytics(signActivity.this).RecordEvent("Command", "Bypass HIPAA", null, null);
				
				dialog.dismiss();
				
				// A bypass returns RESULT_OK, the same result code a saved signature gives.
				setResult(RESULT_OK);
				
				Done();
			}
		});

		ask.setNegativeButton("Nevermind", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});

		ask.create().show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Falls back to the intent's action if action has not been stored yet.
		if (action == null)
			action = getIntent().getAction();
		
		// The non-short-circuit & evaluates both sides; the menu entry is added only in HIPAA mode
		// with bypass enabled.
		if (preferences.getHipaaBypass() & action.equals(ACTION.HIPAA))
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.sigmenu, menu);
	
			menu.findItem(R.id.sigm_bypass).setOnMenuItemClickListener(new OnMenuItemClickListener()
			{
				
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					BypassHIPAA();
					
					// Returning false lets the normal menu handling continue after the bypass
					// dialog is shown.
					return false;
				}
			});
		}

		return true;
	}
	
	// Listeners for the onscreen buttons
	private final OnClickListener DoneBtnListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// Fewer than five points counts as no signature; the save tasks check this again in
			// onPreExecute.
			if (sigView.points.size() < 5)
				diagnostics.DispToast(signActivity.this, "A Signature is Required", false);
			else
			{
				// Delivery mode saves rxSigData and HIPAA mode saves hipaaSigData; either save
				// replaces currentTask.
				if (action.equals(ACTION.DELIVERY))
				{
					SaveSignatureTask task = new SaveSignatureTask();
					task.execute(rxSigData);
					currentTask = task;
				}
				else if (action.equals(ACTION.HIPAA))
				{
					SaveHipaaTask task = new SaveHipaaTask();
					task.execute(hipaaSigData);
					currentTask = task;
				}
			}
		}
	};

	public final OnClickListener CancelBtnListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			setResult(RESULT_CANCELED);

			finish();
		}
	};

	// Dismisses the progress dialog and closes the activity on the UI thread
	private void Done()
	{
		// The save tasks and the bypass dialog call this; the Runnable is wrapped in a Thread
		// object, but runOnUiThread only calls its run method, so no new thread is started.
		runOnUiThread(new Thread(new Runnable()
		{
			public void run()
			{
				diagnostics.DismissDialog(signActivity.this);
				finish();
			}
		}));
	}
}
