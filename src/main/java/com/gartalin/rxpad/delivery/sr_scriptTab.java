/*
 * Search tab fragment for script numbers: the typed or scanned number is sent to the results
 * activity, along with match, patient and family toggles seeded from preferences. The scan button
 * starts an external barcode scanner through an intent action, and its result is written into the
 * search field, so the user then presses find or Enter to search. Two request codes let
 * onActivityResult tell the two returns apart: a scan fills the field and a finished search
 * empties it. onPause hands the activity and view to search.CloseKeyboard.
 */
package com.gartalin.rxpad.delivery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.preferences.preferences;

public class sr_scriptTab extends Fragment
{
    /**
     * Distinct request codes let onActivityResult tell a returning search apart from a returning
     * scan; they must stay different.
     */
    private final int RequestSearch = 0;
    private final int RequestScan = 1;

//    ---------------------------------------------------------------------------------------------
//    onCreateView - inflates the tab's layout, hooks up the scan and search buttons and the
//        enter key, and sets the default toggle states.
//    ---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState)
    {
        // save this away
        final View view = inflate.inflate(R.layout.delivery_sr_scripttab, container, false);

        // our scan button
        view.findViewById(R.id.search_scan).setOnClickListener(ScanScript);

        // our search button
        view.findViewById(R.id.search_find).setOnClickListener(SearchListener);

        // check for enter
        view.findViewById(R.id.search_text).setOnKeyListener(EnterListener);

        // set default buttons
        ((ToggleButton) view.findViewById(R.id.search_match)).setChecked(preferences.selMatching);
        ((ToggleButton) view.findViewById(R.id.search_patient)).setChecked(preferences.selPatient);
        ((ToggleButton) view.findViewById(R.id.search_family)).setChecked(preferences.selFamily);

        return view;
    }

//    ---------------------------------------------------------------------------------------------
//    onPause - keyboard, if present, needs to be closed.
//    ---------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        // Runs before super.onPause, while getView still returns this tab's view.
        search.CloseKeyboard(getActivity(), getView());
        super.onPause();
    }

//    ---------------------------------------------------------------------------------------------
//    EnterListener - Listener for Enter Key
//    ---------------------------------------------------------------------------------------------
    private final View.OnKeyListener EnterListener = new View.OnKeyListener()
    {
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Acts on key release only, so one Enter press triggers one search; returning false
            // leaves the key for the EditText as well.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))
            {
                Button search = (Button) getView().findViewById(R.id.search_find);
                search.performClick();
            }

            return(false);
        }
    };

//    ---------------------------------------------------------------------------------------------
//    SearchListener - Listener for search button
//    ---------------------------------------------------------------------------------------------
    public final View.OnClickListener SearchListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // start search activity
            final Intent intent = new Intent(getActivity(), results.class);
            final Bundle bundle = new Bundle();

            // check search type and add to bundle
            final String partialfill = ((EditText) getView().findViewById(R.id.search_text)).getText().toString();
            // An empty field sends only searchBy ALL, and the three toggle flags are not added at
            // all in that case.
            if (partialfill.length() == 0)
                bundle.putString("searchBy", baseDatabaseObject.SEARCHBY.ALL.name());
            else
            {
                // The text sent as searchText is what scriptObject.Num() returns after being given
                // the typed text, not the raw field contents, so any change the setter makes to
                // the number applies to the search.
                final scriptObject temp = new scriptObject();
                temp.Num(partialfill);
                bundle.putString("searchBy", baseDatabaseObject.SEARCHBY.RX.name());
                bundle.putString("searchText", temp.Num());
                // Toggle states are read at click time, so changes the user makes after the tab
                // opens are honored.
                bundle.putBoolean("sel_match", ((ToggleButton) getView().findViewById(R.id.search_match)).isChecked());
                bundle.putBoolean("sel_patient", ((ToggleButton) getView().findViewById(R.id.search_patient)).isChecked());
                bundle.putBoolean("sel_family", ((ToggleButton) getView().findViewById(R.id.search_family)).isChecked());
            }

            // launch activity
            intent.putExtras(bundle);
            // On RESULT_OK with this code, onActivityResult clears the field.
            startActivityForResult(intent, RequestSearch);
        }
    };

//    ---------------------------------------------------------------------------------------------
//    ScanScript - Listener for scan button.  We will launch the scanner and then return when
//       we have a result
//    ---------------------------------------------------------------------------------------------
    public final View.OnClickListener ScanScript = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                // If no installed app handles this action, startActivityForResult throws
                // ActivityNotFoundException and control jumps to the catch below, skipping the
                // prompt toast.
                final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                startActivityForResult(intent, RequestScan);
                // Shown only after the scanner was started, telling the user what to scan.
                diagnostics.DispToast(getActivity(), "Scan Script Number Barcode", false);
            }

            // so what went wrong
            catch (final Exception Ex)
            {
                // next try and install the google scanner
                try
                {
                    // Fallback: after the toast, opens a store listing for the scanner app with
                    // ACTION_VIEW; if that also fails, the exception text is shown in a long toast
                    // instead.
                    diagnostics.DispToast(getActivity(), "Please Install the needed Application", true);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
                    startActivity(intent);
                }

                // still something is wrong
                catch (final Exception Ex2) { diagnostics.DispToast(getActivity(), Ex2.toString(), true); }
            }
        }
    };

//    ---------------------------------------------------------------------------------------------
//    onActivityResult - This replaces the search box with the data from the bar code
//    ---------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK, such as a cancelled scan, leaves the field as it was.
        if (resultCode == Activity.RESULT_OK)
        {
            final EditText text = (EditText) getView().findViewById(R.id.search_text);
            // A scan replaces the field with the scanner's SCAN_RESULT extra; any other request
            // code is taken to be the search, whose return clears the field.
            if (requestCode == RequestScan)
                text.setText(data.getStringExtra("SCAN_RESULT"));

            // this must be the search, so clear the text
            else
                text.setText("");
        }
    }
}
