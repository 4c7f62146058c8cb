/*
 * Runs a background sync with the pharmacy server on its own worker thread while the service is
 * started. Each cycle sleeps for the configured interval and downloads scripts through
 * deliverySocket. It then uploads pending prescription and HIPAA signatures over a second
 * connection, and deletes from the local database only those the server accepted. doServiceStart
 * sets the shared run flag and starts the thread, and onDestroy clears it. The loop also ends when
 * the license or background preference turns off, after which the service stops itself. Each cycle
 * ends by posting a notification with the outcome, recording counts to analytics and reloading
 * preferences for the next check.
 */
package com.gartalin.rxpad.tcp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.Looper;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.diagnostics.logIt;
import com.gartalin.rxpad.googleAnalytics;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.preferences.preferences;

import java.util.ArrayList;

public class tcpService extends Service {
    /**
     * A single Intent shared by all instances. StartService builds it once, and StopService does
     * nothing until it exists.
     */
    private static Intent Service = null;
    private NotificationManager notifier = null;
    /**
     * A fixed id, so each cycle's notification replaces the previous one instead of stacking up.
     */
    private final int NOTIFYID = 1;

    private Thread ServiceThread;

    /**
     * Totals for one cycle, reported in the notification and to analytics. Only the worker thread
     * writes them.
     */
    private int ScriptRec;
    private int HipaaSent;
    private int SigSent;

    /**
     * doServiceStart sets this true and onDestroy sets it false. The worker checks it in the loop
     * condition and again after each sleep, so a stop takes effect at the next wake-up.
     */
    private boolean run;
    private googleAnalytics gaTracker;

