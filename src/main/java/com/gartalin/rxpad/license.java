/*
 * Licenses the pad on a worker thread while a progress dialog is shown, then reports the outcome
 * in an alert. onCreate shows the dialog and starts the thread. The thread clears the stored
 * pharmacy network, connects through deliverySocket and asks the server to license the pad. On
 * success it may clear the database, then stores the new network and licensed state and saves
 * preferences. When the thread finishes, it passes one message to WorkDone, which dismisses the
 * progress dialog on the UI thread and then either shows the message or finishes the activity.
 */
package com.gartalin.rxpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.diagnostics.logIt;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.tcp.deliverySocket;

import java.util.Locale;

public class license extends Activity
    {

    /**
     * Each activity instance owns one such thread, which is started from onCreate. Every branch
     * adds its outcome to tMsg, and that message is handed to WorkDone at the end.
     */
    private Thread License = new Thread(new Runnable()
        {
        public void run()
            {
            String tMsg = new String();

            deliverySocket tCommLink = null;

            try
                {
                // Marks the result as canceled before any work; the success path sets RESULT_OK
                // only after preferences are saved.
                setResult(RESULT_CANCELED);
                // Gives this worker thread a Looper, which Android needs before a Handler can be
                // created on a non-UI thread. Looper.prepare throws if called twice on one thread,
                // and this runnable runs once per thread.
                Looper.prepare();

                // The network is cleared and saved before connecting, so a failed attempt leaves
                // none stored, and only the success path can write a new one.
                preferences.setPharmSSID("");
                preferences.SavePreferences(license.this);

                tCommLink = new deliverySocket(license.this, false);
                // Connect and LicensePad each report success as a boolean. A false from either
                // adds its own line to tMsg and skips every preference change after the clear
                // above.
                if(tCommLink.Connect(deliverySocket.CONNECT_TYPE.LICENSE))
                    {
                    if(tCommLink.LicensePad())
                        {
                        // Empty the database if we say we are running in demo mode.
                        if (preferences.demoMode)
                            {
                            tMsg += "*** Data on pad has been cleared ***\n\n";
                            baseDatabaseObject db = baseDatabaseObject.GetDatabase(license.this);

                            // Open, Clear and Close run in that order, so the clear works on an
                            // opened database and it is closed again before the message is built.
                            db.Open();
                            db.Clear();
                            db.Close();
                            }
                        else
                            {
                            tMsg += "Data on pad has not been cleared.\n\n";
                            }

                        tMsg += "Program has been activated.";

                        if (tCommLink.IsLocalWifi)
                            {
                            // Set only when the connection went over local Wi-Fi; a license over
                            // another link leaves the network cleared.
                            preferences.setPharmSSID(tCommLink.CurrentSSID);
                            tMsg +=  "\n\nNew Pharmacy Wifi Network: " + tCommLink.CurrentSSID;
                            }

                        // Called before SavePreferences below, so whatever it sets is in place
                        // when preferences are written.
                        preferences.setLicensed();

                        // Flag developer tablets by device name
                        String tPad = preferences.devname;
                        // Matches the device name from preferences against fixed substrings: one
                        // test is case-sensitive, and the others lower-case with Locale.ENGLISH,
                        // so the result does not depend on the device locale. A match only adds a
                        // line to the message.
                        if (tPad.contains("Jam") || tPad.toLowerCase(Locale.ENGLISH).contains("mel")
                            || tPad.toLowerCase(Locale.ENGLISH).contains("rod") || tPad.toLowerCase(Locale.ENGLISH).equals("demo"))
                            {
                            tMsg += "\n\nDeveloper Tab Found.";
                            }

                        googleAnalytics mGA = new googleAnalytics(license.this);
                        // RecordEvent has an empty body, so nothing is recorded; the device name
                        // goes in as the label and the value is null.
                        mGA.RecordEvent(googleAnalytics.CATEGORIES.COMMAND, googleAnalytics.ACTIONS.LICENSE, tPad, null);

                        preferences.SavePreferences(license.this);

                        tCommLink.Disconnect();
                        setResult(RESULT_OK);
                        }
                    else
                        {
                        tMsg += "Unable to license pad on server.\nCall ExampleCo for help.";
                        }
                    }
                else
                    {
                    tMsg += "Unable to connect to server.\nCheck server IP and port in Configuration";
                    }
                }
            catch (Exception e)
                {
                logIt.Error("TCP Thread Error in License: " + e.toString());
                // Any exception replaces everything gathered so far with its localized message,
                // which can be null.
                tMsg = e.getLocalizedMessage();
                }
            finally
                {
                // Disconnect runs here on every path where a socket was created, including the
                // success path that already disconnected. A failure here is added to the message,
                // not thrown.
                if (tCommLink != null)
                    {
                    try
                        {
                        tCommLink.Disconnect();
                        }
                    catch (Exception e)
                        {
                        tMsg += e.toString();
                        }
                    }
                }

            // This still runs on the worker thread; WorkDone moves the UI work onto the main
            // thread.
            WorkDone(tMsg);
            }
        });


    public void onCreate(Bundle savedInstanceState)
        {
        preferences.setStyle(this);
        
        super.onCreate(savedInstanceState);

        if (getActionBar() != null)
            {
            getActionBar().setSubtitle("License");
            }

        new diagnostics.SharedData().activity = this;

        // The progress dialog is shown before the thread starts, so it is already up when any
        // result reaches WorkDone.
        diagnostics.DispDialog(this, "License Program", "Licensing the Program...", true);

        License.start();
        }

    /**
     * Called from the worker thread. runOnUiThread queues the Runnable for the UI thread, where
     * dialogs and finish must run. The Thread wrapper only serves as a Runnable: runOnUiThread
     * calls its run method, so no extra thread starts.
     */
    private void WorkDone(final String Msg_)
        {
        final Context activity = this;
        this.runOnUiThread(new Thread(new Runnable()
            {
            public void run()
                {
                setResult(RESULT_OK);

                diagnostics.DismissDialog(license.this);

                // A null or empty message, such as a null exception message, skips the alert and
                // finishes the activity at once.
                if(Msg_ != null && Msg_.length() > 0)
                    {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("License Program");
                    builder.setMessage(Msg_);
                    builder.setNeutralButton("Close", new DialogInterface.OnClickListener()
                        {
                        public void onClick(DialogInterface dialog, int id)
                            {
                            dialog.dismiss();
                            finish();
                            }
                        });
                    AlertDialog alert = builder.create();
                    // The alert cannot be cancelled, so the Close button, which finishes the
                    // activity, is the way out.
                    alert.setCancelable(false);
                    
                    try
                        {
                        // If showing fails, the error is only logged and finish is not called, so
                        // the activity stays open after its progress dialog was dismissed.
                        alert.show();
                        }
                    catch(Exception e)
                        {
                        Log.e("ExampleCo", "Exception when trying to show licensing completed.", e);
                        }
                    }
                else
                    {
                    finish();
                    }
                }
        }));
      }

    }
