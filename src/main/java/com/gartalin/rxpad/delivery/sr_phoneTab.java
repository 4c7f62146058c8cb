/*
 * Search tab fragment for phone numbers: it shows a text field, a match toggle seeded from
 * preferences.selMatching and a find button, and starts the partialphone activity for a result.
 * Pressing Enter in the field goes through the find button's click, so both paths run the same
 * SearchListener. onActivityResult clears the field once that activity returns RESULT_OK.
 */
package com.gartalin.rxpad.delivery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.preferences.preferences;

public class sr_phoneTab extends Fragment
{
    /**
     * Request code for the partialphone launch; onActivityResult does not check it, since this tab
     * starts just one activity for a result.
     */
    private final int RequestSearch = 0;

//    ---------------------------------------------------------------------------------------------
//    onCreateView - inflates the tab's layout and hooks up the search button and enter key.
//    ---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState)
    {
        // save this away
        View view = inflate.inflate(R.layout.delivery_sr_phonetab, container, false);

        // set default buttons
        ((ToggleButton) view.findViewById(R.id.search_match)).setChecked(preferences.selMatching);

        // our search button
        view.findViewById(R.id.search_find).setOnClickListener(SearchListener);

        // check for enter
        view.findViewById(R.id.search_text).setOnKeyListener(EnterListener);

        return view;
    }

//    ---------------------------------------------------------------------------------------------
//    EnterListener - Listener for Enter Key
//    ---------------------------------------------------------------------------------------------
    private final View.OnKeyListener EnterListener = new View.OnKeyListener()
    {
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Acts on key release only, so one Enter press triggers one search instead of one for
            // the down event and one for the up event.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))
            {
                Button search = (Button) getView().findViewById(R.id.search_find);
                search.performClick();
            }

            // Returning false leaves the event unconsumed, so the EditText still gets every key,
            // Enter included, for its own handling.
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
            final Intent intent = new Intent(getActivity(), partialphone.class);
            final Bundle bundle = new Bundle();

            // check search type and add to bundle
            final String partialfill = ((EditText) getView().findViewById(R.id.search_text)).getText().toString();
            // The match flag is read from the toggle at click time, not from preferences, and is
            // sent whether or not the field is empty.
            bundle.putBoolean("sel_match", ((ToggleButton) getView().findViewById(R.id.search_match)).isChecked());

            // An empty field searches everything by putting the ALL name under searchBy; otherwise
            // the typed text goes under "phone number" and no searchBy key is set, so typing 42
            // sends only that key plus sel_match.
            if (partialfill.length() == 0)
                bundle.putString ("searchBy", baseDatabaseObject.SEARCHBY.ALL.name());
            else
                bundle.putString ("phone number", partialfill);

            // launch activity
            intent.putExtras(bundle);
            // On RESULT_OK the field is cleared; any other result, such as a cancel, leaves the
            // typed text in place.
            startActivityForResult(intent, RequestSearch);
        }
    };

//    ---------------------------------------------------------------------------------------------
//    onActivityResult - This is called when the partial fill is done, so clear the phone number
//    ---------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // if ok button, clear fields
        if (resultCode == Activity.RESULT_OK)
            ((TextView) getView().findViewById(R.id.search_text)).setText("");
    }
}