    /**
     * Builds the shared service Intent from the application context on the first call. Later calls
     * keep the existing Intent.
     */
    public static void StartService(Context cont) {
        if (Service == null) {
            Service = new Intent(cont.getApplicationContext(), tcpService.class);
            Service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
    public static void StopService(Context cont)
    {

        if (Service != null)
            cont.stopService(Service);
    }

    /**
     * The worker thread is created here but started only through doServiceStart, so one Thread
     * object serves the whole service lifetime.
     */
    public tcpService() {
        ServiceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //setup for inner catch
                NotifyMessage msg = new NotifyMessage();
                // Gives this worker thread its own Looper, which Android requires before code on a
                // non-main thread creates a Handler.
                Looper.prepare();

                logIt.Debug("Starting background service");
                diagnostics.DispToast(null, "Starting Background Service", true);
                //enter main loop

                while (preferences.license && preferences.getBackgroundEnabled() && tcpService.this.run)

                {
                    //sleep
                    try {
                        // Clamps the wait to 15..240 seconds: a setting of 5 sleeps 15000 ms, and
                        // a setting of 600 sleeps 240000 ms. An interrupt or other exception just
                        // ends the sleep early.
                        int sec = preferences.getBackgroundSeconds();
                        if (sec > 240)
                            sec = 240;
                        if (sec < 15)
                            sec = 15;
                        Thread.sleep(sec * 1000);
                    } catch (Exception e) {}
                    // Checked again after the sleep so that a service destroyed during the wait
                    // does not run one more cycle.
                    if (!tcpService.this.run)
                        break;
                    //get database
                    baseDatabaseObject db = baseDatabaseObject.GetDatabase(tcpService.this);

                    try {
                        //get pharmacy socket

                        deliverySocket soc = new deliverySocket(tcpService.this, false);
                        msg = new NotifyMessage("Communicating with Pharmacy Server");
                        msg.worked = true;
                        // Reset before connecting so that a failed connection reports zero scripts
                        // received.
                        ScriptRec = 0;

                        if (soc.Connect()) {
                            // The first connection only downloads. The pending signatures are
                            // queried after it is closed.
                            ScriptRec = soc.RetrieveScripts();
                            soc.SendEnd();
                            soc.Disconnect();
                            //get pending signatures
                            ArrayList<signatureObject> sigs = db.GetSignatures();
                            ArrayList<hipaaObject> hsigs = db.GetHSignatures();
                            SigSent = 0; HipaaSent = 0;
                            // A second connection is opened only when at least one prescription or
                            // HIPAA signature is waiting to be uploaded.
                            if ((sigs.size() > 0) || (hsigs.size() > 0)) {
                                //send signatures
                                // 250 ms pause between closing the first connection and opening
                                // the second.
                                Thread.sleep(250);
                                soc = new deliverySocket(tcpService.this, false);
                                if (soc.Connect()) {
                                    // Successes are collected first and deleted only after the
                                    // socket is closed, so a failed send leaves that signature
                                    // queued for the next cycle.
                                    ArrayList<signatureObject> removesig = new ArrayList<signatureObject>();
                                    for (signatureObject sig : sigs) {
                                        // Each prescription signature is sent together with the
                                        // scripts whose sig_id matches its ID.
                                        if (soc.SendSignature(sig, db.GetScripts("sig_id", String.valueOf(sig.ID))))
                                            removesig.add(sig);
                                    }
                                    //hipaa
                                    ArrayList<hipaaObject> removehsig = new ArrayList<hipaaObject>();
                                    for (hipaaObject hs : hsigs) {
                                        patientObject pat = db.GetPatient(hs.Pat_ID);
                                        if (soc.SendHIPAASig(hs, pat))
                                            removehsig.add(hs);
                                    }
                                    soc.SendEnd();
                                    soc.Disconnect();

                                    //clean up the signatures
                                    SigSent = 0;
                                    // Counts only the rows the database actually removed, so
                                    // SigSent can be lower than the number of accepted sends.
                                    for (signatureObject done : removesig) {
                                        if (db.RemoveSignature(done))
                                            ++SigSent;
                                    }
                                    HipaaSent = 0;
                                    for (hipaaObject done : removehsig)  {
                                        if (db.RemoveHSignature(done)) {
                                            // Once its HIPAA record is removed, the patient has
                                            // the requirement flag and signature id cleared and is
                                            // saved back through AddPatient.
                                            patientObject pat = db.GetPatient(done.Pat_ID);
                                            //if we found the patient we should probably reset it
                                            if (pat != null && pat.ID > 0) {
                                                pat.HipaaRequired = false;
                                                pat.HSIG_ID = 0;
                                                db.AddPatient(pat);
                                            }
                                            ++HipaaSent;
                                        }
                                    }
                                    //now remove all patients which are no longer associated with hipaa's
                                    for (hipaaObject hs : removehsig) {
                                        // This pass runs after all the resets above. It removes
                                        // the patient of every accepted HIPAA signature, whether
                                        // or not that record's removal succeeded.
                                        patientObject pat = db.GetPatient(hs.Pat_ID);
                                        db.RemovePatient(pat);
                                    }
                                }
                                else
                                {
                                      // A failed second connection marks the cycle as failed. The
                                      // downloaded scripts are kept, but no signature is sent.
                                      msg = new NotifyMessage("Cannot Connect to Server. Is Data/Wifi On?");
                                      msg.worked = false;
                                }
                            }
                        }

                        else
                        {
                           // If the first connection fails, nothing else is attempted this cycle.
                           msg = new NotifyMessage("Cannot Connect to Server. Is Data/Wifi On?");
                            msg.worked = false;
                        }


                                // The totals replace the progress text only when no step failed.
                                if (msg.worked) //no errors, report the totals
                                {
                                    msg.message = "Communication Finished";
                                    msg.lines.add(String.format(ScriptRec + " Scripts Received"));
                                    msg.lines.add(String.format( SigSent + " Rx Signatures Sent"));
                                    msg.lines.add(String.format(HipaaSent + " HIPAA Signatures Sent"));
                                }

                            }
                        catch (Exception ex) {
                                    // Any exception from the socket or database turns this cycle's
                                    // notification into the exception's localized message.
                                    msg.message = ex.getLocalizedMessage();
                                    msg.worked = false;
                            //record the message
                         }
                         finally {
                                //free db

                            try {
                                // Errors while closing are swallowed so the notification is still
                                // posted.
                                db.Close();
                            }
                                catch (Exception ex) { }
                            //build notification
                             UpdateNotify(msg);
                         }
                        // Analytics events are sent after the notification on every cycle, failed
                        // ones included, using whatever counter values the cycle left.
                        gaTracker.RecordEvent("Background Service", "Retrieve Data", "Prescription", new Long(ScriptRec));
                        gaTracker.RecordEvent("Background Service", "Send Data", "Prescription", new Long(SigSent));
                        gaTracker.RecordEvent("Background Service", "Send Data", "Patient", new Long(HipaaSent));
                        // Reloaded each cycle so the loop condition and the next sleep see changes
                        // to the license, background flag and interval.
                        preferences.ReloadPreferences(tcpService.this);
                    }
                //we have exited out
                    stopSelf();
                }

        });
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // onCreate runs before any start callback in the service lifecycle, so the manager
            // UpdateNotify needs is set before the worker can post.
            notifier = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            logIt.Debug("Created Service");

        }
        catch (Exception e) {
            diagnostics.DispException(null, "tcpService", e.toString(), "onCreate", e);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // The superclass result is passed through, so restart behaviour stays the platform
        // default.
        int out = super.onStartCommand(intent, flags,startid);
        doServiceStart(intent, startid);
        gaTracker = new googleAnalytics(this);
        return out;
    }
    @Override
    public void onStart(Intent intent, int startid) {
        // This older start callback repeats the same start steps as onStartCommand. doServiceStart
        // does not start the thread a second time while it is alive.
        try {
            super.onStart(intent, startid);
            doServiceStart(intent, startid);
            gaTracker = new googleAnalytics(this);
        }
        catch (Exception e) {
            e.printStackTrace();
            diagnostics.DispException(null, "tcpService", e.toString(), "onStart", e);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        diagnostics.DispToast(null, "Stopping Background Service", true);
        // Only clears the flag. The worker notices at its next check and then calls stopSelf
        // itself.
        run = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only in started mode.
        return null;
    }

    /**
     * Repeated starts only set run again. The worker thread is started only when it is not alive.
     */
    public void doServiceStart(Intent intent, int startid) {
        run = true;
        if (!ServiceThread.isAlive())
            ServiceThread.start();
    }

    /**
     * The outcome of one cycle. Title and message feed the notification, and worked decides
     * whether the success totals are added.
     */
    private class NotifyMessage {
        String title = "FSI Rx Pad";
        String message = "temp message";
        ArrayList<String> lines = new ArrayList<String>();
        boolean worked = false;
        /**
         * The message constructor marks the result as not worked, so callers set worked to true
         * explicitly for a success.
         */
        NotifyMessage(String msg) {
            this();
            message = msg;
            worked = false;
        }
        NotifyMessage() {

        }
    }

    /**
     * Posts a notification that opens main when tapped and is cleared by the tap.
     */
    private void UpdateNotify(NotifyMessage msg) {
        //Intent
        Intent notificationintent = new Intent(this.getApplicationContext(), main.class);
        // Uses request code 0 and no flags, so every post refers to the same pending activity
        // intent.
        PendingIntent pending = PendingIntent.getActivity(this.getApplicationContext(), 0 , notificationintent, 0);

       Notification.Builder build = new Notification.Builder(this.getApplicationContext());
       build.setSmallIcon(android.R.drawable.stat_notify_sync);
       // This cast succeeds only if the launcher icon resolves to a BitmapDrawable.
       build.setLargeIcon(((BitmapDrawable) this.getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap());
       build.setContentTitle(msg.title);
       build.setContentText(msg.message);
       build.setAutoCancel(true);
       build.setContentIntent(pending);
       notifier.notify(NOTIFYID, build.build());
    }
}
