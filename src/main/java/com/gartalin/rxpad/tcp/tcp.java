package com.gartalin.rxpad.tcp;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.gartalin.rxpad.constants;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.googleAnalytics;
import com.gartalin.rxpad.objects.SimpleException;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.singleScriptObject;

import java.util.ArrayList;
import java.util.Locale;

public class tcp {
	/**
	 * Shared by every runnable. Each run() sets it first, so the most recently started transfer
	 * decides whether progress messages also pop up a dialog.
	 */
	private static boolean Important;
	
	private static void dispMsg(String msg, Object...args) {
		msg = String.format(Locale.US, msg, args);
		diagnostics.UpdTextView(null, null, msg);
		
		// Then, show in dialog if Important
		if (Important) {
			diagnostics.DispDialog(null, "Communication", msg, false);
		}
	}
	
	/**
	 * Unformatted overload. Use it for text that may contain '%', such as exception messages,
	 * which the format overload would misread.
	 */
	private static void dispMsg(String msg) {
		diagnostics.UpdTextView(null, null, msg);
		
		if (Important) {
			diagnostics.DispDialog(null, "Communication", msg, false);
		}
	}
	
	/**
	 * Always shows a dialog, whatever Important is set to.
	 */
	private static void dispEx(String msg) {
		diagnostics.DispMsgDialog(null, "Connection Problem", msg + "\n\nIf problem persists, please call FSI.");
	}
	
	
	// Runnable classes
	public static class RunSendData implements Runnable {
		private final Activity activity;
		private final boolean ShowDialog;
		private final googleAnalytics gaTracker;
		private final String gaCategory;
		
		/**
		 * Reset at the start of run() and filled in only after a completed session. They count
		 * signatures removed from the device, including ones removed without being sent.
		 */
		int NumOfRxSigs, NumOfPatSigs;
		
		public RunSendData(final Activity activity, boolean showDialog, final String gaCategory) {
			this.activity = activity;
			this.ShowDialog = showDialog;
			this.gaTracker = new googleAnalytics(activity);
			this.gaCategory = gaCategory;
			
			this.NumOfRxSigs = 0;
			this.NumOfPatSigs = 0;
		}

