/*
 * Turns the device into a full-screen signature pad that a pickup server drives over WiFi.
 * onCreate lets the subclass pick the layout, wires both buttons and starts ServerThread, which
 * opens a pickupSocket, binds it, accepts one connection and shows the text it receives. Done
 * sends the drawn points on a background thread and, when that succeeds, waits two seconds and
 * relaunches the activity; Cancel writes a reset and relaunches. The socket, position and method
 * fields are shared by these threads, and DispEx puts the last recorded step into its error text.
 * Pausing, stopping or finishing sends a cancel to a connected server and closes the socket.
 */
package com.gartalin.rxpad.pickup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.SimpleException;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.tcp.pickupSocket;
import com.gartalin.rxpad.views.signatureView;

import java.io.IOException;
import java.net.SocketException;

public abstract class signActivity extends Activity
	{
	/**
	 * Holds the latest send or reset thread; each button click replaces it.
	 */
	private Thread SendSignature;
	/**
	 * Stays null until ServerThread creates it, so every reader checks for null first.
	 */
	private pickupSocket socket;
	private signatureView sigView;
	/**
	 * position is overwritten before each risky step of whichever thread is running, and method is
	 * set only in catch blocks, so method can still be null when DispEx reports it.
	 */
	private String position, method;
	
	/**
	 * Returns the correct activity based on the preferences.
	 * 
	 * @param context Context used to build the intent
	 * @return Intent for the signature activity of the chosen orientation
	 */
	public static Intent getSignIntent (Context context)
		{
		// Portrait is the default, and any orientation other than the three checked below falls
		// through to it.
		Intent in = new Intent(context, signPortrait.class);
		if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.REV_PORTRAIT)
			in = new Intent(context, signRevPortrait.class);
		else if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.LANDSCAPE)
			in = new Intent(context, signLandscape.class);
		else if (preferences.getSignatureOrientation() == preferences.SIGORIENTATION.REV_LANDSCAPE)
			in = new Intent(context, signRevLandscape.class);
		return in;
		}
	
	/**
	 * Sets the content view, depending on which
	 * orientation (Landscape/Portrait) it is.
	 */
	public abstract void setView ();

	@Override
	public void onCreate (Bundle savedInstanceState)
		{
		preferences.setStyle(this);
		super.onCreate(savedInstanceState);
		try
			{
			// Must come before setView, because Android rejects window feature requests once
			// setContentView has run.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Every subclass layout must supply sig_view, sig_done, sig_cancel and sig_text, since
			// those lookups are used without null checks.
			setView();
			HideUI();

			// Signature view
			sigView = (signatureView) findViewById(R.id.sig_view);
			sigView.setKeepScreenOn(preferences.getScreenOn());

			// Buttons
			findViewById(R.id.sig_done).setOnClickListener(ButtonListener);
			// Both buttons share one listener, which tells them apart by view id.
			findViewById(R.id.sig_cancel).setOnClickListener(ButtonListener);

			setTitle("Pickup Signature Pad");
			
			// Started last so the view and listeners exist before text arrives; a Thread can be
			// started only once, so this instance's ServerThread runs at most one time.
			ServerThread.start();
			}
		catch (Exception ex)
			{
			diagnostics.DispException(this, "onCreate", ex.toString(), null, ex);
			}
		}

	@Override
	public void onStart ()
		{
		super.onStart();
		}

	@Override
	public void onResume ()
		{
		super.onResume();
		
		// Registers this activity as the current one for the static diagnostics and dialogs
		// helpers on every resume.
		new diagnostics.SharedData();
        diagnostics.SharedData.activity = this;
        
        new dialogs.SharedData();
        dialogs.SharedData.activity = this;
		}

	@Override
	protected void onPause ()
		{
		super.onPause();
		// Leaving the foreground ends the pad; finish cancels the session and closes the socket.
		this.finish();
		}

	@Override
	public void onStop ()
		{
		super.onStop();
		this.finish();
		}
	
	/**
	 * Method called when we get the text from the server over WiFi.
	 * Sets the text and gets rid of toolbars and such.
	 * 
	 * @param msg Text received from the server
	 */
	private void SetText (final String msg)
		{
		// Called from ServerThread, so the view change is posted to the UI thread; the Thread
		// wrapper is only used as a Runnable and is never started.
		this.runOnUiThread(new Thread(new Runnable()
			{
			public void run ()
				{
				((TextView) findViewById(R.id.sig_text)).setText(msg);
				HideUI();
				// Removes the "Connection Made" dialog that ServerThread showed.
				diagnostics.DismissDialog(signActivity.this);	
				}
			}));
		}
	
	/**
	 * Called when we finish sending a signature,
	 * just a little thank you and then it resets itself.
	 * 
	 * @throws IOException
	 */
	private void DoneSending () throws IOException
		{
		// Runs on its own thread so the two-second wait does not hold up the thread that sent the
		// signature.
		new Thread(new Runnable()
			{
			public void run ()
				{
				try
					{
					diagnostics.DispDialog(signActivity.this, "Pickup Signature Pad", "Thank you.\nWill be ready again in 2 seconds.", false);
					socket.Close();
						
					Thread.sleep(2000);
						
					RestartActivity();
					}
				catch (Exception ex)
					{
					DispEx(ex.toString());
					}
				}
			}).start();
		}
	
	/**
	 * Closes the server and automatically restarts the
	 * server and reopens the activity on a background thread.
	 */
	public void RestartActivity ()
		{
		// Runs in the background because it may block while joining ServerThread.
		new Thread(new Runnable()
			{
			public void run ()
				{		
				try
					{
					position = "Dismiss";
					diagnostics.DismissDialog(signActivity.this);
					
					// WIFI server
					position = "Close Server";
					if (socket != null && socket.isConnected())
						socket.Close();
						
					// Reuses the launching intent so the new pad gets the same action and extras,
					// with no transition animation.
					Intent _intent = getIntent();
					_intent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
					_intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					_intent.setAction (getIntent().getAction());
					
					// Wait for the server to close out
					boolean waiting = true;
					// join is retried whenever it throws, such as on InterruptedException; the
					// loop ends once join returns or ServerThread is not alive.
					while (waiting)
						{
						try
							{
							if (ServerThread != null && ServerThread.isAlive())
								ServerThread.join();
							waiting = false;
							}
						catch (Exception ex) { }
						}
						
					// finish runs first, cancelling and closing the old socket, and only then is
					// the fresh pad started.
					signActivity.this.finish();
					startActivity(_intent);
					}
				catch (Exception ex)
					{
					DispEx(ex.toString());
					}
				}
			}).start();
		}
	
	/**
	 * Server thread for the WiFi communication. How the Pad is activated.
	 */
	private Thread ServerThread = new Thread(new Runnable()
		{
		public void run ()
			{
			try
				{
				position = "Make New Socket";
				socket = new pickupSocket(signActivity.this);
				
				position = "Disp Dialog";
				// Shows the IP and port the server must connect to.
				diagnostics.DispDialog(signActivity.this, "Pickup Signature Pad", "Waiting for Connection...\nIP: " + socket.IPAddress() + ":" + preferences.getPickupPort() + "\nDevice: " + preferences.devname, true);
				
				position = "Bind Socket";
				// An already bound socket or a failed Bind both end in the WiFi message below.
				if (!socket.isBound() && socket.Bind())
					{
					position = "Accept Connection";
					// Blocks until the server connects; only one connection is accepted per
					// activity instance.
					socket.Accept();
						
					diagnostics.DispDialog(signActivity.this, "Pickup Signature Pad", "Connection Made\nReceiving Information", true);
						
					position = "Get Text from Socket";
					String msg = socket.GetText();
					
					position = "Set Text";
					SetText (msg);
					}
				else
					{
					DisplayFatalProblem("Pickup Signature Pad", "Wifi isn't enabled or isn't connected to the pharmacy's WiFi.");
					}
				}
			catch (SimpleException ex)
				{
				DisplayFatalProblem("Pickup Signature Pad", ex.getMessage() + "\n\nIf the problem persists, please call FSI.");
				}
			catch (SocketException ex)
				{
				// A SocketException is only recorded in method; nothing is shown and the thread
				// ends.
				method = "Start Thread (SocketEx)";
				}
			catch (IOException ex)
				{
				method = "Start Thread (IOEx)";
				DispEx(ex.toString());
				}
			catch (Exception ex)
				{
				method = "Start Thread (Ex)";
				// Picks the WiFi message by matching the exception text, so it depends on that
				// exact wording.
				if (ex.toString().toLowerCase().contains("wifi is not enabled"))
					DisplayFatalProblem("Pickup Signature Pad", "Wifi isn't enabled or isn't connected.");
				else
					DispEx(ex.toString());
				}
			}
		});
	
	/**
	 * onClickListener method for all the buttons on this page.
	 * Sending and resetting are handled here.
	 */
	private View.OnClickListener ButtonListener = new View.OnClickListener()
		{
		public void onClick (View v)
			{
			if (v.getId() == R.id.sig_done)
				{
				// Refuses to send an empty pad, meaning sigView has no points.
				if (sigView.points.size() == 0)
					{
					diagnostics.DispToast(signActivity.this, "Need a signature", false);
					return;
					}
				
				// Sent off the UI thread, because Android throws NetworkOnMainThreadException for
				// network I/O on the main thread.
				SendSignature = new Thread(null, SendSigRunnable, "SendSignature");
				SendSignature.start();
				}
			else if (v.getId() == R.id.sig_cancel)
				{
				SendSignature = new Thread(null, SendReset, "SendReset");
				SendSignature.start();
				}
			}
		};
		
	/**
	 * Sends the given signature points back to the server to pair with patient data.
	 */
	private Runnable SendSigRunnable = new Runnable()
		{
		public void run ()
			{
			try
				{
				// Does nothing at all, with no message, unless the socket exists and is both
				// connected and bound.
				if (socket != null)
					{
					if (socket.isConnected() && socket.isBound())
						{
						position = "Display Dialog";
						diagnostics.DispDialog(signActivity.this, "Pickup Signature Pad", "Please wait.\nSending signature to server.", true);
						
						position = "Send Signature";
						if (socket.SendSignature(sigView.points))
							{
							position = "Done Sending";
							DoneSending();
							}
						else
							{
							// A false result gives a non-fatal dialog, whose button resets the
							// pad.
							DisplayProblem("Pickup Signature Pad", "Problem Sending Signature.");
							}
						}
					}
				}
			catch (SocketException ex)
				{
				method = "Pickup Send Signature";
				if (ex.getMessage().toLowerCase().contains("etimedout"))
					DisplayProblem("Pickup Signature Pad", "The connection with the server timed out.\nThe signature was likely canceled on the server or wifi got disconnected.");
				else
					DispEx(ex.toString());
				}
			catch (Exception ex)
				{
				method = "Pickup Send Signature";
				String msg = ex.toString();
				
				// The cause is chosen by matching the lowercased exception text; an unmatched
				// message goes to DispEx as a fatal error.
				if (msg.toLowerCase().contains("timed out"))
					DisplayProblem("Pickup Signature Pad", "The connection with the server timed out.\nThe signature was likely canceled on the server.");
				else if (msg.toLowerCase().contains("broken pipe"))
					DisplayProblem("Pickup Signature Pad", "Socket No Longer Connected.\nThe signature was likely canceled on the server.");
				else if (msg.toLowerCase().contains("nothing received from socket"))
					DisplayProblem("Pickup Signature Pad", "Connection with server has been closed.\nThe signature was likely canceled on the server.");
				else
					DispEx(ex.toString());
				}
			}
		};
	
	/**
	 * Cancel path: tells the server to reset and relaunches the pad, again only when the socket is
	 * bound and connected.
	 */
	private Runnable SendReset = new Runnable()
		{
		public void run ()
			{
			if (socket != null)
				{
				if (socket.isBound() && socket.isConnected())
					{
					try
						{
						socket.WriteReset();
						RestartActivity();
						}
					catch (SocketException ex)
						{
						method = "Pickup Send Signature";
						if (ex.getMessage().toLowerCase().contains("etimedout"))
							DisplayProblem("Pickup Signature Pad", "The connection with the server timed out.\nThe signature was likely canceled on the server or wifi got disconnected.");
						else
							DispEx(ex.toString());
						}
					catch (Exception ex)
						{
						method = "Send Reset";
						String msg = ex.toString();
						if (msg.toLowerCase().contains("timeout"))
							DisplayProblem("Pickup Signature Pad", "The connection with the server timed out.\nThe signature was likely canceled on the server.");
						else if (msg.toLowerCase().contains("broken pipe"))
							DisplayProblem("Pickup Signature Pad", "Socket No Longer Connected.\nThe signature was likely canceled on the server.");
						else if (msg.toLowerCase().contains("nothing received from socket"))
							DisplayProblem("Pickup Signature Pad", "Connection with server has been closed.\nThe signature was likely canceled on the server.");
						else
							DispEx(ex.toString());
						}
					}
				}
			}
		};
	
	/**
	 * Closes out the sockets/server and then closes the activity.
	 */
	@Override
	public void finish ()
		{
		try
			{
			position = "?";
			if (socket != null)
				{
				position = "Is Connected";
				if (socket.isConnected())
					{
					position = "Write Error";
					// Tells a still-connected server that the pad is closing, then pauses 10 ms
					// before the socket is closed.
					socket.WriteCancel();
					Thread.sleep(10);
					}
							
				position = "Close Socket";
				socket.Close();
				}
			}
		catch (Exception ex)
			{
			
			}
		finally
			{
			// Done in finally so that super.finish runs even when the cancel or the close throws.
			getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getIntent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			super.finish();
			}
		}
	
	/**
	 * Dispatches any exception that might have been caught.
	 * 
	 * @param msg The exception to display to the user
	 */
	private void DispEx(String msg)
		{
		diagnostics.DismissDialog(this);
		// For example, an IOException while reading produces "In: Start Thread (IOEx)", then "At:
		// Get Text from Socket", then the exception text.
		DisplayFatalProblem("Exception", "In: " + method + "\nAt: " + position + "\n" + msg);
		}
	
	/**
	 * Hides all extra UI elements (toolbars, navigation) in
	 * a cross-OS compatible manner.
	 */
	private void HideUI ()
		{
		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  		// Below API 16 only low profile applies, and 16 to 18 add fullscreen; on 19 and up the
  		// value is replaced, not combined, so API 21 gets IMMERSIVE_STICKY with HIDE_NAVIGATION.
  		int uiOptions = Build.VERSION.SDK_INT >= 16 ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_LOW_PROFILE;
    	if (Build.VERSION.SDK_INT >= 19)
    		uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    	getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}
	
	/**
	 * Non-fatal: the dialog's button resets the pad.
	 */
	private void DisplayProblem (final String title, final String msg)
		{
		DisplayProblem(this, title, msg, false);
		}
	
	/**
	 * Fatal: the dialog's button closes the pad.
	 */
	private void DisplayFatalProblem (final String title, final String msg)
		{
		DisplayProblem(this, title, msg, true);
		}
	
	private void DisplayProblem (final Activity activity, final String title, final String msg, final boolean IsException)
		{
		// Can be called from any thread; the dialog is built on the UI thread.
		activity.runOnUiThread(new Thread(new Runnable()
			{
			public void run ()
				{
				diagnostics.DismissDialog(null);
				
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
				ad.setTitle(title);
				ad.setMessage(msg);
				
				ad.setNeutralButton(IsException ? "Close Signature Pad" : "Reset Signature Pad",
					new DialogInterface.OnClickListener()
						{
						public void onClick (DialogInterface d, int which)
							{
							// Reset the pad for a problem, close it for a fatal one
							d.dismiss();
							
							// A problem relaunches the pad, while a fatal problem finishes the
							// activity.
							if (!IsException)
								RestartActivity();
							else if (IsException)
								activity.finish();
							}
						}
					);
				
				Dialog dialog = ad.create();
				// Not cancelable, so the pad stays blocked until its single button is pressed.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				
				dialog.show();
				}
			}));
		}
	}
