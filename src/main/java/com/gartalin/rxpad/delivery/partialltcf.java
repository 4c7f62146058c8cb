/*
 * Lists the distinct LTCF codes on stored patients, optionally only those starting with a prefix
 * from the launching intent, and opens the results screen for the chosen code. onCreate reads the
 * prefix and the "sel_match" flag, shows a progress dialog and starts GetList on a background
 * thread. GetList fills ltcfCodes and then posts PopulateList to the UI thread. PopulateList
 * dismisses the dialog and then shows a toast, forwards straight to results when exactly one code
 * matched, or fills the list. MoveOn starts an LTCF search in results, and onActivityResult passes
 * RESULT_OK back to the caller and closes this screen.
 */
package com.gartalin.rxpad.delivery;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.ThemedBasicAdapter;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.preferences.preferences;

import java.util.ArrayList;

/**
 * Give the user a list of LTCF Codes to choose from.
 */
public class partialltcf extends ListActivity {

    /**
     * Distinct codes in the order they were first seen. A list row's position is an index into
     * this list, so the adapter array must keep the same order. GetList writes it on its thread,
     * and PopulateList reads it only after GetList has finished.
     */
    private ArrayList<String> ltcfCodes;
    private ProgressDialog progDialog;
    /**
     * The "sel_match" extra, passed on unchanged to results.
     */
    private boolean SelectMatch;

    public static final class INTENT_KEYS {
        public static final String LTCFCODE = "ltcf";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that any theme it sets is in place before the layout is
        // inflated.
        preferences.setStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_partialltcf);
        if (getActionBar() != null) {
            getActionBar().setSubtitle("Long Term Care Facilities Found");
        }
        // Get data from the intent
        Bundle bundle = this.getIntent().getExtras();
        this.SelectMatch = bundle.getBoolean("sel_match");
        String ltcf = bundle.getString(INTENT_KEYS.LTCFCODE);
        // Create the dialog
        if (ltcf != null && ltcf.length() > 0) {
            progDialog = ProgressDialog.show(this, "Searching...", "Searching for all LTCF Codes that begin with " + ltcf);
        }
        else {
            progDialog = ProgressDialog.show(this, "Searching...", "Getting all LTCF Codes");
        }
        // Created before the thread starts so that GetList always has a list to add to.
        partialltcf.this.ltcfCodes = new ArrayList<String>();
        Thread GetList = new Thread(new GetList(ltcf));
        GetList.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen comes to the front, the static activity fields of
        // diagnostics.SharedData and dialogs.SharedData are pointed at it.
        new diagnostics.SharedData();
        diagnostics.SharedData.activity = this;
        new dialogs.SharedData();
        dialogs.SharedData.activity = this;
    }

    private class GetList implements Runnable {

        private final String LTCFCode;

        public GetList(String LTCFCode) {
            this.LTCFCode = LTCFCode;
        }

        @Override
        public void run() {
            try {
                baseDatabaseObject DB = baseDatabaseObject.GetDatabase(partialltcf.this);
                ArrayList<patientObject> patients = DB.GetPatients(null, null, "ltcf_code");
                for (patientObject patient : patients) {
                    // Prefix case: patients with no code are skipped. For example, the prefix "A1"
                    // keeps "A1" and "A12" but not "B1". The contains check keeps one entry per
                    // code.
                    if (LTCFCode != null && LTCFCode.length() > 0) {
                        if (patient.LTCFCode != null && patient.LTCFCode.startsWith(LTCFCode)) {
                            if (!partialltcf.this.ltcfCodes.contains(patient.LTCFCode)) {
                                partialltcf.this.ltcfCodes.add(patient.LTCFCode);
                            }
                        }
                    }
                    else {
                        String ltcfCode = patient.LTCFCode;
                        // No-prefix case: null and empty codes are grouped under the "No LTCF
                        // Code" label, which MoveOn turns back into an empty search text.
                        if (ltcfCode == null || ltcfCode.length() == 0) {
                            ltcfCode = "No LTCF Code";
                        }
                        if (!partialltcf.this.ltcfCodes.contains(ltcfCode)) {
                            partialltcf.this.ltcfCodes.add(ltcfCode);
                        }
                    }
                }
                DB.Close();
            } catch (Exception ex) {
                // PopulateList still runs after a failure, so any codes gathered before it are
                // shown.
                diagnostics.DispException(partialltcf.this, "GetList", ex.toString(), "", ex);
            }
            // The dialog and the adapter may only be touched on the UI thread.
            partialltcf.this.runOnUiThread(PopulateList);
        }
        
    }

    private Thread PopulateList = new Thread(new Runnable() {
        @Override
        public void run() {
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            if (partialltcf.this.ltcfCodes.size() == 0) {
                diagnostics.DispToast(partialltcf.this, "No LTCF Codes Found\nPlease try another search", true);
            }
            else if (partialltcf.this.ltcfCodes.size() == 1) {
                diagnostics.DispToast(partialltcf.this, "One LTCF Code Found", true);
                MoveOn(partialltcf.this.ltcfCodes.get(0));
            }
            else {
                // Copied in the same order so that a row's position matches its index in
                // ltcfCodes.
                String[] codes = new String[partialltcf.this.ltcfCodes.size()];
                for (int x = 0; x < codes.length; x++) {
                    codes[x] = partialltcf.this.ltcfCodes.get(x);
                }
                partialltcf.this.setListAdapter(new ThemedBasicAdapter(partialltcf.this, codes));
            }
        }
    });

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MoveOn(partialltcf.this.ltcfCodes.get(position));
    }

    private void MoveOn(String ltcf) {
        Intent intent = new Intent(this, results.class);
        Bundle bundle = new Bundle();
        bundle.putString("searchBy", baseDatabaseObject.SEARCHBY.LTCF.name());
        // Turns the label back into an empty string so that results searches for patients without
        // a code.
        if (ltcf.equals("No LTCF Code")) {
            ltcf = "";
        }
        bundle.putString("searchText", ltcf);
        bundle.putBoolean("sel_match", this.SelectMatch);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes RESULT_OK up so that the caller can close as well.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        // After a single-code auto-forward there is no list to go back to, so this screen closes
        // whatever the result. For example, if the user backs out of results, this screen closes
        // too.
        if (partialltcf.this.ltcfCodes.size() == 1) {
            finish();
        }
    }

}
