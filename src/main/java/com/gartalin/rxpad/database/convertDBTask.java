/*
 * Copies every record from the plain database into the sqlcipher one in four stages: patients,
 * scripts, prescription signatures and HIPAA signatures. Each stage reopens the new database and
 * runs in its own transaction, and maps of old ID to new ID let later stages point rows at the
 * copies made earlier. Signature points are read out of their files, and the files are deleted
 * before the insert; if that stage fails, the points are written back. The plain "rxpad" database
 * is deleted only after all four stages commit. Progress text is shown in a dialog that cannot be
 * cancelled, and any exception is reported through diagnostics.
 */
package com.gartalin.rxpad.database;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.gartalin.rxpad.database.plain.databaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureFile;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.signaturePoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Boolean arguments are not read, and the result is always false.
 */
public final class convertDBTask extends AsyncTask<Boolean, String, Boolean> {
    // Private members
    //
    private final Activity activity;
    /**
     * Each progress update adds its lines below this text.
     */
    private final String baseMsg = "Encrypting databases, please wait...";
    private ProgressDialog progDiag;

    // Constructors
    //
    public convertDBTask(Activity act)
    {
        activity = act;
    }

    // Base implementations
    //
    @Override
    protected void onPreExecute()
    {
        // Indeterminate spinner dialog; the two lines below stop the user dismissing it while the
        // copy runs.
        progDiag = ProgressDialog.show(activity, "Encrypting Data", baseMsg, true);
        progDiag.setCancelable(false);
        progDiag.setCanceledOnTouchOutside(false);
    }

