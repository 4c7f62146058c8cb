/*
 * Wipes the database and fills it with args[0] generated prescriptions, showing progress in a
 * horizontal dialog that cannot be cancelled. Each number i from 1 up becomes an Rx with fill
 * number 1. i picks one of three demo patients, an amount and either an ID-checked or an unchecked
 * drug. When more than one script is requested, the script with ID 1 is then deleted and the
 * database is closed. The count of scripts added, or -1 on error, is the task's result.
 */
package com.gartalin.rxpad.database;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.gartalin.rxpad.diagnostics.logIt;
import com.gartalin.rxpad.objects.singleScriptObject;

import java.util.Calendar;
import java.util.Locale;

public class demoDatabaseTask extends AsyncTask<Integer, Integer, Integer> {

    // Private Members
    //
    private ProgressDialog progDiag;
    private final Activity activity;
    public final baseDatabaseObject database;

    // Public constructors
    //
    public demoDatabaseTask(Activity act)
    {
        // Uses the database that GetDatabase supplies for this activity.
        this(act, baseDatabaseObject.GetDatabase(act));
    }

    public demoDatabaseTask(Activity act, baseDatabaseObject db)
    {
        super();
        activity = act;
        database = db;
    }

    // Internal Methods
    //

    protected void onPreExecute()
    {
        progDiag = new ProgressDialog(activity);
        progDiag.setTitle("Creating Demo Database");
        progDiag.setIndeterminate(false);
        progDiag.setCancelable(false);
        progDiag.setCanceledOnTouchOutside(false);
        progDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progDiag.show();
    }

    protected Integer doInBackground(Integer... args)
    {
        Integer numAdded = 0;
        try
        {
            // Every existing record is removed before the demo rows are added.
            database.Clear();

            Calendar start = Calendar.getInstance();

            // args[0] is the number of scripts to make; zero or less adds nothing, and only the ID
            // deletion is skipped.
            for (int i = 1; i <= args[0]; i++)
            {
                // Sends the current index and the total so the dialog can show i of args[0].
                publishProgress(i, args[0]);
                final singleScriptObject script = new singleScriptObject();
                script.Script.Num(String.valueOf(i));
                script.Script.FillNum("1");

                // Multiples of ten get RANDOM and other even numbers SMITH, both with HIPAA
                // required. Other numbers fall through to JOHNSON.
                if ((i % 2) == 0 && (i % 10) != 0)
                {
                    script.Patient.Name = "SMITH,JOHN";
                    script.Patient.PatRecNum = "1";
                    script.Patient.Address = "100 MAIN ST";
                    script.Patient.City = "LINDON";
                    script.Patient.State = "UT";
                    script.Patient.Zip = "84042";
                    script.Patient.Phone("(555) 555-0101");
                    script.Patient.LTCFCode = "DEMO";
                    script.Patient.HipaaRequired = true;
                }
                else if ((i % 10) == 0)
                {
                    script.Patient.Name = "RANDOM,SUE";
                    script.Patient.PatRecNum = "3";
                    script.Patient.Address = "1 North 2 East";
                    script.Patient.City = "NEW YORK CITY";
                    script.Patient.State = "NY";
                    script.Patient.Zip = "00001";
                    script.Patient.Phone("(555) 555-0103");
                    script.Patient.LTCFCode = "TEST";
                    script.Patient.HipaaRequired = true;
                }
                else
                {
                    script.Patient.Name = "JOHNSON,SUSAN";
                    script.Patient.PatRecNum = "2";
                    script.Patient.Address = "200 ELM ST";
                    script.Patient.City = "OREM";
                    script.Patient.State = "UT";
                    script.Patient.Zip = "84057";
                    script.Patient.Phone("(555) 555-0102");
                    script.Patient.LTCFCode = "SALES";
                }

                // Numbers one below a multiple of five get 20.00; others get i times five, e.g.
                // i=3 gives "15.00", while i=4 and i=9 give "20.00".
                if (((i + 1) % 5) == 0)
                {
                    script.Script.Amount = "20.00";
                }
                else
                {
                    script.Script.Amount = String.valueOf((i * 5)) + ".00";
                }

                // VALIUM with ID required goes to i = 3, 8, 13 and so on; every other i gets
                // ASPIRIN.
                if (((i + 2) % 5) == 0)
                {
                    script.Script.Drug = "VALIUM";
                    script.Script.IDRequired = true;
                }
                else
                {
                    script.Script.Drug = "ASPIRIN";
                    script.Script.IDRequired = false;
                }

                // The boolean from AddSScript is ignored, so numAdded counts each call made.
                database.AddSScript(script);
                numAdded++;
            }

            Calendar end = Calendar.getInstance();

            // Whole seconds, cut down, e.g. 1999 ms logs as 1.
            long diff = (end.getTimeInMillis() - start.getTimeInMillis()) / 1000;
            Log.d("FSI-Debug", String.format(Locale.getDefault(), "Took %d seconds to build", diff));

            if (args[0] > 1)
            {
                // Removes the record with ID 1; numAdded is not lowered for it.
                database.DeleteScript(1L);
            }

            database.Close();
        }
        catch (Exception ex)
        {
            logIt.Error("Error creating demo database", ex);
            // -1 marks failure; any scripts added before the error stay in the database.
            numAdded = -1;
        }

        return numAdded;
    }

    protected void onProgressUpdate(Integer... updates)
    {
        // Sets progress before max, using the pair passed by publishProgress.
        progDiag.setProgress(updates[0]);
        progDiag.setMax(updates[1]);
    }

    protected void onPostExecute(Integer count)
    {
        progDiag.dismiss();
    }
}