		@Override
		public void run() {
			try {
				this.NumOfRxSigs = 0;
				this.NumOfPatSigs = 0;
				
				tcp.Important = ShowDialog;
				
				// Looper.prepare() throws if this thread already has a Looper, so each runnable
				// must run on a fresh worker thread and run only once per thread.
				Looper.prepare();
				tcp.dispMsg("Sending Signatures");
				
				baseDatabaseObject db = baseDatabaseObject.GetDatabase(this.activity);
				
				ArrayList<signatureObject> RxSigs = db.GetSignatures();
				ArrayList<hipaaObject> PatSigs = db.GetHSignatures();
				// When both lists are empty, no connection is opened.
				int totalSigs = (RxSigs.size() + PatSigs.size());
				
				if (totalSigs > 0) {
					
					deliverySocket sock = new deliverySocket(this.activity, this.ShowDialog);
					if (sock.Connect()) {
						
						ArrayList<signatureObject> sentSigs = new ArrayList<signatureObject>();
						ArrayList<scriptObject> sentScripts = new ArrayList<scriptObject>(); // Scripts of sub-signature groups that were sent
						ArrayList<hipaaObject> undoHSigs = new ArrayList<hipaaObject>(); // HIPAA signatures that do not have an accompanying image and thus need to have their info deleted
						ArrayList<signatureObject> undoSigs = new ArrayList<signatureObject>(); // Delivery signatures that do not have an accompanying image and thus need to be undone
						
						// Send out delivery signatures first
						for (signatureObject sig : RxSigs) {
							try {
								// Do we have an image to go with this signature? If not, we have a problem.
								if (db.SigFileExists(sig)) {
									ArrayList<scriptObject> scripts = db.GetScripts("sig_id", String.valueOf(sig.ID));
									//  If there are no scripts, we this really shouldn't happen, so
									//    we should clean up the signature so we don't try to send an
									//	  "empty" signature.
									int sentScriptCount = scripts.size(); 
									if (sentScriptCount > 0) {
										
										// We can't have more than 100 scripts per signature, 
										//   so we have to split the data into groups.
										if (sentScriptCount > constants.SCRIPTLIMIT) {
											tcp.dispMsg("Over the limit of scripts for a single signature. Will split delivery signature %d into multiple sub-signatures.", sig.ID);
											
											// Put the scripts list into groups of 100 or less
											ArrayList<ArrayList<scriptObject>> groups = new ArrayList<ArrayList<scriptObject>>();
											ArrayList<scriptObject> group = new ArrayList<scriptObject>();
											for (int s = 0; s < scripts.size(); s++) {
												group.add(scripts.get(s));
												if (group.size()== constants.SCRIPTLIMIT) {
													groups.add(group);
													group = new ArrayList<scriptObject>();
												}
											}
											if (group.size() > 0) {
												groups.add(group);
											}
											tcp.dispMsg("  We've split signature's scripts into %d groups", groups.size());
											
											// We've split the scripts into groups, so send each item in 'groups` 
											// separately, in the same signature object.
											boolean fail = false;
											for (ArrayList<scriptObject> groupItem : groups) {
												if (groupItem.size() > 0) {
													if (sock.SendSignature(sig, groupItem)) {
														sentScripts.addAll(groupItem);
													} else {
														// Failed to send one of the sub-groups; keep going with the rest.
														tcp.dispMsg("Unable to send delivery signature %d with a group of scripts", sig.ID);
														fail = true;
													}
												}
											}
											
											// If we haven't failed, then we must have been successful in 
											//  sending all the groups.
											if (!fail) {
												tcp.dispMsg("Sent all sub-signatures for delivery signature %d", sig.ID);
												sentSigs.add(sig);
												
												// Take this signature's scripts back out of "sentScripts".
												for (ArrayList<scriptObject> groupItem : groups) {
													sentScripts.removeAll(groupItem);
												}
											}
										} else {
											if (sock.SendSignature(sig, scripts)) {
												tcp.dispMsg("Delivery signature %d sent to server", sig.ID);
												sentSigs.add(sig);
											} else {
												tcp.dispMsg("Failed to send delivery signature %d", sig.ID);
											}
										}
									} else {
										// No scripts belong to this signature; add it to 'sentSigs' so it is
										//   cleaned up below instead of left as an orphaned file on the 
										//   local device.
										tcp.dispMsg("No scripts found for delivery signature %d, will clean", sig.ID);
										// A signature with no scripts is never sent, but it still
										// goes through the removal below.
										sentSigs.add(sig);
									}
								} else {
									tcp.dispMsg("Could not find the signature image file for delivery signature %d, undoing signature", sig.ID);
									
									// No image file for this signature, so undo it.
									undoSigs.add(sig);
								}
							} catch (Exception ex) {
								Log.e("FSI RxPad", "Unable to send delivery signature", ex);
								tcp.dispEx("Unable to send delivery signature # " + sig.ID + "\n\n" + ex.toString());
								tcp.dispMsg("***** Unable to send delivery signature # " + sig.ID + " *****");
							}
						}
						
						// Send out any HIPPA signatures next
						// HIPAA signatures that were sent or have no patient, and thus get removed
						ArrayList<hipaaObject> sentHSigs = new ArrayList<hipaaObject>();
						for (hipaaObject hsig : PatSigs) {
							patientObject pat = db.GetPatient(hsig.Pat_ID);
							// A missing patient is treated as sent, so the HIPAA signature is
							// removed without being submitted.
							if (pat != null && pat.ID > 0) {
								
								// Do we have an image to go with this signature? If not, we have a problem.
								if (db.HSigFileExists(hsig)) {
									
									if (sock.SendHIPAASig(hsig, pat)) {
										tcp.dispMsg("HIPAA signature %d sent", hsig.ID);
										sentHSigs.add(hsig);
									} else {
										tcp.dispMsg("Failed to send HIPAA signature %d", hsig.ID);
									}
									
								} else {
									tcp.dispMsg("Could not find the signature image file for HIPAA signature %d, undoing signature", hsig.ID);
									
									// HIPAA signature has no accomanying sig file...should never 
									//   happen, but if it does, don't submit it and delete the db entry.
									undoHSigs.add(hsig);
								}
								
							} else {
								tcp.dispMsg("Could not find the patient for HIPAA signature %d, removing signature", hsig.ID);
									
								// HIPAA signature has no accomanying patient data record...should 
								//   never happen, but if it does, don't submit it and delete the 
								//   database entry.
								sentHSigs.add(hsig);
							}
						}
						
						// Send a "goodbye" to the server, I'm done sending
						sock.SendEnd();
						sock.Disconnect();
						
						// Now, undo _all_ the signatures that have no accompanying signature image file
						//   -- Order doesn't matter here at all
						for (signatureObject sig : undoSigs) {
							if (!db.UndoSignature(sig)) {
								// Not a show stopper, but the data will still be on the local device.
								tcp.dispMsg("Unable to properly undo delivery signature %d", sig.ID);
							}
						}
						for (hipaaObject hsig : undoHSigs) {
							if (!db.UndoHSignature(hsig)) {
								// Not a show stopper, but the data will still be on the local device.
								tcp.dispMsg("Unable to properly undo HIPAA signature %d", hsig.ID);
							}
						}
						
						// Remove the sent scripts from this device, before removing the signatures.
						for (scriptObject script : sentScripts) {
							// Fetches the device's own copy by script number and fill number
							// before removing it.
							singleScriptObject S = db.GetSScript(script.Num(), script.FillNum()); // Get the scriptObjects from the device
							if (!db.RemoveScript(S)) {
								// This isn't a show stopper, but annoying to report back to the user
								//   because the data will, at this point, be out on the server and
								//   retrievable by the user, not just on the local device.
								tcp.dispMsg("Script %s uploaded to server but failed to remove from device.", script.Num());
							}
						}
						
						// Remove the HIPAA signatures that were sent or have no patient
						for (hipaaObject hsig : sentHSigs) {
							// The patient's HIPAA flags are cleared only when the signature record
							// was actually removed.
							if (db.RemoveHSignature(hsig)) {
								patientObject pat = db.GetPatient(hsig.Pat_ID);
								if (pat != null && pat.ID > 0) {
									// Patient no longer needs a HIPAA signature
									pat.HipaaRequired = false;
									pat.HSIG_ID = 0;
									db.AddPatient(pat);
								}
							} else {
								// The signature stays on the local device.
								tcp.dispMsg("HIPAA signature %d uploaded to server but failed to remove from device.", hsig.ID);
							}
						}
						
						// Now that scripts are gone, remove signatures
						for (signatureObject sig : sentSigs) {
							if (!db.RemoveSignature(sig)) {
								// This isn't a show stopper, but annoying to report back to the
								//   user because the data will, at this point, be out on the server and
								//   retrievable by the user, not just on the local device.
								tcp.dispMsg("Delivery signature %d uploaded to server but failed to remove from device.", sig.ID);
							}
						}
						
						this.NumOfRxSigs = sentSigs.size();
						this.NumOfPatSigs = sentHSigs.size();
						
						// Log successfully uploaded signatures
						if (RxSigs.size() > 0) {
							this.gaTracker.RecordEvent(this.gaCategory, "Send Data", "Prescription", (long) this.NumOfRxSigs);
						}
						
						if (PatSigs.size() > 0) {
							this.gaTracker.RecordEvent(this.gaCategory, "Send Data", "Patient", (long) this.NumOfPatSigs);
						}
						
						tcp.dispMsg("Done sending signatures");
					} else {
						tcp.dispMsg("Unable to connect");
					}
				} else {
					tcp.dispMsg("Nothing to Send");
					diagnostics.UpdTextView(null, null, "\n");
				}
			} catch (SimpleException ex) {
				Log.i("FSI RxPad", "Unable to send data", ex);
				tcp.dispMsg(ex.getMessage());
			} catch (Exception ex) {
				Log.e("FSI RxPad", "Unable to send data", ex);
				tcp.dispEx(ex.getMessage());
			} finally {
				diagnostics.UpdTextView(null, null, "\n");
				diagnostics.DismissDialog(this.activity);
			}
		}
	}
	
