/*
 * Robolectric tests for the pickup pad: main's Pickup button opens a pad activity, and a
 * background thread acts as the counter by calling pharmacy.PharmacyServer.pickup on a local port
 * until the pad accepts. setUp picks a free port, stores it with the license and SSID preferences,
 * and sends System.out into a buffer; tearDown restores it. The buffer captures what the counter
 * prints about the exchange, and the tests search it for the packets sent. counterResult is shared
 * between the counter thread and the test: it stays -1 until pickup returns, then holds that
 * return value.
 */
package com.gartalin.rxpad.pickup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gartalin.rxpad.AppStart;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.views.signatureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pickup pad, with the pharmacy stand-in's counter connecting to its pickup port. */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream counterSays = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * A one-element array so the counter lambda can write the result; -1 means no result yet and
     * keeps the retry loop going.
     */
    private final int[] counterResult = {-1};
    private Thread counter;
    private int port;

    @Before
    public void setUp() throws Exception {
        AppStart.device("PharmacyWiFi");
        // Port 0 makes the system pick a free port; the socket is closed at once so the pad can
        // listen there.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("license", true)
                .putString(context.getString(R.string.pharmacy_ssid_key), "PharmacyWiFi")
                .putString(context.getString(R.string.comm_pickup_port_key), "" + port).commit();
        preferences.ReloadPreferences(context);
        // Autoflush sends each line the counter prints into the buffer as soon as the line ends.
        System.setOut(new PrintStream(counterSays, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok;
        // Checks done before each round, idles the main looper and sleeps 20 ms, for up to 5000
        // ms. ok keeps the last check, so the assert fails only if done is still false at the
        // deadline.
        for (long end = System.currentTimeMillis() + 5000; !(ok = done.getAsBoolean()) && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        assertTrue(ok);
    }

    /** main's Pickup button opens the pad; the counter sends it a D packet as soon as it listens. */
    @SuppressWarnings("unchecked")
    private Activity openPad(String device) throws Exception {
        main home = Robolectric.buildActivity(main.class).setup().get();
        home.findViewById(R.id.main_pickupBtn).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The pad's class is loaded by name from the started intent and built with that same
        // intent.
        Activity pad = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        counter = new Thread(() -> {
            // Tries up to 100 times, pausing 50 ms after each ConnectException while the pad is
            // not yet listening, about 5 seconds in all. Any other exception ends the thread with
            // the result still -1.
            for (int i = 0; i < 100 && counterResult[0] < 0; i++) {
                try { counterResult[0] = pharmacy.PharmacyServer.pickup(port, device, "Rx 123456 AMOXICILLIN\nJohn Smith"); }
                catch (ConnectException notYet) { try { Thread.sleep(50); } catch (InterruptedException e) { return; } }
                catch (Exception e) { return; }
            }
        });
        counter.start();
        return pad;
    }

    @Test
    public void counterTextIsShownAndTheSignatureGoesBackToTheCounter() throws Exception {
        Activity pad = openPad("PAD1");
        TextView text = pad.findViewById(R.id.sig_text);
        waitFor(() -> text.getText().length() > 0);
        assertEquals("Rx 123456 AMOXICILLIN\nJohn Smith", text.getText().toString());

        signatureView sig = pad.findViewById(R.id.sig_view);
        // Calls surfaceChanged by hand with the view's own size before any touches are sent.
        sig.surfaceChanged(sig.getHolder(), 0, sig.getWidth(), sig.getHeight());
        // DOWN at (10,20), MOVE to (60,40) and UP at (90,50) make one stroke of three points,
        // which matches the S packet expected below.
        int[][] strokes = {{MotionEvent.ACTION_DOWN, 10, 20}, {MotionEvent.ACTION_MOVE, 60, 40}, {MotionEvent.ACTION_UP, 90, 50}};
        for (int[] t : strokes) sig.dispatchTouchEvent(MotionEvent.obtain(0, 0, t[0], t[1], t[2], 0));
        pad.findViewById(R.id.sig_done).performClick();

        counter.join(5000);
        // A return value of 0 from pickup marks a completed exchange; a bad device name returns 1
        // instead.
        assertEquals(0, counterResult[0]);
        assertTrue(counterSays.toString(), counterSays.toString().contains("S points 3 strokes 1 first *(10,20) (60,40) (90,50)\nA sent for S"));
        waitFor(() -> shadowOf(pad).getNextStartedActivity() != null); // ready for the next customer
    }

    @Test
    public void wrongDeviceNameGetsXWithTheReason() throws Exception {
        // The pad is PAD1, so asking for PAD2 gets an X reply with the reason, and the pad shows
        // the same reason in a dialog.
        Activity pad = openPad("PAD2");
        counter.join(5000);
        assertEquals(1, counterResult[0]);
        assertTrue(counterSays.toString(), counterSays.toString().contains("X Invalid Device Name. This is PAD1.\n"));
        waitFor(() -> "Pickup Messsage".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals("Invalid Device Name.\nReceived: PAD2\nThis is: PAD1",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Finishes the pad, which is left showing the error dialog.
        pad.finish();
    }
}
