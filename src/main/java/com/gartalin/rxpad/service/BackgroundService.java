/*
 * Runs as an IntentService, so onHandleIntent blocks its worker thread in a loop for as long as
 * the license holds and background sync is enabled. Each cycle sleeps 15 to 240 seconds, then
 * downloads prescriptions over one deliverySocket connection. It then sends pending Rx and HIPAA
 * signatures over a second connection and deletes the ones that went through. It posts a summary
 * notification and analytics counts, and finally reloads preferences for the next check. The
 * counters and the NotifyMessage carry one cycle's result into UpdateNotify and the analytics
 * calls.
 */
package com.gartalin.rxpad.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.diagnostics.logIt;
import com.gartalin.rxpad.googleAnalytics;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.objects.SimpleException;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.tcp.deliverySocket;

import java.util.ArrayList;

public class BackgroundService extends IntentService
{
	/**
	 * Serves both as the notification channel id and as the analytics event category.
	 */
	private static final String NFY_CAT_ID = "Background Service";
	private static final String INTENTNAME = "FSI Rx Pad Service";
	
	/**
	 * A fixed id, so each cycle's notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFYID = 0x02;
	
	private googleAnalytics gaTracker = null;
	
	/**
	 * Counts for the current cycle, reported in the notification lines and analytics events.
	 */
	private int ScriptRec = 0;
	private int SigSent = 0;
	private int HipaaSent = 0;
	
	private NotificationManager notifier = null;
	private Bitmap largeIcon = null;
	
    private Intent toLaunch = null;

