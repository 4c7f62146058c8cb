/*
 * Opens a TCP session from an Android device to a pharmacy server and exchanges fixed-width
 * packets, each starting with one letter, to download fill and delete prescription records into
 * the local database and to upload delivery and HIPAA signatures. Connect must run first. It picks
 * the LAN or WAN address from preferences depending on whether the device is on the pharmacy's
 * WiFi, retries up to three times, and, except during recovery, swaps version packets to set
 * serverVersion, which later decides field widths and minimum lengths. Every step updates the
 * shared position and method strings, so HandleException and the X error packet can report where a
 * failure happened. RetrieveScripts reads server packets in a loop and can reconnect partway
 * through on newer servers.
 */
package com.gartalin.rxpad.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.gartalin.library.java.net.TCPClient;
import com.gartalin.library.java.utils.StringUtils;
import com.gartalin.rxpad.constants;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.diagnostics.logIt;
import com.gartalin.rxpad.objects.SimpleException;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.signaturePoint;
import com.gartalin.rxpad.objects.singleScriptObject;
import com.gartalin.rxpad.preferences.preferences;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class deliverySocket {
    /**
     * Set by CheckIfLocal, with quotes removed, and only when the device is on an enabled WiFi
     * connection.
     */
    public String   CurrentSSID;
    /**
     * True when the current SSID matches the pharmacy SSID, or when no valid pharmacy SSID is
     * configured at all.
     */
    public boolean  IsLocalWifi;

	/**
	 * Parsed from the server's V reply in WriteVPacket; until then it holds the float default of
	 * zero, so version checks pick the oldest layouts. A RECOVER connect skips that exchange and
	 * keeps the value from the earlier handshake.
	 */
	private float						serverVersion;
	/**
	 * Sent in the V packet; "V" plus this value plus five spaces makes a 10-character packet.
	 */
	private static final float			TCP_CLIENT_VERSION		= 1.05f;
	/**
	 * Servers reporting a lower version make WriteVPacket return false, and Connect then refuses
	 * the session.
	 */
	private static final float			REQ_SERVER_VERSION		= 1.01f;
	
	/**
	 * Caps the number of points sent in one S packet; the count is written as three digits, and
	 * points past the cap are dropped.
	 */
	private static final int			MAXPOINTS				= 510;

	private final baseDatabaseObject	RxDb;
	/**
	 * ANDROID_ID of the device, sent right-aligned in 16 characters in the C, f and L packets.
	 */
	private String						SerialNumber;
	/**
	 * Label of the public operation in progress; together with position it ends up in X packets
	 * and error text.
	 */
	private String						method;
	private String						position;

	private final Context				context;
	/**
	 * When true, dispMsg also opens a dialog, and per-packet progress messages are shown.
	 */
	private final boolean				showDialog;

	/**
	 * Captured once in the constructor, so Connect checks the network state as it was when this
	 * object was built.
	 */
	private final NetworkInfo			netInfo;
    private boolean IsOnWifi;

	/**
	 * Replaced with a fresh TCPClient by each Connect call and by each failed attempt inside it.
	 */
	private TCPClient					socket;

	/**
	 * NORMAL does the full handshake, LICENSE is exempt from the local-WiFi-only rule, and RECOVER
	 * skips the version packet when reconnecting mid-download.
	 */
	public enum CONNECT_TYPE {
		NORMAL,
		LICENSE,
		RECOVER
	}

	/**
	 * Fails only when the connectivity service is unavailable; a missing active network is
	 * reported later, by CheckIfLocal during Connect.
	 */
	public deliverySocket(Context context, boolean showDialog) throws Exception {
		this.context = context;
		this.showDialog = showDialog;

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			throw new Exception("Problem: Cannot Get Connectivity Manager");
		}

		netInfo = connMgr.getActiveNetworkInfo();

		SerialNumber = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);

		position = "";
		method = "";

		RxDb = baseDatabaseObject.GetDatabase(context);
	}

	public boolean Connect() throws Exception {
		return Connect(CONNECT_TYPE.NORMAL);
	}

	/**
	 * Returns whether the socket ended up connected. It throws SimpleException for bad LAN/WAN
	 * settings, for the local-only rule, for a rejected version handshake, or when every attempt
	 * failed with an error message.
	 */
	public boolean Connect(CONNECT_TYPE ConnType) throws Exception {
		position = "First";
		String errMsg = "";
		socket = new TCPClient();

		position = "Check If Local";
		// CheckIfLocal throws when netInfo is null, so the check below only matters for a network
		// that exists but is not connected.
		CheckIfLocal();

		position = "Net Info Check";
		if (netInfo == null || !netInfo.isConnected()) {
			// No attempt is made here; the socket stays unconnected, so this message is thrown
			// near the end of the method.
			errMsg = "Unknown Network Connection";
		} else {
			InetSocketAddress address = null;
            boolean isLan = false;

			position = "Wifi Check";
			// LAN settings are used only when the device is on WiFi and that WiFi counts as local.
			if (IsOnWifi && IsLocalWifi) {
				if (preferences.getLANHostname() == null || 
                    preferences.getLANHostname().length() == 0 || 
                    preferences.getLANHostname().equals("0.0.0.0")) { // IP Set is rubbish
					throw new SimpleException("Local IP Not Set Correctly.\nPlease set this in Preferences.");
				}

				// Ports below 0 or above 65000 are rejected before any connect attempt.
				if (preferences.getLANPort() < 0 || preferences.getLANPort() > 65000) {
					throw new SimpleException("Local Port Not Set Correctly.\nPlease set this in Preferences.");
				}

				address = new InetSocketAddress(preferences.getLANHostname(), preferences.getLANPort());
                isLan = true;
			} else if (preferences.getCommLocalOnly() & ConnType != CONNECT_TYPE.LICENSE) {
				throw new SimpleException("Not connected to pharmacy's WiFi (" + preferences.getPharmSSID() + ") yet this device is required to use only the pharmacy's WiFi");
			}

			position = "Address Null Check";
			// No LAN address was chosen, so the WAN settings must be valid.
			if (address == null) {
				if (preferences.getWANHostname() == null || 
                    preferences.getWANHostname().length() == 0 || 
                    preferences.getWANHostname().equals("0.0.0.0")) {
					throw new SimpleException("Remote IP Not Set Correctly.\nPlease set this in Preferences.");
				} else if (preferences.getWANPort() < 0 || preferences.getWANPort() > 65000) {
					throw new SimpleException("Remote Port Not Set Correctly.\nPlease set this in Preferences.");
				}

				address = new InetSocketAddress(preferences.getWANHostname(), preferences.getWANPort());
			}

			position = "While Loop";
			int tries = 0;
			// Up to three attempts, each with a 2500 connect timeout and a 2500 ms pause between
			// failures.
			while (tries < 3 && !socket.isConnected()) {
				errMsg = "";

				position = "Connect";
				try {
					socket.Connect(address, 2500);
					position = "Set Timeouts";
                    // Preferences are reloaded so the timeouts use the latest saved values; the
                    // stored value is multiplied by 100, so 50 becomes 5000.
                    preferences.ReloadPreferences(context);

                    if( isLan )
                    {
                        socket.setLinger(true, preferences.lanTimeout * 100);
					    socket.setTimeout(preferences.lanTimeout * 100);
                    }
                    else
                    {
                        socket.setLinger(true, preferences.wanTimeout * 100);
					    socket.setTimeout(preferences.wanTimeout * 100);
                    }
				} catch (Exception e) {
					method = "Connect to server";
					// The exception becomes the pending error message, and the loop decides
					// whether to try again.
					errMsg = HandleException(e, method, position);
				}
				// A failed attempt closes the socket and builds a new TCPClient rather than
				// reusing the old one.
				if (!socket.isConnected()) {
					tries++;
					if (tries < 3) {
						socket.Close();

						// Pause for a bit
						final Thread m_oThread = Thread.currentThread();
						synchronized (m_oThread) {
							m_oThread.sleep(2500);
						}

						// Try again with a new socket
						position = "New Socket";
						socket = new TCPClient();
					}
				}
			} // while tries
		} // else netinfo valid

		if (socket.isConnected()) {
			// During recovery the version exchange is skipped, and serverVersion keeps the value
			// from the first handshake.
			if (ConnType != CONNECT_TYPE.RECOVER && !WriteVPacket()) {
				Disconnect();
				throw new SimpleException("Please apply the latest update on the FSI Server to continue using the Android Signature Pad program.");
			}
		}

		// errMsg is cleared at the top of each attempt, so only the last attempt's error is
		// reported.
		if (errMsg.length() > 0 && !socket.isConnected()) {
			throw new SimpleException(errMsg);
		}
		
		return socket.isConnected();
	}

	/**
	 * Needs a socket already connected by Connect; it sends the L packet and returns the server's
	 * ACK result, with failures rewrapped as SimpleException.
	 */
	public boolean LicensePad() throws Exception {
		try {
			if (!socket.isConnected()) {
				return false;
			}
			
			return WriteLPacket();
		} catch (Exception e) {
			method = "LicensePad";
			throw new SimpleException(HandleException(e, method, position));
		}
	}

	// Tracks disconnects and the time it took to receive scripts
	public int RetrieveScripts() throws Exception {
		// ctr counts F and D packets applied successfully; lastCtr and retry detect recoveries
		// that happen without progress in between.
		int ctr = 0;
		int lastCtr = 0;
		int retry = 0;
		boolean done = false;
		String pktType;

		int disconnects = 0;

		try {
			position = "Is Connected?";
			if (!socket.isConnected()) {
				return 0;
			}

			Calendar startDate = Calendar.getInstance();
			dispMsg("Connected to FSI Server");

			position = "Open Database";
			RxDb.Open();

			position = "Write Check Packet";
			dispMsg("Checking for any available prescriptions");
			int timeout = socket.getTimeout();
			// The check packet and each packet-type read get 100 times the normal timeout, since
			// the server may take a while before sending the next byte; reads of packet bodies use
			// the normal timeout.
			int longS = timeout * 100;
			socket.setTimeout( longS ); // Give More Time
			if (!WriteCPacket()) {
				dispMsg("Unable to check for scripts.");
				return ctr;
			}
			socket.setTimeout(timeout); // Set back

			for(;;) {
				// We've gotten all the packets
				if (done) {
					// Whole seconds plus one, so 1500 ms gives 1 and then 2 seconds.
					long elapsedTime = (Calendar.getInstance().getTimeInMillis() - startDate.getTimeInMillis()) / 1000;
					elapsedTime++; // Round it up to the next number

					int DeviceScripts = ctr - disconnects;
					String word = "scripts";

					String timeString = "second";
					if (elapsedTime != 1) {
						timeString += "s";
					}

					if (DeviceScripts == 1) {
						word = "script";
					}

					dispMsg(String.format(Locale.US, "Took %d %s to retrieve %d %s.", elapsedTime, timeString, DeviceScripts, word));

					if (disconnects > 0) {
						dispMsg(String.format(Locale.US, "  Recovered from %d disconnects", disconnects));
					}

					// Update The Date
                    preferences.ReloadPreferences(context);
					preferences.dateOfLastComm = Calendar.getInstance(Locale.US);

                    // Updating the date only
					preferences.SavePreferences(context);
					
					return DeviceScripts;
				}

				// A new script came through, so reset the retries
				if (ctr != lastCtr) {
					lastCtr = ctr;
					retry = 0;
				}

				// Only failures while reading or handling scripts can be recovered from
				boolean canRecover = true;

				try {
					position = "Read Packet Type";
					socket.setTimeout(longS);
					pktType = socket.Read(1);
					socket.setTimeout(timeout);

					position = "Handle Packet";
					int pktTypeInt = -1;
					// Maps E (end), F (fill), D (delete) and X (server error) to integers for the
					// switch below; any other text stays -1 and reaches the default case.
					switch (pktType) {
						case "E":
							pktTypeInt = 0;
							break;
						case "F":
							pktTypeInt = 1;
							break;
						case "D":
							pktTypeInt = 2;
							break;
						case "X":
							pktTypeInt = 3;
							break;
					}

					switch (pktTypeInt) {
						case 0: { // 'E':
							canRecover = false;
							position = "Handle Packet E";

							// The server has finished; the connection is closed and the next pass
							// prints the summary and returns.
							Disconnect();

							done = true;
							break;
						}
						case 1: { // 'F':
							position = "Handle Packet F";
							// Reads a fixed-size block; servers at 1.03 or above need 185 more
							// characters for the packet to count as complete.
							String pkt = socket.Read(constants.FPACKET.READ);
                            
                            int minLen = constants.FPACKET.NEED_1_00;
                            if( serverVersion >= 1.03f )
                            {
                                minLen += 185;
                            }

							// A short packet is reported and skipped without an ACK and without
							// being counted.
							if (pkt.length() < minLen) {
								dispMsg("Not enough data received for Fill Prescription (F) Packet");
							} else if (ReadFPacket(pkt)) {
								ctr++;
							}
							break;
						}
						case 2: { // 'D':
							position = "Handle Packet D";
							// Servers at 1.04 or above send 10-digit script numbers instead of 8,
							// so two more characters are needed.
							String pkt = socket.Read(constants.DPACKET.READ);

							int minPktLen = constants.DPACKET.NEED_1_00;
							if (serverVersion >= 1.04f) {
								minPktLen += 2;
							}

							if (pkt.length() < minPktLen) {
								dispMsg("Not enough data received in Delete Prescription (D) Packet");
							} else if (ReadDPacket(pkt)) {
								ctr++;
							}
							break;
						}
						case 3: { // 'X':
							canRecover = false;
							position = "Handle Packet X";
							// Reads 64 characters of server error text, logs and shows it, then
							// ends the loop normally and returns the count so far.
							String errMsg = "Error: " + socket.Read(64);
							
							Log.e("FSI", "Error received: " + errMsg);
							dispMsg(errMsg);
							
							diagnostics.ImportantMsg(null, null, "Error Received", errMsg);
							
							logIt.Error("Error received: " + errMsg);

							done = true;
							break;
						}
						// An unrecognised letter ends the download; the count so far is still
						// returned.
						default: {
							canRecover = false;
							position = "Handle Packet ???";
							String errMsg = "Unknown data was received from the server (" + pktType + ")";

							Log.e("FSI", errMsg);
							
							logIt.Error("Unknown Data: " + errMsg);

							done = true;
							break;
						}
					}
				} catch (Exception e) {
					Log.d("FSI-Debug", "Exception", e);

                    // 1.05+ stuff handles recovering from disconnects
					if (serverVersion < 1.05f) {
						dispMsg("Server version too old to support recovering from disconnect.");
						throw e;
					} else {
						if (!canRecover) {
							throw e;
						}

						// Already retried 5 times
						if (retry > 5) {
							dispMsg("Unable to recover. Please check the network connection between this device and the server");
							throw e;
						}

						dispMsg("Trying to recover a disconnect while retrieving scripts.");
						// Disconnect and reconnect
						try {

							Log.d("FSI-Debug", "Disconnecting");

							// Close failures are only logged, since a new socket is created by
							// Connect anyway.
							socket.Close();
						} catch (Exception e1) {
							// Ignore exceptions
							Log.d("FSI-Debug", "Unable to close connection to recover", e1);
						}

						try {
							// Make sure to wait
							synchronized (Thread.currentThread()) {
                                // Servers from 1.06 on get a shorter delay
                                if( serverVersion < 1.06f) {
								    Thread.currentThread().wait(3000);
                                }
                                else {

								    Thread.currentThread().wait(2000);
                                }
							}
						} catch (Exception ne) {
							Log.e("FSI-Debug", "Unable to wait", ne);
						}

						Log.d("FSI-Debug", "trying to recover from a disconnect");

						// RECOVER skips the V handshake; the f packet that follows tells the
						// server to resume where it left off.
						if (!Connect(CONNECT_TYPE.RECOVER)) {
							throw new Exception("Unable to recover, failed to reconnect", e);
						}
						else {
							// Send a packet to recover when we retrieve scripts again
							if( !WritefPacket() )
							{
								throw new Exception("Unable to recover, cannot write recover packet", e);
							}
						}

						dispMsg("Successfully recovered. Continuing on.");

						Log.d("FSI-Debug", "Recovered from disconnect");

						// successful recovering,
						disconnects++;
						retry++;

						// Explicitly restart the for loop
						continue;
					}
				}
			}
		} catch (SocketTimeoutException e) {
			method = "RetrieveScripts";
			throw new SimpleException("There was a connection problem.\nPlease try retrieving scripts again.\n\nIf problem persists, please call FSI.");
		} catch (Exception e) {
			method = "RetrieveScripts";
			throw new SimpleException(HandleException(e, method, position));
		} finally {
			// Runs on every exit, including the early return before the database is opened:
			// scripts older than the auto-clean age are removed, and a failure there is only
			// shown.
			if (RxDb != null) {
				// Auto Clean Scripts on Device
				try {
					dispMsg("Cleaning scripts older than " + preferences.getAutoClean() + " days on device");
					int CleanedScripts = RxDb.CleanScripts(preferences.getAutoClean());
					dispMsg("Cleaned " + CleanedScripts + " " + (CleanedScripts == 1 ? "script" : "scripts"));
				} catch (Exception e) {
					dispMsg("Unable to auto clean scripts: " + e.getMessage());
				}

				RxDb.Close();
			}
		}
	}

	/**
	 * Returns false, without sending anything, when there is no signature, its ID is 0, or there
	 * are no scripts. It then sends an R packet followed by an S packet and needs an ACK for each.
	 * On failure other than a timeout, an X packet describing the error goes to the server before
	 * the exception is rethrown.
	 */
	public boolean SendSignature(signatureObject Sig, List<scriptObject> Scripts) throws Exception {
		try {
			position = "Check for no signature";
			if (Sig == null || Sig.ID == 0) {
				dispMsg("No signature to send.");
				return false;
			}

			position = "Is Scripts Null";
			if (Scripts == null) {
				return false;
			}

			position = "Is Scripts Size < 1";
			if (Scripts.size() == 0) {
				return false;
			}

			// Backup then increase
			int timeout = socket.getTimeout();

			// The floor also applies to the value restored afterwards; for example, 700 is raised
			// to 1000 and later set back as 1000.
			if (timeout < 1000) {
				timeout = 1000; // Just a safety net
			}

			// Allows one timeout per script; for example, 4 scripts at 1000 give 4000.
			int maxTime = timeout * Scripts.size();

			socket.setLinger(true, maxTime);
			socket.setTimeout(maxTime);

			position = "Write Script Packet";
			try {
				if (!WriteRPacket(Sig, Scripts)) {
					throw new SimpleException("Problem sending Signature Scripts");
				}

				position = "Write Signature Packet";
				if (!WriteSPacket(Sig.Points)) {
					throw new SimpleException("Problem sending Signature Data");
				}
			} finally {
				// Runs even when a packet fails, so later calls don't keep the longer timeout.
				socket.setLinger(true, timeout);
				socket.setTimeout(timeout);
			}
		} catch (SocketTimeoutException e) {
			method = "Send Signature";
			throw new SimpleException("There was a connection problem.\nPlease try sending the signatures again.\n\nIf problem persists, please call FSI.");
		} catch (Exception e) {
			method = "Send Signature";
			String errMsg = HandleException(e, method, position);
			WriteXPacket(errMsg);

			throw new SimpleException(errMsg);
		}

		return true;
	}

	/**
	 * Objects equal to a freshly constructed instance count as empty and are not sent. A NAK on
	 * either packet returns false, while exceptions send an X packet and are rethrown.
	 */
	public boolean SendHIPAASig(hipaaObject Hipaa, patientObject Patient) throws Exception {
		try {
			position = "Check if HIPAA Exists";
			if (Hipaa == null || Hipaa.equals(new hipaaObject())) {
				return false;
			}

			position = "Check if Patient Exists";
			if (Patient == null || Patient.equals(new patientObject())) {
				return false;
			}

			// Backup then increase
			int timeout = socket.getTimeout();

			if (timeout < 1000) {
				timeout = 1000; // Just a safety net
			}

			// Five times the normal timeout, with the same floor of 1000 as SendSignature.
			int maxTime = timeout * 5;

			socket.setLinger(true, maxTime);
			socket.setTimeout(maxTime);

			try {
				position = "Write HIPAA Packet";
				if (!WriteHPacket(Hipaa, Patient)) {
					return false;
				}

				position = "Write HIPAA Signature Packet";
				if (!WriteSPacket(Hipaa.Points)) {
					return false;
				}
			} finally {
				socket.setLinger(true, timeout);
				socket.setTimeout(timeout);
			}

			return true;
		} catch (SocketTimeoutException e) {
			method = "Send HIPAA Signature";
			throw new SimpleException("There was a connection problem.\nPlease try sending the HIPAA signatures again.\n\nIf problem persists, please call FSI.");
		} catch (Exception e) {
			method = "Send HIPAA Signature";
			String errMsg = HandleException(e, method, position);
			WriteXPacket(errMsg);

			throw new SimpleException(errMsg);
		}
	}

	/**
	 * Sends the E packet; on failure an X packet is attempted on the same socket before
	 * rethrowing.
	 */
	public void SendEnd() throws Exception {
		try {
			WriteEPacket();
		} catch (Exception e) {
			method = "Send End";
			String errMsg = HandleException(e, method, position);
			WriteXPacket(errMsg);

			throw new SimpleException(errMsg);
		}
	}

	/**
	 * Does nothing when the socket is not connected, so it can be called more than once.
	 */
	public void Disconnect() throws Exception {
		if (!socket.isConnected()) {
			return;
		}

		socket.Close();
	}

	/**
	 * Sends the V packet and reads a 10-character reply such as "V1.06     "; Float.parseFloat
	 * trims the trailing spaces. A reply not starting with V, or a version below
	 * REQ_SERVER_VERSION, returns false.
	 */
	private boolean WriteVPacket() throws Exception {
		if (!socket.isConnected()) {
			return false;
		}

		socket.Write("V" + TCP_CLIENT_VERSION + "     ");
		socket.Flush();

		String pkt = socket.Read(10);
		if (pkt.charAt(0) != 'V') {
			return false;
		}

		serverVersion = Float.parseFloat(pkt.substring(1));

		dispMsg("Server Comm Version: " + serverVersion);

		dispMsg("Device Comm Version: " + TCP_CLIENT_VERSION);

		return serverVersion >= REQ_SERVER_VERSION;
	}

	/**
	 * Layout: "C", the device name padded or cut to 6 characters, then the serial right-aligned in
	 * 16; for example, "PAD1" becomes "PAD1  ", and a longer serial keeps its last 16 characters.
	 */
	private boolean WriteCPacket() throws Exception {
		StringBuilder sb = new StringBuilder();

		if (!socket.isConnected()) {
			return false;
		}

		sb.append("C");
                
		sb.append((preferences.devname + "      ").substring(0, 6));
		sb.append(("                " + SerialNumber).substring(("                " + SerialNumber).length() - 16));

		socket.Write(sb.toString());
		socket.Flush();

		return true;
	}

	/**
	 * Same layout as the C packet but with lowercase f; it is sent only after a reconnect during
	 * RetrieveScripts.
	 */
	private boolean WritefPacket() throws Exception {
		StringBuilder sb = new StringBuilder();

		if (!socket.isConnected()) {
			return false;
		}

		sb.append("f");

		sb.append((preferences.devname + "      ").substring(0, 6));
		sb.append(("                " + SerialNumber).substring(("                " + SerialNumber).length() - 16));

		socket.Write(sb.toString());
		socket.Flush();

		return true;
	}

	/**
	 * Same layout as the C packet with L, followed by a wait for the server's ACK.
	 */
	private boolean WriteLPacket() throws Exception {
		StringBuilder sb = new StringBuilder();
		
		if (showDialog) {
			dispMsg("Sending Licensing Information");
		}

		sb.append("L");
                
		sb.append((preferences.devname + "      ").substring(0, 6));
		sb.append(("                " + SerialNumber).substring(("                " + SerialNumber).length() - 16));

		socket.Write(sb.toString());
		socket.Flush();
		
		// Read the ACK
		return socket.ReadASCIIAck();
	}

	/**
	 * Layout: R, date (8), time (4), pickup ID (20, blank when PickupId is null), pickup name
	 * (20), counseling flag, relation (2), script count (3), one number and fill pair per script,
	 * then the ID type (2).
	 */
	private boolean WriteRPacket(signatureObject Sig, List<scriptObject> Scripts) throws Exception {
		if (Scripts.size() == 0) {
			return false;
		}

		StringBuilder sb = new StringBuilder();

		if( showDialog )
		{
			dispMsg("Sending Delivery Signature # " + Sig.ID + ".");
		}

		sb.append("R");

		sb.append((Sig.Date + "        ").substring(0, 8));
		sb.append((Sig.Time + "    ").substring(0, 4));

		sb.append((((Sig.PickupId != null) ? (Sig.FSHPALID() + "                    ") : ("                    "))).substring(0, 20));
		sb.append((((Sig.PickupName != null) ? (Sig.PickupName + "                    ") : ("                    "))).substring(0, 20));

		// Counseling 1 is sent as R, 2 as Y, and any other value as N.
		switch (Sig.Counseling) {
			case 1:
				sb.append("R");
				break;
			case 2:
				sb.append("Y");
				break;
			default:
				sb.append("N");
				break;
		}

		sb.append((((Sig.RelationToPat != null) ? (Sig.RelationToPat + "  ") : ("  "))).substring(0, 2));

		// Zero-padded to three digits, so 7 becomes "007"; a count above 999 keeps only its last
		// three digits.
		sb.append(("000" + Scripts.size()).substring(("000" + Scripts.size()).length() - 3));
		
		int idSize = 8;
		if (serverVersion >= 1.04f) {
			idSize = 10;
		}
		
		for (scriptObject scr : Scripts) {
			// '[nnnnnnnn][ff][nnnnnnnn][ff]...
			sb.append(("0000000000" + scr.Num()).substring(("0000000000" + scr.Num()).length() - idSize));
			sb.append(("00" + scr.FillNumInt()).substring(("00" + scr.FillNumInt()).length() - 2));
		}

		sb.append(((Sig.FSHPALIDType() + "  ").substring(0, 2)));

		socket.Write(sb.toString());
		socket.Flush();

		// Read the ACK
		return socket.ReadASCIIAck();
	}

	/**
	 * Layout: H, date (8), time (4) and patient record number (8), each padded or cut to width,
	 * followed by a wait for the ACK.
	 */
	private boolean WriteHPacket(hipaaObject Hipaa, patientObject Patient) throws Exception {
		StringBuilder sb = new StringBuilder();

		if( showDialog )
		{
			dispMsg("Sending HIPAA Signature for patient " + Patient.Name);
		}

		sb.append("H");

		sb.append((Hipaa.Date + "        ").substring(0, 8));
		sb.append((Hipaa.Time + "    ").substring(0, 4));
		sb.append((Patient.PatRecNum + "        ").substring(0, 8));

		socket.Write(sb.toString());
		socket.Flush();

		// Read the ACK
		return socket.ReadASCIIAck();
	}

	/**
	 * A null or empty point list returns false without sending. Otherwise it sends S, a
	 * three-digit count, and then a pair of shorts per point.
	 */
	private boolean WriteSPacket(List<signaturePoint> Points) throws Exception {
		if (Points == null || Points.size() == 0) {
			return false;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("S");

		int num = Points.size();
		if (num > MAXPOINTS) {
			num = MAXPOINTS;
		}

		sb.append(("000" + num).substring(("000" + num).length() - 3));

		socket.Write(sb.toString());

		signaturePoint pt;
		short x, y;
		for (int i = 0; i < num; i++) {
			pt = Points.get(i);
			x = (short) pt.x;
			y = (short) pt.y;

			socket.Write(x);

			if (pt.isFirst) {
				// The first point of a stroke has 16000 added to y, which marks where a new stroke
				// starts.
				y += 16000;
			}

			socket.Write(y);
		} // for

		socket.Flush();

		// Read the ACK
		return socket.ReadASCIIAck();
	}

	private void WriteEPacket() throws IOException {
		socket.Write("E");
		socket.Flush();
	}

	/**
	 * Appends method and position to the message, splits it into 1024-character chunks, pads the
	 * last one with spaces, and sends each as its own X packet; 1500 characters become one full
	 * chunk and one of 476 characters plus 548 spaces.
	 */
	private void WriteXPacket(String err) throws IOException {
		String error = err + " in " + method + " @ " + position;
		int start, end;

		start = 0;

		while (start < error.length()) {
			end = start + 1024;
			if (end > error.length()) {
				end = error.length();
			}

			if (start >= end) {
				break;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(error.substring(start, end));
			while (sb.length() < 1024) {
				sb.append(" ");
			}

			socket.Write("X" + sb.toString());
			socket.Flush();
			
			start = end;
		} // while
	}
	
	/**
	 * The first 8 characters (10 for servers at 1.04 or above) are the script number, and the next
	 * 2 are the fill. Non-numeric text throws before the ACK. A script that is missing or cannot
	 * be deleted still gets an ACK, but returns false, so it isn't counted.
	 */
	private boolean ReadDPacket(String rcvd) throws Exception {
		String nums = "";
		String fill = "";
		int sz = 8;
		
		if (serverVersion >= 1.04f) {
			sz += 2;
		}
		
		nums = rcvd.substring(0, sz);
		fill = rcvd.substring(sz, sz + 2);
		long num_i = Long.parseLong(nums);
		int fill_i = Integer.parseInt(fill);
		
		boolean ret = false;
		
		singleScriptObject sScr = RxDb.GetSScript(nums, fill);
		if (sScr != null) {
			if (RxDb.RemoveScript(sScr)) {
				dispMsg("Removed Script " + sScr.Script.FriendlyNum() + "." + sScr.Script.FillNumInt());
				ret = true;
			} else {
				dispMsg("Unable to delete script " + num_i + "." + fill_i);
			}
		} else {
			dispMsg("Script " + num_i + "." + fill_i + " previously removed");
		}
		
		socket.SendASCIIAck();
		
		return ret;
	}

	/**
	 * Checks the length again and throws if it is short. The parser is chosen by server version:
	 * 1.04 and above, exactly 1.03, and anything else uses the 1.00 layout. The ACK is sent only
	 * after the script is stored. A failed add throws, and RetrieveScripts treats that as
	 * recoverable on 1.05+ servers.
	 */
	private boolean ReadFPacket(String rcvd) throws Exception {
        int minLen = constants.FPACKET.NEED_1_00;
        if( serverVersion >= 1.03f )
        {
            minLen += 185;
        }
		if (rcvd.length() < minLen) {
			throw new SimpleException("Unable to retrieve script, incorrect length " + rcvd.length() + ", needs to be at least " + minLen);
		}

		singleScriptObject sScr;
		if (serverVersion >= 1.04f) {
			sScr = singleScriptObject.fromTcp_1_04(rcvd);
		} else if (serverVersion == 1.03f) {
			sScr = singleScriptObject.fromTcp_1_03(rcvd);
		} else {
			sScr = singleScriptObject.fromTcp_1_00(rcvd);
		}

		if (sScr != null) {
			if (RxDb.AddSScript(sScr)) {
				dispMsg("Added Script " + sScr.Script.FriendlyNum() + "." + sScr.Script.FillNumInt());
				socket.SendASCIIAck();

				return true;
			} else {
				String Message = "Unable to add script";
				if (sScr.Script != null && sScr.Script.Num().length() > 0) {
					Message += " # " + sScr.Script.Num();
				}

				Message += ".";

				throw new SimpleException(Message);
			}
		} else {
			throw new SimpleException("Script is invalid, unable to add to device: " + rcvd);
		}
	}

	/**
	 * Turns an exception into user-facing text. SimpleException messages pass through unchanged.
	 * The branch order matters: ConnectException is a SocketException, and SocketTimeoutException
	 * and UnknownHostException are IOExceptions, so they must be tested before those broader
	 * types.
	 */
	private String HandleException(Exception e, String Method, String Position) {
		String tmp = "";

		StringBuilder sb = new StringBuilder();

        // toString includes the class name and the message; the lowercased form is matched against
        // phrases such as "timed out" and "refused".
        String StrEx = e.toString();

		if (e instanceof SimpleException) {
			tmp = e.getMessage();
        } else if (e instanceof NullPointerException) {
            sb.append("NullPointerException\nMethod: ");
            sb.append(Method);
            sb.append("\nPosition: ");
            sb.append(Position);
            sb.append("\nError:\n");
            sb.append(e.getLocalizedMessage());
            tmp = sb.toString();
        } else if (e instanceof UnknownHostException) {
            sb.append("Unknown / Invalid Hostname.");
            tmp = sb.toString();
        } else if (e instanceof SocketTimeoutException) {
            sb.append("Connection Timed Out.\nPlease try again.");
            tmp = sb.toString();
        } else if (e instanceof ConnectException) {
            StrEx = StrEx.toLowerCase();

            if (StrEx.contains("timed out") || StrEx.contains("timeout")) {
                sb.append("Unable to connect.\nTimed out.");
            } else if (StrEx.contains("refused")) {
                sb.append("Connection was refused.\nCheck the IP and port settings.");
            } else {
                sb.append("ConnectException\nMethod: ");
                sb.append(Method);
                sb.append("\nPosition: ");
                sb.append(Position);
                sb.append("\nError:\n");
                sb.append(e.getLocalizedMessage());
            }

            tmp = sb.toString();
        } else if (e instanceof SocketException) {
            StrEx = StrEx.toLowerCase();
            if (StrEx.contains("timed out") || StrEx.contains("timeout")) {
                sb.append("Unable to connect.\nTimed out.");
            } else if (StrEx.contains("unreachable")) {
                sb.append("Network is unreachable.");
            } else if (StrEx.contains("file number")) {
                sb.append("Unable to connect.");
            } else {
                sb.append("SocketException\nMethod: ");
                sb.append(Method);
                sb.append("\nPosition: ");
                sb.append(Position);
                sb.append("\nError:\n");
                sb.append(e.getLocalizedMessage());
            }
            tmp = sb.toString();
        } else if (e instanceof IOException) {
            StrEx = StrEx.toLowerCase();
            if (StrEx.contains("software caused connection abort")) {
                sb.append("Software aborted connection. Network connection possibly severed on Android device.");
            } else {
                sb.append("IOException\nMethod: ");
                sb.append(Method);
                sb.append("\nPosition: ");
                sb.append(Position);
                sb.append("\nError:\n");
                sb.append(e.getLocalizedMessage());
            }
            tmp = sb.toString();
        } else {
            StrEx = StrEx.toLowerCase();

            if (StrEx.contains("timed out") || StrEx.contains("timeout")) {
                sb.append("Unable to connect.\nTimed out.");
            } else if (StrEx.contains("unreachable")) {
                sb.append("Network is unreachable.");
            } else if (StrEx.contains("file number")) {
                sb.append("Unable to connect.");
            } else {
                sb.append("Unknown Exception\nMethod: ");
                sb.append(Method);
                sb.append("\nPosition: ");
                sb.append(Position);
                sb.append("\nError:\n");
                sb.append(e.getLocalizedMessage());
            }

            tmp = sb.toString();
        }

		return tmp;
	}

    /**
     * Resets both flags and throws when there is no active network. Only a WiFi connection whose
     * manager exists, is enabled and returns connection info reaches the SSID comparison and sets
     * IsOnWifi; every other case leaves both false, which sends Connect down the WAN path.
     */
    private void CheckIfLocal() throws Exception
    {
        this.position   = "Connectivity Manager";

        this.IsOnWifi   = false;
        this.IsLocalWifi= false;

        if( this.netInfo == null )
        {
			throw new SimpleException("No active data network connection found.\nPlease turn on Wifi and/or Cellular Data.");
        }

        this.position   = "Get Type";

        // Only when it is on Wifi
        if (this.netInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            this.position   = "Wifi Manager";
            WifiManager wifiMgr = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr == null)
            {
                return;
            }

            if (!wifiMgr.isWifiEnabled())
            {
                return;
            }

            this.position   = "Wifi Info";
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo == null) return;

            this.position   = "Get SSID";

            this.CurrentSSID = wifiInfo.getSSID();
            // Android reports SSIDs wrapped in double quotes, so they are removed before comparing
            // with the stored pharmacy SSID.
            this.CurrentSSID = this.CurrentSSID.replaceAll("\"", "");

            // No valid pharmacy SSID configured means any WiFi network counts as local.
            if( !StringUtils.isStringValid(preferences.getPharmSSID()) ) {
                this.IsLocalWifi = true;
            }

            this.position   = "If Cur SSID = Pharm SSID";

            if( CurrentSSID.equals(preferences.getPharmSSID() ) ) {
                this.IsLocalWifi = true;
            }

            this.IsOnWifi   = true;
        }
    }

    /**
     * Every message goes to the diagnostics text view; it is also shown as a dialog only when
     * showDialog is set.
     */
    private void dispMsg(String msg)
	{
		diagnostics.UpdTextView(null, null, msg);
		if (showDialog) {
			diagnostics.DispDialog(null, "Server Communication", msg, true);
		}
	}
}
