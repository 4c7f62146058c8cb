/*
 * Search tab for an LTCF code: the user types a code, can turn match selection on or off, and
 * presses Find or Enter to open the partialltcf activity with those values. When that activity
 * returns RESULT_OK, the text box is cleared for the next search.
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
import com.gartalin.rxpad.preferences.preferences;

public class sr_ltcfTab extends Fragment {

    /**
     * Request code checked in onActivityResult; it is the only code this fragment uses.
     */
    private final int RequestSearch = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.delivery_sr_ltcftab, container, false);

        Button find = (Button) rootView.findViewById(R.id.search_find);
        find.setOnClickListener(SearchListener);


        final EditText textBox = (EditText) rootView.findViewById(R.id.search_text);
        textBox.setOnKeyListener(EnterListener);

        final ToggleButton button = (ToggleButton) rootView.findViewById(R.id.search_match);
        // The toggle starts from the saved selMatching preference each time the view is created.
        button.setChecked(preferences.selMatching);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestSearch && resultCode == Activity.RESULT_OK) {
            TextView tv = (TextView) getView().findViewById(R.id.search_text);
            tv.setText("");
        }
    }

    private final View.OnKeyListener EnterListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // If the event is a key-up event on the "enter" button
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                Button btn = (Button) getView().findViewById(R.id.search_find);
                btn.performClick();
            }
            return false;
        }
    };

    private final View.OnClickListener SearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Sends the typed code as "ltcf" and the toggle state as "sel_match", passing an empty
            // code on unchanged.
            Intent resultIntent = new Intent(getActivity(), partialltcf.class);
            Bundle bundle = new Bundle();
            String term = ((EditText) getView().findViewById(R.id.search_text)).getText().toString();
            bundle.putBoolean("sel_match", ((ToggleButton) getView().findViewById(R.id.search_match)).isChecked());
            bundle.putString("ltcf", term);
            resultIntent.putExtras(bundle);
            // Started from the fragment, so its result returns to this fragment's
            // onActivityResult.
            startActivityForResult(resultIntent, RequestSearch);
        }
    };

}
