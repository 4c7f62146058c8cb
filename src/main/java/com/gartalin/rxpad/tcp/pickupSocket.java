/*
 * Runs the device side of a TCP pickup exchange on the pharmacy Wi-Fi: it listens on a server,
 * accepts one client, reads a text message addressed to this device and sends back a signature.
 * Calls go in order. The constructor checks the network, Bind opens the server, and Accept takes a
 * client and closes the server. GetText, SendSignature and the one-byte writes then use that
 * client, and Close releases both. Most reads and writes return early when no client is connected.
 */
package com.gartalin.rxpad.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.gartalin.library.java.net.TCPClient;
import com.gartalin.library.java.net.TCPServer;
import com.gartalin.library.java.utils.StringUtils;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.SimpleException;
import com.gartalin.rxpad.objects.signaturePoint;
import com.gartalin.rxpad.preferences.preferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

@SuppressWarnings("SameParameterValue")
public class pickupSocket {

    /**
     * Operation and step names updated as Bind progresses, so ThrowEx can report where a failure
     * happened.
     */
    private String method;
    private String position;

    private final NetworkInfo netInfo;
    private final WifiInfo wifiInfo;

    private TCPClient socket;
    private TCPServer server;

    /**
     * Cap on signature points sent; the count goes out as three digits, so it must stay below
     * 1000.
     */
    private final int MAXPOINTS = 510;

    /**
     * Refuses to build unless the app is licensed, a pharmacy SSID is set, the active network is
     * enabled Wi-Fi and its SSID matches. Each failure throws a SimpleException with a readable
     * reason. The netInfo and wifiInfo captured here are what CheckIfLocal inspects later.
     */
    public pickupSocket(Context context) throws Exception {
        if (!preferences.license) throw new SimpleException("App is not licensed");

        if (!StringUtils.isStringValid(preferences.getPharmSSID())) throw new SimpleException("Pharmacy WiFi SSID is not set.");

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) throw new SimpleException("Cannot get Connectivity Manager");

        netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) throw new SimpleException("Cannot find any active network/WiFi adapters on this device.");

        if (netInfo.getType() != ConnectivityManager.TYPE_WIFI) throw new SimpleException("Not connected to any WiFi networks");

        //The active network is WiFi.
        final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) throw new SimpleException("Couldn't get WiFi Manager Service");

        if (!wifi.isWifiEnabled()) throw new SimpleException("WiFi is not enabled");

        wifiInfo = wifi.getConnectionInfo();
        if (wifiInfo == null) throw new SimpleException("Couldn't get current WiFi connection info");

        if (!CheckIfLocal()) throw new SimpleException("Not on Pharmacy WiFi SSID: " + preferences.getPharmSSID());
    }
    public String IPAddress() {
        try {
            for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                for (final Enumeration<InetAddress> enumIpAddr = en.nextElement().getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() & inetAddress.isSiteLocalAddress() & inetAddress.getHostAddress().contains(".")) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignore) {
        }
        return "";
    }
    public boolean isBound() {
        return server != null && (server.isBound());
    }
    public boolean isConnected() {
        return socket != null && (socket.isConnected());
    }
    /**
     * Creates the server and binds it to this device's Wi-Fi address on the configured pickup
     * port, returning true once bound. It returns false when not on the pharmacy SSID or when the
     * port fails the range check. Any exception is rethrown through ThrowEx, naming the step
     * reached.
     */
    public boolean Bind() throws Exception {
        method = "Bind Socket";
        try {
            position = "Check If Local";
            if (CheckIfLocal()) {
                position = "Get Port";
                int port = preferences.getPickupPort();
                if (!(port <= 0 || port >= 65545)) {
                    position = "Make TCP Server";
                    server = new TCPServer();

                    server.setReuseAddress(true);
                    position = "Get IP";
                    String ipAddy = IPAddress();
                    position = "Bind IP & Port";
                    if (!server.isBound())
                        server.bind(new InetSocketAddress(ipAddy, port));
                    position = "Bind Port Only";
                    return true;
                }
            }
        } catch (Exception ex) {
            ThrowEx(ex);
        }
        return false;
    }
    /**
     * Must follow a successful Bind, since it uses server. It takes one connection, applies
     * pickupTimeout * 100 as the client timeout (50 gives 5000), then closes the server.
     */
    public void Accept() throws Exception {
        socket = new TCPClient();
        if (CheckIfLocal() && (server.isBound())) {

            socket.FromTCPServer(server.accept());

            socket.setTimeout(preferences.pickupTimeout * 100);
            server.close();
        }
    }
    /**
     * Reads one pickup message: type byte D, a six-character device name padded with trailing
     * spaces, a three-digit length, then the text. For DPAD1  005HELLO the name trims to PAD1, and
     * if that equals this device's name, HELLO is returned and an ack sent. A different name shows
     * a dialog, sends an X error packet and returns an empty string. Failures are rethrown with
     * the step name held in pos.
     */
    public String GetText() throws Exception {
        String pos = new String();
        String rval = new String();
        try {
            pos = "null check";
            if (socket == null) return rval;

            pos = "is connected";
            if (!socket.isConnected()) return rval;

            String packetType = "";
            pos = "packet type";
            int secondCounter = 0;
            // An empty read counts as no data yet: up to 20 attempts, with a 20 ms sleep after
            // each empty one, before giving up.
            while ((packetType.length() == 0) && (secondCounter < 20)) {
                packetType = socket.Read(1);
                secondCounter++;
                if (packetType.length() == 0) {
                    Thread.currentThread().sleep(20);
                }
            }
            // This also throws when every attempt came back empty, reporting an empty packet type.
            if (!(packetType.equals("D"))) throw new Exception("Unknown Packet Type (" + packetType + ")");

            pos = "device name";

            String deviceName = socket.Read(6);
            while ((deviceName.length() != 0) && deviceName.substring(deviceName.length() - 1).equals(" ")) {
                deviceName = deviceName.substring(0, deviceName.length()-1);
            }

            if (deviceName.equals(preferences.devname)) {
                pos = "read length";
                // A non-numeric length makes parseInt throw, which the catch rewraps with this
                // step.
                int textLegnth = Integer.parseInt(socket.Read(3));
                pos = "read text";
                if (textLegnth > 0)
                    rval = socket.Read(textLegnth);
                pos = "send ack";
                socket.SendASCIIAck();
            } else {
                diagnostics.DispMsgDialog(null, "Pickup Messsage", "Invalid Device Name.\nReceived: " + deviceName + "\nThis is: " + preferences.devname);
                WriteError("Invalid Device Name. This is " + preferences.devname + ".");
            }

            return rval;
        } catch (Exception ex) {
            String Msg = pos + "\n" + ex.getLocalizedMessage();
            throw new Exception(Msg);
        }
    }
    /**
     * Sends a header of S plus a three-digit point count, then each point as two shorts, x then y,
     * and returns whether the peer acknowledged. It returns false without sending when there is no
     * connected socket or no points.
     */
    public boolean SendSignature(List<signaturePoint> signature) throws Exception {
        if (socket == null) return false;
        if (signature == null || (signature.size() == 0)) return false;
        if (!socket.isConnected()) return false;

        socket.setLinger(true, preferences.pickupTimeout * 100);
        socket.setTimeout(preferences.pickupTimeout * 100);

        String Point = new String();
        String Data = new String();
        short s;
        int length = signature.size();

        if (length > MAXPOINTS) length = MAXPOINTS;

        // Zero-pads to three digits: 7 points gives 0007, whose last three characters make S007;
        // more than 510 points are cut to S510.
        String lenStr = "000" + String.valueOf(length);
        lenStr = "S" + lenStr.substring(lenStr.length()-3);

        socket.Write(lenStr);

        for (int x=0; x<length; x++) {
            signaturePoint point = signature.get(x);
            s = (short)point.x;
            socket.Write(s);
            s = (short)point.y;
            // The first point of a stroke is flagged by adding 16000 to y, so y = 120 is sent as
            // 16120.
            if (point.isFirst)
                s = (short)(point.y + 16000);
            socket.Write(s);
        }

        socket.Flush();

        return socket.ReadASCIIAck();
    }
    public void Close() throws IOException {
        if (socket != null) {
            socket.Close();
        }
        if (server != null) {
            server.close();
        }
    }
    /**
     * Reads a single character after setting linger and timeout to zero; returns an empty string
     * when there is no connected socket.
     */
    public String ReadSingle() throws Exception {
        if (socket == null) return "";
        if (!socket.isConnected()) return "";
        socket.setLinger(true, 0);
        socket.setTimeout(0);
        return socket.Read(1);
    }
    /**
     * True only when a pharmacy SSID is set and the Wi-Fi info captured by the constructor reports
     * that same SSID, with quotes stripped.
     */
    private boolean CheckIfLocal() {
        if (!StringUtils.isStringValid(preferences.getPharmSSID())) return false;

        boolean rval = false;

        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (wifiInfo != null && netInfo != null) {
                    String connectedSSID = wifiInfo.getSSID().replaceAll("\"", "");
                    if (connectedSSID.equals(preferences.getPharmSSID()))
                        rval = true;
                }
        }

        return rval;
    }
    /**
     * Sends X followed by the message padded with spaces or cut to exactly 64 characters, so a
     * 40-character message gets 24 trailing spaces.
     */
    private void WriteError(String mesg) throws IOException {
        if (socket.isConnected()) {
            for (int a = mesg.length(); a<64; a++) mesg += " ";
            if (mesg.length() > 64) mesg = mesg.substring(0, 64);
            socket.Write("X");
            socket.Write(mesg);
            socket.Flush();
        }
    }
    /**
     * Sends the one-byte R control code, only while connected.
     */
    public void WriteReset() throws IOException {
        if (socket.isConnected()) {
            socket.Write("R");
            socket.Flush();
        }
    }
    /**
     * Sends the one-byte C control code, only while connected.
     */
    public void WriteCancel() throws IOException {
        if (socket.isConnected()) {
            socket.Write("C");
            socket.Flush();
        }
    }
    /**
     * Always throws; the message joins the cause, the message and the current step, for example In
     * Bind Socket@Get Port.
     */
    private void ThrowEx(Exception ex) throws Exception {
        String Msg = "Cause: " + ex.getCause() + "\nMessage: " + ex.getMessage() + "\nIn " + method + "@" + position;
        throw new Exception(Msg);
    }
}