    /**
     * One cycle's result: the headline text, optional extra lines shown in inbox style, and
     * whether the exchange succeeded.
     */
    private static class NotifyMessage
    {
    	NotifyMessage()
    	{
    		
    	}
    	NotifyMessage(String Message)
    	{
    		this();
    		
    		message = Message;
    	}
    	String message = "temp message";
    	ArrayList<String> lines = new ArrayList<String>();
    	boolean worked = false;
    }
	public BackgroundService() 
	{
		// The name passed to IntentService labels its worker thread.
		super(INTENTNAME);
		
		logIt.Debug("Created BackgroundService");
		
		gaTracker = new googleAnalytics(this);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) 
	{
		if(null==notifier)notifier = (NotificationManager) 
    	          getSystemService(Context.NOTIFICATION_SERVICE); 
    	
    	//this function isn't present until version 26, so only call it if we're at version 26 or higher
    	if(Build.VERSION.SDK_INT >= 26)
    	{
	        // The channel is created only if not yet registered. Sound and vibration are switched
	        // off before creation because those settings cannot be changed once it exists.
	        NotificationChannel channel = notifier.getNotificationChannel(NFY_CAT_ID);
	
	        if(null==channel)
	        {
	        	CharSequence name = getString(R.string.notify_channel_name);
	        	String description = getString(R.string.notify_channel_desc);
	            int importance = NotificationManager.IMPORTANCE_DEFAULT;
	            channel = new NotificationChannel(NFY_CAT_ID, name, importance);
	            channel.setDescription(description);
	            // Register the channel with the system; you can't change the importance
	            // or other notification behaviors after this
	            
	            channel.setSound(null, null);
	            channel.enableVibration(false);
	            
	            notifier.createNotificationChannel(channel);
	        }
    	}

        BackgroundService.NotifyMessage message = new NotifyMessage();
		
		logIt.Debug("Running BackgroundService");
		diagnostics.DispToast(null, "Starting Background Service", true);
		
		// Both flags are read fresh on each pass; the intent finishes only when one becomes false,
		// e.g. after ReloadPreferences picks up a change.
		while(preferences.license && preferences.getBackgroundEnabled())
		{
			try
			{
				int sleep = preferences.getBackgroundSeconds();
				
				// Clamps the interval, e.g. 5 becomes 15 and 600 becomes 240; 60 sleeps 60000 ms.
				if(sleep > 240)sleep = 240;
				if(sleep < 15)sleep = 15;
				
				logIt.Debug("BackgroundService: sleeping for " + sleep);
				
				Thread.currentThread().sleep(sleep * 1000);
			}
			catch(Exception e){logIt.Error("Failed to sleep BackgroundService", e);};
						
			// Rechecked after sleeping so that disabling sync during the wait skips this cycle's
			// network work.
			if(preferences.getBackgroundEnabled()==false)
				break;
			
			// Opened per cycle and always closed in the finally block below.
			baseDatabaseObject db = baseDatabaseObject.GetDatabase(this);
			
			try
			{
				deliverySocket conn = new deliverySocket(this, false);
				
				logIt.Debug("BackgroundService: Connecting with server");
				
				message = new NotifyMessage("Communicating with Pharmacy Server");
				message.worked = true;
					
				ScriptRec = 0;
				
				// retrieve scripts first, then send any pending signatures on a fresh connection
				if(conn.Connect())
				{
					// The first connection is used only for retrieval; sending happens on a new
					// connection after a 250 ms pause.
					ScriptRec = conn.RetrieveScripts();
					
					logIt.Debug("BackgroundService: retrieved " + ScriptRec);
					
					ArrayList<signatureObject> sigs = db.GetSignatures();
					ArrayList<hipaaObject> hsigs = db.GetHSignatures();
					
					SigSent = 0;
					HipaaSent = 0;
					
					// The second connection is made only when something is pending. With nothing
					// to send, the cycle still counts as worked and reports zero sent.
					if(sigs.size() > 0 || hsigs.size() > 0)
					{
						//wait a quarter second before reconnecting
						Thread.currentThread().sleep(250);
						
						conn = new deliverySocket(this, false);
						
						if(conn.Connect())
						{
							ArrayList<signatureObject> SentAway = new ArrayList<signatureObject>();
							
							// Each signature is sent with the scripts linked to it by sig_id; only
							// those the server call reports true for are kept for deletion.
							for(signatureObject sig : sigs)
								if(conn.SendSignature(sig, db.GetScripts("sig_id", String.valueOf(sig.ID))))
									SentAway.add(sig);	
							
							ArrayList<hipaaObject> SentAwayHIPAA = new ArrayList<hipaaObject>();
							
							for(hipaaObject hsig : hsigs)
								if(conn.SendHIPAASig(hsig, db.GetPatient(hsig.Pat_ID)))
									SentAwayHIPAA.add(hsig);	

							// Local deletion happens only after the connection is closed, so an
							// exception while sending leaves every record in place for the next
							// cycle.
							conn.SendEnd();
							conn.Disconnect();
							
							SigSent = 0;
							
							// SigSent counts successful local removals, not server sends.
							for(signatureObject sig : SentAway)
								if(db.RemoveSignature(sig))
									SigSent ++;
							
							HipaaSent = 0;
							
							for(hipaaObject hsig : SentAwayHIPAA)
								if(db.RemoveHSignature(hsig))
								{
									patientObject pat = db.GetPatient(hsig.Pat_ID);
									
									// Clears the HIPAA requirement on the patient record;
									// afterwards the loop below removes each patient tied to a
									// sent HIPAA signature.
									if(pat!=null && pat.ID > 0)
									{
										pat.HipaaRequired = false;
										pat.HSIG_ID = 0;
										
										db.AddPatient(pat);
									}
									
									HipaaSent ++;
								}
							
					        for(hipaaObject hsig : SentAwayHIPAA)
					        {
					        	patientObject pat = db.GetPatient(hsig.Pat_ID);
					        	db.RemovePatient(pat);
					        }
						}
						else
						{
							message = new NotifyMessage("Cannot Connect to Server. Is Data/Wifi On?");
							message.worked = false;
						}
					}
				}
				else
				{
					message = new NotifyMessage("Cannot Connect to Server. Is Data/Wifi On?");
					message.worked = false;
	
					logIt.Debug("BackgroundService: failed");
				}
				
				// Replaces the "Communicating" text with a success headline and three count lines,
				// which switches the notification to inbox style.
				if(message.worked)
				{
					message.message = "Synced with FSI server";
					message.lines.add(ScriptRec + " Prescriptions Retrieved");
					message.lines.add(SigSent + " Rx Signatures Sent");
					message.lines.add(HipaaSent + " HIPAA Signatures Sent");
					logIt.Debug("BackgroundService: worked");
				}
			}
			catch(SimpleException e)
			{
				// Any failure keeps the partial counts but overwrites the headline with the
				// exception's message. SimpleException is logged at info level, anything else at
				// error level.
				message.message = e.getLocalizedMessage();
				message.worked = false;
	
				Log.i("FSI RxPad", "Unable to complete background communication", e);
			}
			catch(Exception e)
			{
				message.message = e.getLocalizedMessage();
				message.worked = false;
	
				Log.e("FSI RxPad", "Unable to complete background communication", e);
			}
			finally
			{
				// Close errors are ignored so the notification is still posted every cycle,
				// success or failure.
				try{db.Close();}catch(Exception e){}
				
				UpdateNotify(message);
			}
			
			// Counts go out as event values even when zero.
			gaTracker.RecordEvent(NFY_CAT_ID, "Retrieve Data", "Prescription", (long) ScriptRec);
			gaTracker.RecordEvent(NFY_CAT_ID, "Send Data", "Prescription", (long) SigSent);
			gaTracker.RecordEvent(NFY_CAT_ID, "Send Data", "Patient", (long) HipaaSent);
			
			// Refreshes cached settings so the loop condition and next sleep interval see changes
			// made elsewhere.
			preferences.ReloadPreferences(this);
		}
	}
	
