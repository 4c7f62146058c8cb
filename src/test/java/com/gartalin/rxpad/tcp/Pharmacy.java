package com.gartalin.rxpad.tcp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.signaturePoint;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test help: the pharmacy stand-in (stubs/pharmacy) on a free port, a pad pointed at it, stored signatures. */
public class Pharmacy {
    /** A script line of the stand-in's data file (Rx 123456, patient 1001). */
    public static final String F = "F|1001|1|123456|1|0|AMOXICILLIN|500MG|CAP|30|10|12.50|JANE DOE|12 MAIN ST||SPRINGFIELD|IL|62701|217-555-0101|||jane@example.com|NNY\n";

    /** Serves the data lines; the returned settings point a licensed pad at the stand-in (commit them). */
    public static SharedPreferences.Editor serve(String data) throws Exception {
        Path file = Files.createTempFile("scripts", ".txt");
        Files.writeString(file, data);
        return pad(pharmacy.PharmacyServer.start(file, "1.06"));
    }

    public static SharedPreferences.Editor pad(int port) {
        Context ctx = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("license", true)
                .putString(ctx.getString(R.string.pharmacy_ssid_key), "PharmacyWiFi")
                .putString(ctx.getString(R.string.comm_lan_host_key), "127.0.0.1")
                .putString(ctx.getString(R.string.comm_lan_port_key), String.valueOf(port));
    }

    /** A port with nothing listening. */
    public static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Retrieves the stand-in's scripts as the pad does, without dialogs. */
    public static void retrieve(Activity activity) throws Exception {
        Thread t = new Thread(new tcp.RunRetrieveData(activity, false, "Test"));
        t.start();
        until(() -> !t.isAlive());
    }

    /** Runs the main looper until done holds, at most 30 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    public static baseDatabaseObject db() throws Exception {
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(RuntimeEnvironment.getApplication());
        db.Open();
        return db;
    }

    private static List<signaturePoint> points() {
        List<signaturePoint> points = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            signaturePoint p = new signaturePoint();
            p.x = 10 * i;
            p.y = 5 * i;
            p.isFirst = i == 0;
            points.add(p);
        }
        return points;
    }

    /** Stores a delivery signature for the scripts with these keys. */
    public static void signature(baseDatabaseObject db, long... keys) throws Exception {
        signatureObject sig = new signatureObject();
        sig.PickupName = "JANE DOE";
        sig.Date = "01022025";
        sig.Time = "1230";
        sig.Points = points();
        if (db.AddSignature(sig, keys) <= 0) throw new AssertionError("not stored");
    }

    /** Stores a HIPAA signature for the patient of this Rx (10 digits). */
    public static hipaaObject hipaa(baseDatabaseObject db, String rx) throws Exception {
        hipaaObject hipaa = new hipaaObject();
        hipaa.Pat_ID = db.GetScripts("rxnum", rx).get(0).Pat_ID;
        hipaa.Date = "01022025";
        hipaa.Time = "1231";
        hipaa.Points = points();
        hipaa.ID = db.AddHSignature(hipaa);
        return hipaa;
    }
}
