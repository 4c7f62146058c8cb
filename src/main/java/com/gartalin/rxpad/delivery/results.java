/*
 * Lets the user pick prescriptions found by a search and passes them on to the HIPAA and delivery
 * activities. onCreate reads the search mode, the search text and three preselection flags from
 * the intent extras, then starts GetScriptsTask. That task queries the database off the UI thread
 * and keeps only scripts whose Sig_ID is 0. Its onPostExecute offers a Back button when nothing
 * matched, sends a single match straight on, or fills the list with rows preselected by the flags.
 * The Done button and the single-match path both go through DoHipaa, and onActivityResult moves
 * from a successful HIPAA step to DoDelivery; the static scripts and selected lists carry the
 * state between these steps.
 */
package com.gartalin.rxpad.delivery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.database.baseDatabaseObject.SEARCHBY;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.singleScriptObject;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.views.singleScriptListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class results extends Activity {

    /**
     * Extra keys that onCreate reads from the starting intent; SEARCH_BY must hold the name of a
     * SEARCHBY constant.
     */
    public static final class INTENT_KEYS {
        public static final String SEARCH_BY = "searchBy";
        public static final String SEARCH_TEXT = "searchText";
        public static final String SELECT_MATCH = "sel_match";
        public static final String SELECT_PAT = "sel_patient";
        public static final String SELECT_FAM = "sel_family";
    }

    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult.
     */
    public static final class THISREQUEST {
        public static final int DELIVERY = 0;
        public static final int HIPAA = 1;
    }

    /**
     * Scripts for the current search, reset in onCreate and then replaced by the task result;
     * being static, it is shared by every instance of this activity.
     */
    private static List<singleScriptObject> scripts;
    /**
     * Scripts chosen for HIPAA and delivery, set by the Done button or by the single-match path
     * before DoHipaa reads it.
     */
    private static List<singleScriptObject> selected;

    // These are pulled from the passed in bundle
    private String searchTxt;
    private SEARCHBY SearchBy;
    /**
     * Preselection flags, each false when its extra is absent; they only take effect when the
     * search text is non-empty and more than one script is found.
     */
    private boolean selMatch;
    private boolean selPatient;
    private boolean selFamily;

    /**
     * Kept so finish can cancel a search that is still running.
     */
    private GetScriptsTask getScriptsTask;

    // For the debugger exception detail lines
    private String position;
    private String method;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            preferences.setStyle(this);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.delivery_results);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle("Prescriptions Found");
            }

            // Hook up the done button
            position = "button";
            final Button doneButton = (Button) findViewById(R.id.res_done);
            doneButton.setOnClickListener(DoneListenter);

            // Registers this activity with diagnostics so its shared helpers can reach it;
            // onResume repeats this each time the activity comes back.
            new diagnostics.SharedData();
            diagnostics.SharedData.activity = this;

            method = "onResume";
            position = "scripts";
            scripts = new ArrayList<>();

            // Get the things we were passed
            position = "data";
            Bundle extras = getIntent().getExtras();
            // Enum.valueOf throws if the extra is missing or names no SEARCHBY constant, as does a
            // missing extras bundle; the catch below reports it and no search is started.
            SearchBy = SEARCHBY.valueOf(extras.getString(INTENT_KEYS.SEARCH_BY));
            searchTxt = extras.getString(INTENT_KEYS.SEARCH_TEXT);
            selMatch = extras.getBoolean(INTENT_KEYS.SELECT_MATCH, false);
            selPatient = extras.getBoolean(INTENT_KEYS.SELECT_PAT, false);
            selFamily = extras.getBoolean(INTENT_KEYS.SELECT_FAM, false);

            position = "listview";
            getScriptsTask = new GetScriptsTask();
            // The search runs in the background, and its onPostExecute decides whether the list is
            // shown at all.
            getScriptsTask.execute(SearchBy);
        } catch (Exception ex) {
            dispEx(ex.toString(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new diagnostics.SharedData();
        diagnostics.SharedData.activity = this;
        new dialogs.SharedData();
        dialogs.SharedData.activity = this;
    }

    @Override
    public void finish() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a late result cannot
        // start HIPAA or delivery from an activity that is closing.
        if (getScriptsTask != null && getScriptsTask.getStatus() != AsyncTask.Status.FINISHED) {
            getScriptsTask.cancel(true);
        }

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful delivery is passed up as RESULT_OK. With a single result the list was never
        // shown, so any delivery outcome, or a HIPAA step that did not go on to delivery, closes
        // this activity.
        if (requestCode == THISREQUEST.DELIVERY) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }

            if (scripts.size() == 1) {
                finish();
            }
        } else if (requestCode == THISREQUEST.HIPAA) {
            if (resultCode == RESULT_OK) {
                nextStep();
            } else if (scripts.size() == 1) {
                finish();
            }
        }
    }

    /**
     * Returns true when it started the HIPAA activity, and false when no selected patient has
     * HipaaRequired set with an HSIG_ID of 0 or less, in which case the caller goes straight to
     * delivery. Patients are first deduplicated with contains and then reduced to distinct IDs.
     * Example: selected scripts for patients 7, 7 and 9, all needing HIPAA, send the keys [7, 9].
     */
    private boolean DoHipaa() {
        // Get all the patients that need HIPAA checked
        ArrayList<patientObject> patients = new ArrayList<>();
        for (singleScriptObject script : selected) {
            if (script.Patient.HipaaRequired && script.Patient.HSIG_ID <= 0 && !patients.contains(script.Patient)) {
                patients.add(script.Patient);
            }
        }

        if (patients.size() == 0) {
            return false;
        }

        // Collect the distinct patient keys
        ArrayList<Long> patientKeys = new ArrayList<>();
        for (patientObject pat : patients) {
            boolean add = true;
            for (Long lon : patientKeys) {
                if (lon == pat.ID) {
                    add = false;
                    break;
                }
            }
            if (add) {
                patientKeys.add(pat.ID);
            }
        }

        Intent hipaaIntent = new Intent(this, hipaa.class);
        Bundle bundle = new Bundle();
        long[] patients_long = new long[patientKeys.size()];
        for (int i = 0; i < patientKeys.size(); i++) {
            patients_long[i] = patientKeys.get(i);
        }

        bundle.putLongArray("Patient Keys", patients_long);
        hipaaIntent.putExtras(bundle);
        // The result comes back under THISREQUEST.HIPAA, and RESULT_OK there leads on to delivery.
        startActivityForResult(hipaaIntent, THISREQUEST.HIPAA);
        return true;
    }

    /**
     * Returns the indices in scripts whose field for the search mode equals term exactly: the
     * script number for RX, the patient phone for PHONE and the LTCF code for LTCF; ALL selects
     * nothing. Example: term "123" with script numbers "123", "456", "123" gives [0, 2].
     */
    private ArrayList<Integer> SelectMatching(String term, SEARCHBY searchBy) {
        ArrayList<Integer> toSelect = new ArrayList<>();

        switch (searchBy) {
            case ALL:
                break;
            case RX: {
                for (int i = 0; i < scripts.size(); i++) {
                    if (scripts.get(i).Script.Num().equals(term)) {
                        toSelect.add(i);
                    }
                }
                break;
            }
            case PHONE: {
                for (int i = 0; i < scripts.size(); i++) {
                    if (scripts.get(i).Patient.Phone().equals(term)) {
                        toSelect.add(i);
                    }
                }
                break;
            }
            case LTCF:
                for (int i = 0; i < scripts.size(); i++) {
                    if (scripts.get(i).Patient.LTCFCode.equals(term)) {
                        toSelect.add(i);
                    }
                }
                break;
        }
        return toSelect;
    }

    /**
     * Returns the indices of later scripts for the given patient; index 0 is skipped because the
     * loop starts at 1. Example: patient IDs [5, 8, 5] with key 5 give [2].
     */
    private ArrayList<Integer> SelectSamePatient(long patientKey) {
        ArrayList<Integer> toSelect = new ArrayList<>();
        // Not this one!
        for (int i = 1; i < scripts.size(); i++) {
            if (scripts.get(i).Patient.ID == patientKey) {
                toSelect.add(i);
            }
        }
        return toSelect;
    }

    /**
     * Returns the indices of scripts for other patients with the same phone; the excluded patient
     * is matched by ID, not by position, and an empty phone never matches. Example: phone "555"
     * with patients (1, "555"), (2, "555"), (3, "") and famKey 1 gives [1].
     */
    private ArrayList<Integer> SelectSameFamily(String phone, long famKey) {
        ArrayList<Integer> toSelect = new ArrayList<>();

        // Not this one!
        for (int i = 0; i < scripts.size(); i++) {
            singleScriptObject sScript = scripts.get(i);
            if (sScript.Patient.ID != famKey && sScript.Patient.Phone().equals(phone) && sScript.Patient.Phone().length() > 0) {
                toSelect.add(i);
            }
        }

        return toSelect;
    }

    /**
     * Continues after selection or a successful HIPAA step by starting delivery.
     */
    private void nextStep() {
        DoDelivery();
    }

    /**
     * Sends the IDs of all selected scripts, and sets Require Pickup ID when any one of them has
     * IDRequired, so a single such script makes the whole batch need ID.
     */
    private void DoDelivery() {
        Intent deliveryIntent = new Intent(this, delivery.class);
        Bundle bundle = new Bundle();
        boolean requiresID = false;
        long[] scripts_long = new long[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            scripts_long[i] = selected.get(i).Script.ID;
            if (selected.get(i).Script.IDRequired) {
                requiresID = true;
            }
        }

        bundle.putLongArray("Script Keys", scripts_long);
        bundle.putBoolean("Require Pickup ID", requiresID);
        deliveryIntent.putExtras(bundle);
        startActivityForResult(deliveryIntent, THISREQUEST.DELIVERY);
    }

    /**
     * Public Listeners
     */

    // Clicking the Done button
    public final View.OnClickListener DoneListenter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get the results
            selected = ((singleScriptListView) findViewById(R.id.res_list)).GetSelected();
            // An empty selection only shows a toast and leaves the list as it is.
            if (selected.size() == 0) {
                dispMsg("Please select at least one script");
            } else {
                try {
                    // When DoHipaa starts nothing, delivery starts at once.
                    if (!DoHipaa()) {
                        nextStep();
                    }
                } catch (Exception ex) {
                    position = "";
                    method = "DoneListener";
                    dispEx(ex.toString(), ex);
                }
            }
        }
    };

    /**
     * Posts the toast to the UI thread, so callers on any thread can use it.
     */
    private void dispMsg(final String msg) {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                diagnostics.DispToast(results.this, msg, false);
            }
        }));
    }

    /**
     * Whatever method and position were last set to labels the report, so they must be updated
     * before each step that can fail.
     */
    private void dispEx(String msg, Throwable ex) {
        diagnostics.DispException(results.this, "results." + method, msg, position, ex);
    }

    /**
     * Private classes
     */

    private class GetScriptsTask extends AsyncTask<SEARCHBY, String, List<singleScriptObject>> {

        /**
         * Indeterminate dialog created in onPreExecute and retitled by onProgressUpdate; it stays
         * up until the list has been laid out, or until onPostExecute ends when no list is shown.
         */
        private ProgressDialog progDialog;

        @Override
        protected void onPreExecute() {
            // Builds the dialog text from the search mode; ALL adds no tail, so the text reads
            // "Searching for scripts.".
            String tail = new String();
            switch (SearchBy) {
                case ALL:
                    tail = "";
                    break;
                case RX:
                    tail = " matching script # " + searchTxt;
                    break;
                case PHONE:
                    tail = " matching phone # " + searchTxt;
                    break;
                case LTCF:
                    tail = " matching LTCF code " + searchTxt;
                    break;
            }

            progDialog = ProgressDialog.show(results.this, "Searching for Scripts", "Searching for scripts" + tail + ".", true);
        }

        @Override
        protected List<singleScriptObject> doInBackground(SEARCHBY... searchBy) {
            // Only the first argument is used; onCreate passes SearchBy.
            SEARCHBY bySearch = searchBy[0];
            List<singleScriptObject> pickupScripts = new ArrayList<>();
            method = "GetFromDB";
            position = "start";
            // get the correct database
            baseDatabaseObject rxDb = baseDatabaseObject.GetDatabase(results.this);

            // Exceptions from the query are swallowed, so a failed search returns whatever was
            // gathered so far and may show as "No Scripts Found"; the finally tries to close the
            // database in every case.
            try {
                // Get the scripts to deliver
                position = "rxdb";
                ArrayList<singleScriptObject> sScripts = new ArrayList<>();

                Calendar startTime = Calendar.getInstance();
                switch (bySearch) {
                    case ALL: {
                        position = "all scripts";
                        publishProgress("Retrieving all prescriptions", "This may take a while");
                        // ALL passes no search terms, while the other modes pass searchTxt as
                        // their single term.
                        sScripts = rxDb.GetSScripts(null, bySearch);
                        break;
                    }
                    case RX: {
                        position = "scripts";
                        publishProgress("Retrieving prescriptions by Rx Number");
                        sScripts = rxDb.GetSScripts(new String[]{searchTxt}, bySearch);
                        break;
                    }
                    case PHONE: {
                        position = "phone";
                        publishProgress("Retrieving prescriptions by Phone Number");
                        sScripts = rxDb.GetSScripts(new String[]{searchTxt}, bySearch);
                        break;
                    }
                    case LTCF: {
                        position = "ltcf";
                        publishProgress("Retrieving prescriptions by LTCF Code");
                        sScripts = rxDb.GetSScripts(new String[]{searchTxt}, bySearch);
                        break;
                    }
                }

                Calendar endTime = Calendar.getInstance();
                String searchedBy = searchTxt != null && !searchTxt.isEmpty()
                        ? searchTxt
                        : "everything";
                // The duration is in whole seconds by integer division, so 2500 ms logs as 2; a
                // null or empty search text is logged as "everything".
                Log.d("FSI-Debug", String.format(Locale.getDefault(), "Took %d seconds to search for %s",
                        (endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000, searchedBy));

                // Still in the try block for scripts
                position = "test";

                if (sScripts != null && sScripts.size() > 0) {
                    for (singleScriptObject sScript : sScripts) {
                        // Keeps only scripts with a Sig_ID of 0, and drops any entry that contains
                        // already finds in the list.
                        if (sScript.Script.Sig_ID == 0 && !pickupScripts.contains(sScript)) {
                            pickupScripts.add(sScript);
                        }
                    }
                }

            } catch (Exception ex) {
            } finally {
                try {
                    rxDb.Close();
                } catch (Exception ex) {}
            }

            position = "stop";
            return pickupScripts;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // Joins the published strings with newlines, so ("Retrieving all prescriptions", "This
            // may take a while") becomes two lines.
            StringBuilder msg = new StringBuilder();
            // Create the progress message from the list of progress strings
            for (String prog : progress) {
                if (msg.length() > 0) {
                    msg.append("\n");
                }
                msg.append(prog);
            }

            if (progDialog != null) {
                progDialog.setMessage(msg);
            }

        }

        @Override
        protected void onPostExecute(List<singleScriptObject> result) {

            // Replaces the static list so the selection helpers and onActivityResult see this
            // result.
            scripts = result;
            method = "PopulateList";
            position = "beginning";
            // doDis stays true unless the list is displayed, so the finally dismisses the dialog
            // after the early returns and after an error; once the list is shown, the layout
            // listener dismisses it instead.
            boolean doDis = true;
            try {
                // With no result, Done becomes a Back button that returns RESULT_CANCELED.
                if (result == null || result.size() == 0) {
                    dispMsg("No Scripts Found");
                    Button button = (Button) findViewById(R.id.res_done);
                    button.setText("Back");
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                    return;
                } else if (result.size() == 1) {
                    // A single script skips the list and goes straight to HIPAA or delivery.
                    selected = new ArrayList<>();
                    selected.add(scripts.get(0));

                    if (!DoHipaa()) {
                        nextStep();
                    }

                    return;
                }

                ArrayList<Integer> selection = new ArrayList<>();
                // An empty search text leaves every row unselected, whatever the flags say.
                if (searchTxt != null && searchTxt.length() > 0) {
                    position = "select";
                    if (selMatch) {
                        selection.addAll(SelectMatching(searchTxt, SearchBy));
                    }
                    // The same-patient and same-family rules take the first script as reference;
                    // indices that overlap are harmless because they only set the same flag twice.
                    if (selPatient) {
                        selection.addAll(SelectSamePatient(scripts.get(0).Patient.ID));
                    }
                    if (selFamily) {
                        selection.addAll(SelectSameFamily(scripts.get(0).Patient.Phone(), scripts.get(0).Patient.ID));
                    }
                }

                singleScriptListView list = (singleScriptListView) findViewById(R.id.res_list);
                // Dismissing the dialog waits for the list's next layout change.
                list.addOnLayoutChangeListener(listViewChangeListener);
                // One flag per script; each index comes from a loop over scripts, so it is always
                // in range.
                boolean[] selectedValue = new boolean[scripts.size()];
                for (int sel : selection) {
                    selectedValue[sel] = true;
                }
                list.DisplayList(scripts, selectedValue, true, false);
                doDis = false;

            } catch (Exception ex) {
                dispEx("populatelist: " + ex.toString(), ex);
            } finally {
                try {
                    if (doDis) {
                        if (progDialog != null && progDialog.isShowing()) {
                            progDialog.dismiss();
                        }
                    }
                } catch (Exception ignored) {}
            }
        }

        /**
         * Removes itself on the first layout change so later layouts do nothing, then dismisses
         * the progress dialog.
         */
        private View.OnLayoutChangeListener listViewChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                singleScriptListView slist = (singleScriptListView) findViewById(R.id.res_list);
                if (slist != null) {
                    slist.removeOnLayoutChangeListener(listViewChangeListener);
                }

                if (progDialog != null && progDialog.isShowing()) {
                    progDialog.dismiss();
                }
            }
        };
    }

}
