/*
 * Shows a stored signature read-only: either a prescription delivery signature or a HIPAA
 * signature, chosen by the type extra. getSignIntent picks one of four subclasses from the
 * orientation preference, and each subclass's setView supplies the layout that onCreate loads.
 * onCreate then starts one background task that reads the signature and its related records from
 * the database. That task's onPostExecute inflates the matching stub layout, draws the points and
 * fills the text views. Leaving the screen finishes it, and finish cancels any task still running.
 */
package com.gartalin.rxpad.maint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.dateObject;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.singleScriptObject;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.views.signatureView;
import com.gartalin.rxpad.views.singleScriptListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class viewSigActivity extends Activity {
    /**
     * position names the current display step and is passed by dispEx as the diagnostic location;
     * Amount holds the formatted script total.
     */
    private String position, method, Amount;
    private signatureView sigView;
    private GetRxSigTask rxSigTask;
    private GetHIPAASigTask hipaaSigTask;
    /**
     * Read from the launching intent; only TYPE.SCRIPT picks the prescription path, and every
     * other value picks the HIPAA one.
     */
    private int sigType;

    /**
     * Values for the INTENT_KEYS.TYPE extra.
     */
    public static final class TYPE {
	 public static final int HIPAA = 1;
	 public static final int SCRIPT = 0;
    }

    /**
     * Portrait is the default; a reverse-portrait, landscape or reverse-landscape preference swaps
     * in that subclass instead. Callers still add the INTENT_KEYS extras before starting it.
     */
    public static Intent getSignIntent(Context context) {
	Intent intent = new Intent(context, viewSigPortrait.class);
	if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.REV_PORTRAIT){
	    intent = new Intent(context, viewSigRevPortrait.class);
	} else if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.LANDSCAPE){
	    intent = new Intent(context, viewSigLandscape.class);
	} else if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.REV_LANDSCAPE){
	    intent = new Intent(context, viewSigRevLandscape.class);
	}
	return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	// The theme is set before super.onCreate so it applies to the window and views created next.
	preferences.setStyle(this);
	super.onCreate(savedInstanceState);
	try {
	    // Must come before setView, since window features can't be requested once content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setView();
	    new diagnostics.SharedData();
	    diagnostics.SharedData.activity = this;
	    // The button bar is hidden and the signature view is put in view-only mode, because this
	    // screen only displays.
	    findViewById(R.id.sig_button_bar).setVisibility(View.GONE);
	    sigView = (signatureView)findViewById(R.id.sig_view);
	    sigView.ViewOnlyMode = true;
	    // A missing extras bundle throws here and lands in the catch below, so no task starts.
	    // getLong returns 0 when the ID is absent.
	    Bundle bundle = getIntent().getExtras();
	    sigType = bundle.getInt(INTENT_KEYS.TYPE, TYPE.SCRIPT);
	    Long Id = bundle.getLong(INTENT_KEYS.ID);
	    // Only one task is created per instance; finish cancels whichever one exists.
	    if (sigType == TYPE.SCRIPT){
		rxSigTask = new GetRxSigTask();
		rxSigTask.execute(Id);
	    } else {
		hipaaSigTask = new GetHIPAASigTask();
		hipaaSigTask.execute(Id);
	    }

	} catch (Exception e) {
	     diagnostics.DispException(this, "", e.toString(), "", e);
	}	
    }

    @Override
    public void onResume() {
	super.onResume();
	// Re-points the static activity fields of diagnostics and dialogs at this screen each time it
	// comes to the front.
	new diagnostics.SharedData();
	diagnostics.SharedData.activity = this;
	new dialogs.SharedData();
	dialogs.SharedData.activity = this;
    }
    
    @Override
    protected void onPause(){
	super.onPause();
	// Any pause, such as rotation or switching apps, closes the viewer rather than keeping it
	// around.
	finish();
    }
    
    @Override
    public void finish(){
	try {
	    // A cancelled AsyncTask skips onPostExecute, so no views are filled after the activity is
	    // gone.
	    if (rxSigTask != null && rxSigTask.getStatus() != GetRxSigTask.Status.FINISHED){
		rxSigTask.cancel(true);
	    }
	    if (hipaaSigTask != null && hipaaSigTask.getStatus() != GetHIPAASigTask.Status.FINISHED){
		hipaaSigTask.cancel(true);
	    }
	    super.finish();
	} catch (Exception e){
	    diagnostics.DispException(this.getParent(), "finish", e.toString(), "", e);
	}	
    }
    
    private void dispEx(String Message, Throwable e) {
	diagnostics.DispException(this, "viewSignature." + method, Message, position, e);
    }

    abstract void setView();

    /**
     * Loads the HIPAA signature and then its patient. The signature is kept in a field because
     * doInBackground can return only the patient.
     */
    private class GetHIPAASigTask extends AsyncTask<Long, String, patientObject> {
	hipaaObject Signature = null;

	@Override
	protected void onPreExecute() {
	    diagnostics.DispDialog(viewSigActivity.this, "Please Wait", "Getting HIPAA Signature and Patient", false);
	}

	@Override
	protected patientObject doInBackground(Long... ids) {
	    baseDatabaseObject database = null;
	    try {
		database = baseDatabaseObject.GetDatabase(viewSigActivity.this);
		Signature = database.GetHSignature(ids[0]);
		// Any failure returns null, which onPostExecute shows as a problem dialog.
		return database.GetPatient(Signature.Pat_ID);
	    } catch (Exception e) {
		return null;
	    } finally {
		if (database != null) {
		    try {
			// Runs on success and on failure; an error while closing is ignored so it can't
			// replace the result.
			database.Close();
		    } catch (Exception e) {
			// don't even record
		    }
		}
	    }
	}

	 @Override
	protected void onPostExecute(patientObject Patient) {
	    if (Patient != null) {
		position = "View Stub";
		// A ViewStub inflates only once, which is enough because each instance shows a single
		// signature.
		ViewStub stub = (ViewStub) findViewById(R.id.sig_stub);
		stub.setLayoutResource(R.layout.delivery_sign_hipaa);
		stub.inflate();

		position = "Title";
		viewSigActivity.this.setTitle("View HIPAA Signature");

		position = "Signature";
		sigView.AddPoints(Signature.Points);

		position = "Text";
		// Date and time go through NiceDate and NiceTime, so they must be in the MMDD-plus-year
		// and HHMM forms those parse.
		String Text = dateObject.NiceDate(Signature.Date) + " " + dateObject.NiceTime(Signature.Time) + "\n";
		Text += Patient.Name + "\n";
		Text += Patient.NiceAddress() + "\n";
		Text += Patient.NicePhone();
		TextView textView = (TextView) findViewById(R.id.sig_text);
		textView.setText(Text);
		diagnostics.DismissDialog(viewSigActivity.this);
	    } else {
		diagnostics.DismissDialog(viewSigActivity.this);
		diagnostics.DispDialog(viewSigActivity.this, "Problem", "There was a problem retrieving the signature", true);
	    }
	}
    }

    /**
     * Loads the delivery signature, the scripts tied to its ID and a full record for each script,
     * and sums their amounts into amount.
     */
    private class GetRxSigTask extends AsyncTask<Long, String, List<singleScriptObject>>{
	signatureObject Signature = null;
	private float amount = 0.0f;

	@Override
	protected void onPreExecute() {
	    diagnostics.DispDialog(viewSigActivity.this, "Please Wait", "Getting Prescription Signature and Scripts", false);
	}

	@Override
	protected List<singleScriptObject> doInBackground(Long... ids) {
	    List<singleScriptObject> Scripts = new ArrayList<singleScriptObject>();
	    baseDatabaseObject database = null;
	    try {
		database = baseDatabaseObject.GetDatabase(viewSigActivity.this);
		Signature = database.GetSignature(ids[0]);
		// Scripts are matched on the sig_id column, then each one is reloaded by its number and
		// fill number.
		List<scriptObject> scripts = database.GetScripts("sig_id", String.valueOf(ids[0])); 
		for (scriptObject script: scripts){
		    Scripts.add(database.GetSScript(script.Num(), script.FillNum()));
		}
		for (singleScriptObject s: Scripts){
		    // An amount that isn't a number throws, which turns the whole result into null and the
		    // problem dialog.
		    amount +=Float.parseFloat(s.Script.Amount);
		}

	    } catch (Exception e) {
		return null;
	    } finally {
		if (database != null) {
		    try {
			database.Close();
		    } catch (Exception e) {
			// don't even record
		    }
		}
	    }
	    return Scripts;
	}

	@Override
	protected void onPostExecute(List<singleScriptObject> scripts) {
	    if (scripts != null) {
		// Rounds the total to two decimals: 12.5 gives "12.50", 12.0 gives "12.00", and 3.25 stays
		// as is. A zero total shows "0.00".
		if (amount != 0.0f) {
		    // Locale.US keeps a period as the decimal mark whatever the device locale.
		    viewSigActivity.this.Amount = String.format(Locale.US, "%1.2f", amount);
		} else {
		    viewSigActivity.this.Amount = "0.00";
		}

		position = "View Stub";
		ViewStub stub = (ViewStub) findViewById(R.id.sig_stub);
		stub.setLayoutResource(R.layout.delivery_sign_script);
		stub.inflate();

		position = "Title";
		viewSigActivity.this.setTitle("View Delivery Signature");

		position = "Signature";
		sigView.AddPoints(Signature.Points);

		position = "Text";
		String Text = dateObject.NiceDate(Signature.Date) + " " + dateObject.NiceTime(Signature.Time) + "\n";
		Text += "Pickup Name: " + Signature.PickupName + "\n";
		Text += "Pickup ID: " + Signature.PickupId + "\n";
		Text += "Relation: " + signatureObject.FriendlyRelation(Signature.RelationToPat) + "\n";
		// Counseling indexes COUNSEL directly. The text is built here but set only after the
		// amount and list are shown.
		Text += "Counceling was " + signatureObject.COUNSEL[Signature.Counseling] + "\n";

		position = "Amount";
		TextView amount = (TextView) findViewById(R.id.sig_scriptamount);
		// append keeps any label text the layout already holds in front of the total.
		amount.append(Amount);

		position = "Script List";
		singleScriptListView scriptList = (singleScriptListView) findViewById(R.id.sig_scriptlist);
		// An all-false array of the list's size is passed as the per-row flags.
		scriptList.DisplayList(scripts, new boolean[scripts.size()], false, false);

		TextView textView = (TextView) findViewById(R.id.sig_text);
		textView.setText(Text);
		diagnostics.DismissDialog(viewSigActivity.this);
	    } else {
		diagnostics.DismissDialog(viewSigActivity.this);
		diagnostics.DispDialog(viewSigActivity.this, "Problem", "There was a problem retrieving the signature", true);
	    }
	}
    }

    public static final class INTENT_KEYS {
	 public static final String ID = "databaseid";
	 public static final String TYPE = "type";
    }

}