    @Override
    protected Boolean doInBackground(Boolean... args)
    {
        try
        {
            // erase the v2 database if it exists
            activity.deleteDatabase("rxpad-v2");

            // oldDB is only read; every write goes to newDB.
            final databaseObject oldDB = databaseObject.Create(activity);
            final com.gartalin.rxpad.database.sqlcipher.databaseObject newDB = com.gartalin.rxpad.database.sqlcipher.databaseObject.Create(activity);

            // Load in the patients.
            Map<Long, Long> patientsToCreate = new HashMap<Long, Long>();
            publishProgress("Getting patients");
            // Each stage opens and closes newDB around its own transaction, so a failure rolls
            // back only that stage's inserts.
            newDB.Open();
            newDB.BeginTransaction();
            try
            {
                // Ordered by _id; the null column and key load every patient.
                final List<patientObject> patients = oldDB.GetPatients(null, null, "_id");
                publishProgress("Copying " + patients.size() + " patients");
                for (patientObject patient : patients)
                {
                    // Cleared because HIPAA signatures are inserted later with fresh IDs, so the
                    // old link would point at nothing.
                    patient.HSIG_ID = 0;
                    final long oldID = patient.ID;
                    final long newID = newDB.AddPatient(patient);
                    // Records the mapping for later stages, e.g. old patient 7 inserted as 1
                    // stores 7 -> 1.
                    patientsToCreate.put(oldID, newID);
                }
            }
            catch (Throwable ex)
            {
                // Rolls back and closes before rethrowing, so the outer handler reports the error
                // and the plain database is kept.
                newDB.EndTransaction(false);
                newDB.Close();
                throw ex;
            }
            newDB.EndTransaction(true);
            newDB.Close();

            // Load in the scripts
            Map<Long, Long> scriptsToCreate = new HashMap<Long, Long>();
            publishProgress("Getting scripts");
            newDB.Open();
            newDB.BeginTransaction();
            try
            {
                final List<scriptObject> scripts = oldDB.GetScripts(null, null);
                publishProgress("Copying " + scripts.size() + " scripts");
                for (scriptObject script : scripts)
                {
                    // Cleared because prescription signatures get new IDs; scripts are tied to
                    // them again when AddSignature runs.
                    script.Sig_ID = 0;
                    // Points the script at its copied patient through the map built in the first
                    // stage.
                    script.Pat_ID = patientsToCreate.get(script.Pat_ID);
                    final long oldID = script.ID;
                    final long newID = newDB.AddScript(script);
                    scriptsToCreate.put(oldID, newID);
                }
            }
            catch (Throwable ex)
            {
                newDB.EndTransaction(false);
                newDB.Close();
                throw ex;
            }
            newDB.EndTransaction(true);
            newDB.Close();

            // Load in the prescription signature files
            Map<Long, List<signaturePoint>> signaturePoints = new HashMap<Long, List<signaturePoint>>();
            publishProgress("Getting prescription signatures");
            // Files are read outside any transaction; only the inserts below are rolled back.
            final List<signatureObject> oldSigs = oldDB.GetSignatures();
            for (signatureObject oldSig : oldSigs)
            {
                final signatureFile sigFile = new signatureFile(activity, oldSig.ID, false);
                if (sigFile.Exists()) {
                    final List<signaturePoint> points = sigFile.readSig();
                    signaturePoints.put(oldSig.ID, points);
                    // Each file is deleted once read, so from here its points live only in
                    // signaturePoints until the batch below commits or writes them back.
                    sigFile.Delete();
                }
            }

            // Load in new prescription signatures and insert them into the database
            newDB.Open();
            newDB.BeginTransaction();
            try
            {
                final List<signatureObject> sigs = oldDB.GetSignatures();
                publishProgress("Copying " + sigs.size() + " prescription signatures");
                for (signatureObject sig : sigs)
                {
                    // Signatures without a readable file are skipped, so they are not copied.
                    if (!signaturePoints.containsKey(sig.ID))
                    {
                        continue;
                    }

                    sig.Points = signaturePoints.get(sig.ID);

                    // Loads the old scripts this signature covers, keyed by the old signature ID
                    // as text.
                    final List<scriptObject> signatureScripts = oldDB.GetScripts("sig_id", sig.ID + "");
                    for (scriptObject script : signatureScripts)
                    {
                        // Rewrites each old script and patient ID to its new one, as AddSignature
                        // saves the script again.
                        script.ID = scriptsToCreate.get(script.ID);
                        script.Pat_ID = patientsToCreate.get(script.Pat_ID);
                    }

                    // Zeroed so the new database assigns a fresh ID instead of reusing the old
                    // one.
                    sig.ID = 0;
                    newDB.AddSignature(sig, signatureScripts);
                }
            }
            catch (Throwable ex)
            {
                // The files were deleted when read, so their points are written back for the next try.
                for (Map.Entry<Long, List<signaturePoint>> points : signaturePoints.entrySet())
                    new signatureFile(activity, points.getKey(), false).writeSig(points.getValue());
                newDB.EndTransaction(false);
                newDB.Close();
                throw ex;
            }
            newDB.EndTransaction(true);
            newDB.Close();

            // Load in the HIPAA signature files
            Map<Long, List<signaturePoint>> hipaaSignaturePoints = new HashMap<Long, List<signaturePoint>>();
            publishProgress("Getting HIPAA signatures");
            final List<hipaaObject> oldHSigs = oldDB.GetHSignatures();
            publishProgress("Copying " + oldHSigs.size() + " signatures");
            for (hipaaObject oldHSig : oldHSigs)
            {
                final signatureFile hipaaFile = new signatureFile(activity, oldHSig.ID, true);
                if (hipaaFile.Exists()) {
                    final List<signaturePoint> points = hipaaFile.readSig();
                    hipaaSignaturePoints.put(oldHSig.ID, points);
                    hipaaFile.Delete();
                }
            }

            // Load in new HIPAA signatures.
            newDB.Open();
            newDB.BeginTransaction();
            try
            {
                final List<hipaaObject> hipaaSigs = oldDB.GetHSignatures();
                publishProgress("Copying " + hipaaSigs.size() + " signatures");
                for (hipaaObject hipaa : hipaaSigs)
                {
                    // A HIPAA signature is copied only when its file was read and its patient was
                    // copied; all others are dropped.
                    if (!hipaaSignaturePoints.containsKey(hipaa.ID) || !patientsToCreate.containsKey(hipaa.Pat_ID))
                    {
                        continue;
                    }

                    hipaa.Pat_ID = patientsToCreate.get(hipaa.Pat_ID);
                    hipaa.Points = hipaaSignaturePoints.get(hipaa.ID);
                    // Zeroed so AddHSignature assigns a new ID.
                    hipaa.ID = 0;
                    newDB.AddHSignature(hipaa);
                }
            }
            catch (Throwable ex)
            {
                for (Map.Entry<Long, List<signaturePoint>> points : hipaaSignaturePoints.entrySet())
                    new signatureFile(activity, points.getKey(), true).writeSig(points.getValue());
                newDB.EndTransaction(false);
                newDB.Close();
                throw ex;
            }
            newDB.EndTransaction(true);
            newDB.Close();

            // Finish up by killing the old database file.
            publishProgress("Deleting unencrypted database");
            // Reached only after all four stages commit; any earlier exception jumps past it,
            // leaving the plain file in place.
            activity.deleteDatabase("rxpad");
        }
        catch(Exception ex)
        {
            // Every failure ends here and is shown to the user; the task still finishes and
            // dismisses its dialog.
            diagnostics.DispException(null, "Convert DB", "Failed to convert to encrypted database", "", ex);
        }

        // Returned on both success and failure, so onPostExecute cannot tell them apart.
        return false;
    }

    @Override
    protected void onProgressUpdate(String... msg)
    {
        // Rebuilt from baseMsg each time, so only the latest lines show, e.g. "Encrypting
        // databases, please wait...\nGetting scripts".
        String newMsg = baseMsg;
        for (String s : msg)
        {
            newMsg = newMsg + "\n" + s;
        }

        progDiag.setMessage(newMsg);
    }

    @Override
    protected void onPostExecute(Boolean res)
    {
        progDiag.dismiss();
    }
}
