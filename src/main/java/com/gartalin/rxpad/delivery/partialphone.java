/*
 * Lists the distinct phone numbers on stored patients, optionally only those starting with a
 * prefix from the launching intent, and opens the results screen for the chosen number. onCreate
 * reads the prefix and the "sel_match" flag, shows a progress dialog and starts GetList on a
 * background thread. GetList fills two parallel lists: raw numbers for searching and formatted
 * numbers for display. It then posts PopulateList to the UI thread, which shows a toast, forwards
 * a lone match or fills the list. MoveOn starts a phone search in results, and onActivityResult
 * passes RESULT_OK back and closes this screen.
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
 * Give the user a list of phone numbers to choose from
 */
public class partialphone extends ListActivity {

    /**
     * Raw numbers, used as the search text. Entries are unique by raw value. Index i pairs with
     * index i of niceNumbers, so the two lists must always be appended together.
     */
    private ArrayList<String> phoneNumbers;
    /**
     * Formatted forms shown in the list rows.
     */
    private ArrayList<String> niceNumbers;
    private ProgressDialog progDialog;
    private boolean SelectMatch;

    public static final class INTENT_KEYS {
        public static final String PHONENUMBER = "phone number";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that any theme it sets is in place before the layout is
        // inflated.
        preferences.setStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_partialphone);
        if (getActionBar() != null) {
            getActionBar().setSubtitle("Phone Numbers Found");
        }
        // Get data from the intent
        Bundle bundle = this.getIntent().getExtras();
        this.SelectMatch = bundle.getBoolean("sel_match");
        String phone = bundle.getString(INTENT_KEYS.PHONENUMBER);
        // Create the dialog
        if (phone != null && phone.length() > 0) {
            progDialog = ProgressDialog.show(this, "Searching...", "Searching for all phone numbers that begin with " + phone);
        }
        else {
            progDialog = ProgressDialog.show(this, "Searching...", "Getting all phone numbers");
        }
        // Both lists are created before the thread starts so that GetList always has somewhere to
        // add.
        partialphone.this.phoneNumbers = new ArrayList<String>();
        partialphone.this.niceNumbers = new ArrayList<String>();
        Thread GetList = new Thread(new GetList(phone));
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

        private final String PhoneNumber;

        public GetList(String PhoneNumber) {
            this.PhoneNumber = PhoneNumber;
        }

        @Override
        public void run() {
            try {
                baseDatabaseObject DB = baseDatabaseObject.GetDatabase(partialphone.this);
                ArrayList<patientObject> patients = DB.GetPatients(null, null, "phone");
                for (patientObject patient : patients) {
                    if (PhoneNumber != null && PhoneNumber.length() > 0) {
                        // The prefix is matched against the raw number, not the formatted one. For
                        // example, the prefix "555" keeps "5551234" whatever NicePhone() displays.
                        if (patient.Phone().startsWith(PhoneNumber)) {
                            if (!partialphone.this.phoneNumbers.contains(patient.Phone())) {
                                partialphone.this.phoneNumbers.add(patient.Phone());
                                partialphone.this.niceNumbers.add(patient.NicePhone());
                            }
                        }
                    }
                    else {
                        String Phone = patient.Phone();
                        String NicePhone = patient.NicePhone();
                        // Patients without a number share the "NoPhone" entry, shown as "No Phone
                        // Number". MoveOn turns "NoPhone" back into an empty search text.
                        if (Phone == null || Phone.length() == 0) {
                            Phone = "NoPhone";
                            NicePhone = "No Phone Number";
                        }
                        if (!partialphone.this.phoneNumbers.contains(Phone)) {
                            partialphone.this.phoneNumbers.add(Phone);
                            partialphone.this.niceNumbers.add(NicePhone);
                        }
                    }
                }
                DB.Close();
            } catch (Exception ex) {
                // PopulateList still runs after a failure, so any numbers gathered before it are
                // shown.
                diagnostics.DispException(partialphone.this, "GetList", ex.toString(), "", ex);
            }
            // The dialog and the adapter may only be touched on the UI thread.
            partialphone.this.runOnUiThread(PopulateList);
        }
        
    }

    private Thread PopulateList = new Thread(new Runnable() {
        @Override
        public void run() {
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            if (partialphone.this.phoneNumbers.size() == 0) {
                diagnostics.DispToast(partialphone.this, "No Phone Numbers Found\nPlease try another search", true);
            }
            else if (partialphone.this.phoneNumbers.size() == 1) {
                // A single match skips the list and sends the raw number, not the formatted one,
                // to results.
                diagnostics.DispToast(partialphone.this, "One Phone Number Found", true);
                MoveOn(partialphone.this.phoneNumbers.get(0));
            }
            else {
                // Rows show the formatted numbers. A click maps its position back to the raw
                // number at the same index.
                String[] codes = new String[partialphone.this.phoneNumbers.size()];
                for (int x = 0; x < codes.length; x++) {
                    codes[x] = partialphone.this.niceNumbers.get(x);
                }
                partialphone.this.setListAdapter(new ThemedBasicAdapter(partialphone.this, codes));
            }
        }
    });

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MoveOn(partialphone.this.phoneNumbers.get(position));
    }

    private void MoveOn(String Phone) {
        Intent intent = new Intent(this, results.class);
        Bundle bundle = new Bundle();
        bundle.putString("searchBy", baseDatabaseObject.SEARCHBY.PHONE.name());
        // Turns the placeholder back into an empty string so that results searches for patients
        // without a number.
        if (Phone.equals("NoPhone")) {
            Phone = "";
        }
        bundle.putString("searchText", Phone);
        bundle.putBoolean("sel_match", this.SelectMatch);
        intent.putExtras(bundle);
        // Request code 0; onActivityResult does not check it.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes RESULT_OK up so that the caller can close as well.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        // After a single-number auto-forward there is no list to go back to, so this screen closes
        // whatever the result.
        if (partialphone.this.phoneNumbers.size() == 1) {
            finish();
        }
    }

}
