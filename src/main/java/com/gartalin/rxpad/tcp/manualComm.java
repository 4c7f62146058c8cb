/*
 * Screen with two buttons that send data to or retrieve data from the server on a background
 * thread, using the tcp send and retrieve runnables labelled Manual Communication. On create, on
 * resume and on every click it sets the static diagnostics.SharedData activity and text view to
 * itself, so diagnostics code works with this screen. A click disables both buttons, waits for any
 * running transfer, then starts a new thread. When that thread's work ends, it drops
 * keep-screen-on and re-enables the buttons on the UI thread. Stopping the screen interrupts a
 * live transfer and finishes the activity.
 */
package com.gartalin.rxpad.tcp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.preferences.preferences;

public class manualComm extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        preferences.setStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tcp_manual);
        if (getActionBar() != null) {
            getActionBar().setSubtitle("Manual Communication");
        }
        findViewById(R.id.tcpm_send).setOnClickListener(buttonListener);
        findViewById(R.id.tcpm_retrieve).setOnClickListener(buttonListener);
        new diagnostics.SharedData();
        diagnostics.SharedData.activity = this;
        diagnostics.SharedData.textView = (TextView) findViewById(R.id.tcpm_text);
    }
    public void onStart() {
        super.onStart();
    }
    public void onResume() {
        super.onResume();
        // Registered again on resume so the shared fields refer to this screen once it is back in
        // front.
        new diagnostics.SharedData();
        diagnostics.SharedData.activity = this;
        diagnostics.SharedData.textView = (TextView) findViewById(R.id.tcpm_text);
    }
    public void onStop() {
        super.onStop();
        // Only a thread that is alive and not yet interrupted gets interrupted; finish() then
        // closes the screen every time it stops.
        if (commThread != null && commThread.isAlive()) {
            if (!commThread.isInterrupted())
                commThread.interrupt();
        }
        finish();
    }

    private Thread commThread;
    public View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new diagnostics.SharedData();
            diagnostics.SharedData.activity = manualComm.this;
            diagnostics.SharedData.textView = (TextView) findViewById(R.id.tcpm_text);
            // Both buttons stay disabled until reEnableControls runs at the end of the started
            // thread.
            findViewById(R.id.tcpm_send).setEnabled(false);
            findViewById(R.id.tcpm_retrieve).setEnabled(false);
            if (commThread != null) {
                if (commThread.isAlive()) {
                    try {
                        diagnostics.DispToast(getParent(), "Waiting for previous Communication to finish.", true);
                        // join runs on the UI thread, so the screen waits here until the earlier
                        // transfer returns; an interrupt just ends the wait.
                        commThread.join();
                    } catch (InterruptedException e) {
                        //This is fine.
                    }
                }
            }
            //commThread must be a new Thread, not just .run().
            //Otherwise the UI Thread is stolen and can't be resumed.
            if (view.getId() == R.id.tcpm_send) {
                commThread = new Thread(new sendData(manualComm.this, true));
            } else if(view.getId() == R.id.tcpm_retrieve) {
                commThread = new Thread(new receiveData(manualComm.this, true));
            }

            if (commThread != null) {
                if (!commThread.isAlive())
                    commThread.start();
            }
        }
    };

    /**
     * Wraps the send runnable so the screen stays on while super.run() works, then turns that off
     * and re-enables the buttons. View calls go through runOnUiThread because this code runs on
     * commThread.
     */
    private class sendData extends tcp.RunSendData {
        public sendData(Activity parent, boolean displayDialog) {
            super(parent, displayDialog, "Manual Communication");
        }
        @Override
        public void run() {
            runOnUiThread(() -> findViewById(R.id.tcpm_text).setKeepScreenOn(true));
            super.run();
            runOnUiThread(() -> findViewById(R.id.tcpm_text).setKeepScreenOn(false));
            runOnUiThread(new reEnableControls());
        }
    }
    /**
     * Same wrapping as sendData, around the retrieve runnable.
     */
    private class receiveData extends tcp.RunRetrieveData {
        public receiveData(Activity parent, boolean displayDialog) {
            super(parent, displayDialog, "Manual Communication");
        }
        @Override
        public void run() {
            runOnUiThread(() -> findViewById(R.id.tcpm_text).setKeepScreenOn(true));
            super.run();
            runOnUiThread(() -> findViewById(R.id.tcpm_text).setKeepScreenOn(false));
            runOnUiThread(new reEnableControls());
        }
    }
    /**
     * Posted with runOnUiThread after each transfer, because view state must change on the UI
     * thread.
     */
    private class reEnableControls implements Runnable {
        @Override
        public void run() {
            findViewById(R.id.tcpm_send).setEnabled(true);
            findViewById(R.id.tcpm_retrieve).setEnabled(true);
        }
    }
}