	public static class RunRetrieveData implements Runnable {
		private final Activity activity;
		private final boolean ShowDialog;
		private final googleAnalytics gaTracker;
		private final String gaCategory;
		
		int NumOfRxs;
		
		public RunRetrieveData(final Activity activity, boolean showDialog, final String gaCategory) {
			this.activity = activity;
			this.ShowDialog = showDialog;
			this.gaTracker = new googleAnalytics(activity);
			this.gaCategory = gaCategory;
			
			this.NumOfRxs = 0;
		}

		@Override
		public void run() {
			// Reset before the try so a failed run reports zero, not the previous count.
			this.NumOfRxs = 0;
			
			try {
				tcp.Important = this.ShowDialog;
				
				Looper.prepare();
				
				// Retrieve scripts
				deliverySocket sock = new deliverySocket(this.activity, this.ShowDialog);
				tcp.dispMsg("Retrieving Scripts");
				if (sock.Connect()) {
					this.NumOfRxs = sock.RetrieveScripts();
					String scrips = (this.NumOfRxs == 1) ? "script" : "scripts";
					tcp.dispMsg("Retrieved " + this.NumOfRxs + " " + scrips);
					sock.Disconnect();
				} else {
					tcp.dispMsg("Unable to connect");
				}
				// Shown even when the connection failed.
				tcp.dispMsg("Done Retrieving Scripts");
				
				// Log retrieval
				if (this.NumOfRxs > 0) {
					this.gaTracker.RecordEvent(this.gaCategory, "Retrieve Data", "Prescription", (long) this.NumOfRxs);
				}
			} catch (SimpleException ex) { 
				Log.i("FSI RxPad", "Unable to retrieve data", ex);
				tcp.dispMsg(ex.getMessage());
			} catch (Exception ex) {
				Log.e("FSI RxPad", "Unable to retrieve data", ex);
				tcp.dispEx(ex.getMessage());
			} finally {
				diagnostics.UpdTextView(null, null, "\n");
				diagnostics.DismissDialog(this.activity);
			}
		}
	}
}
