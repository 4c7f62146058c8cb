/*
 * Decides whether an IP address lies on one of this device's local subnets. It returns 1 for a
 * match and 0 when the Wi-Fi SSID differs or nothing matches. Negative codes mean the check cannot
 * run: -1 for an unset pharmacy SSID or missing capabilities or link properties, -2 for missing
 * Wi-Fi info, -3 for a missing SSID. On Wi-Fi the SSID must equal the pharmacy setting before any
 * address is tested; each link address is then compared with the IP using its prefix length.
 */
package com.gartalin.rxpad.tcp;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.gartalin.library.java.utils.StringUtils;
import com.gartalin.rxpad.preferences.preferences;

import java.net.InetAddress;

public class IsIPLocal {
    public static int IsConnectionLocal(String IPAddress, NetworkCapabilities caps, LinkProperties props, WifiInfo info) {
        if (!StringUtils.isStringValid(preferences.getPharmSSID())) return -1;
        if (caps == null) return -1;
        if (props == null) return -1;

        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            if (info == null)
                return -2;

            if (info.getSSID() == null)
                return -3;

            // Android reports SSIDs wrapped in double quotes, so they are stripped before
            // comparing with the stored name.
            if (!info.getSSID().replaceAll("\"", "").equals(preferences.getPharmSSID()))
                return 0;
        }

        for (LinkAddress addr : props.getLinkAddresses()) {
            if (addr.getAddress().isLoopbackAddress()) continue;
            if (addr.getAddress().isAnyLocalAddress()) continue;
            String strAddr = addr.toString();
            if (strAddr.contains("/")) {
                int x = strAddr.indexOf("/");
                x++;
                if (x >= strAddr.length()) continue;
                String IP = strAddr.substring(0, x - 1);
                String Mask = strAddr.substring(x);

                Log.d("Dev-Debug", "addr: " + IP + ",  mask: " + Mask);

                if (isIPInSubet(IPAddress, IP, addr.getPrefixLength()))
                    return 1;
            }
            Log.d("Dev-Debug", "Found IP Address " + addr);
        }

        return 0;
    }

    private static boolean isIPInSubet(String ip, String localAddress, int prefix) {

        try {

            byte[] ipB = InetAddress.getByName(ip).getAddress();
            byte[] subnet = InetAddress.getByName(localAddress).getAddress();
            // An IPv4 address is 4 bytes and an IPv6 address is 16, so mixed families give false.
            if (ipB.length != subnet.length) return false;

            int p = prefix;
            int i = 0;

            // Whole bytes must match exactly, the remaining prefix bits are masked.
            while (p > 8) {
                if (ipB[i] != subnet[i]) return false;
                p -= 8;
                i++;
            }
            // Shift binds tighter than &, so this is (0xFF00 >> p) & 0xFF. With prefix 20 the loop
            // consumes two bytes and leaves p = 4, giving 0xF0, the top four bits of the third
            // byte. Prefix 0 gives mask 0, so every address matches.
            int mask = 0xFF00 >> p & 0xFF;


            return (ipB[i] & mask) == (subnet[i] & mask);
        } catch (Throwable e) {
            Log.e("RxPad", "Exception when testing if IP is in subnet via prefix", e);
            return false;
        }
    }
    private static boolean isIPInSubet(String ip, String localAddress, String netmask) {
        try {

            byte[] ipB = InetAddress.getByName(ip).getAddress();
            byte[] subnet = InetAddress.getByName(localAddress).getAddress();
            byte[] mask = InetAddress.getByName(netmask).getAddress();

            if (ipB.length != subnet.length) return false;
            if (subnet.length != mask.length) return false;

            for (int a = 0; a < ipB.length; a++) {
                if ((ipB[a] & mask[a]) != (subnet[a] & mask[a])) return false;
            }

            return true;
        } catch (Exception e) {
            Log.e("RxPad", "Exception when testing if IP is in subnet via subnet", e);
            return false;
        }
    }
}