	/**
	 * Builds and posts the single status notification. Any exception is caught and logged so a
	 * notification failure never ends the sync loop.
	 */
	private void UpdateNotify(NotifyMessage msg)
	{
        try
        {
           	final Context context = getApplicationContext();
	       	
	    	//get the activity that opens up when we touch the notification
	        if(null==toLaunch)
	        	toLaunch = new Intent(context, main.class);

	        // Tapping the notification opens the main activity; the Intent is built once and
	        // reused.
	        PendingIntent pending = PendingIntent.getActivity(context, 0, toLaunch, 0);
	        
	        Notification.Builder nb = null;
	        
	        //use the channel-aware builder on version 26 and up
	        if(Build.VERSION.SDK_INT >= 26)
	        	nb = new Notification.Builder(context, NFY_CAT_ID);
	        else
	        	nb = new Notification.Builder(context);

	    	nb.setLocalOnly(true);
	        nb.setSmallIcon(R.mipmap.ic_launcher_round);
	        nb.setCategory(Notification.CATEGORY_PROGRESS);
	        nb.setOngoing(true);
	        nb.setAutoCancel(true);
	        
	        //set up to use the channel id
	        if(Build.VERSION.SDK_INT >= 26)
	        	nb.setChannelId(NFY_CAT_ID);
	        
	        try
	        {
	        	// Decoded once and cached; if decoding fails, the notification is posted without a
	        	// large icon.
	        	if(null==largeIcon)
	        		largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		        
	        	if(largeIcon != null)
	        		nb.setLargeIcon(largeIcon);
	        }
	        catch(Exception e)
	        {
	        	Log.e("FSI", "Unable to retrieve/set notification icon", e);
	        }
							        
	        nb.setContentText(msg.message);
	        nb.setContentIntent(pending);
	        
	        // Only successful cycles add lines, so failures show a plain one-line notification.
	        if(msg.lines.size() > 0)
	        {
	        	Notification.InboxStyle cb = new Notification.InboxStyle();
	        	cb.setBigContentTitle(msg.message);

	        	for(int i=0;i<msg.lines.size();i++)
	        	{
	        		cb.addLine("\n" + msg.lines.get(i));
	        	}
	        	
	        	nb.setStyle(cb);
	        }
	        
			Notification notification = nb.build();
						
	    	notifier.notify(NOTIFYID, notification);
        }
        catch(Exception e)
        {
        	Log.e("Avery", "Exception during notification building", e);
        }
        	
	}
}
