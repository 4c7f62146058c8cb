/*
 * Starts the app's launcher activity under Robolectric on a simulated device and reports what
 * appears. main runs the nested Launch class through JUnitCore, since Robolectric sets up its
 * Android environment only inside its test runner. Launch calls device first so the activity
 * starts already on WiFi. It then prints the title and each visible text of the window and of the
 * dialogs still showing, and draws the window into target/screen.png.
 */
package com.gartalin.rxpad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: Robolectric plays the device. It starts the manifest's launcher
 * activity as Android's launcher does, on a device joined to a WiFi network whose SSID is the
 * "ssid" system property, prints what the screen shows and writes target/screen.png.
 * Run by the README's start command; it is not one of the tests.
 */
public class AppStart {

    public static void main(String[] args) {
        // Set before runClasses so the property is in place when the Robolectric runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code is 0 on success and 1 on any failure, after each failure's trace has been
        // printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A device as the pad runs on: an Android ID, no managed settings, joined to a WiFi network with the given SSID. */
    public static void device(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        // The same ID goes into both the Secure and the System tables, so code reading either one
        // finds it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Settings.System.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // An empty bundle gives no managed settings.
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Makes the connected WiFi network the active one for ConnectivityManager queries.
        shadowOf(cm).setActiveNetworkInfo(wifiNetwork);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The WifiInfo is built through Shadow.newInstanceOf, its SSID is set on the shadow, and
        // it is then given to the WifiManager as its connection info.
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // Without an ssid property, the network is named PharmacyWiFi.
            device(System.getProperty("ssid", "PharmacyWiFi"));
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup takes the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(start, launch).setup().get();
            // Runs the work posted to the main looper during startup, so anything it shows appears
            // before printing.
            ShadowLooper.idleMainLooper();

            System.out.println("Title: " + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // ShadowDialog keeps every dialog ever shown, so dismissed ones are skipped.
                if (!dialog.isShowing()) continue;
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }

            // The decor view is measured and laid out at exactly 480×800 to match the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist or FileOutputStream throws.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        }

        /**
         * Walks the tree depth first in child order. It skips any view that is not visible,
         * together with its children, and prints each non-empty TextView text indented by two
         * spaces.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
