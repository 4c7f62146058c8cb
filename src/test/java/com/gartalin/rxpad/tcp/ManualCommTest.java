/*
 * Robolectric tests of the manual communication screen that main's comm button opens. They press
 * Retrieve and Send against a local pharmacy server fed with script lines, then check the screen's
 * log text and the database counts. comm serves the data and opens the screen. click presses a
 * button and waits for the operation to finish.
 */
package com.gartalin.rxpad.tcp;

import android.widget.TextView;

import com.gartalin.rxpad.AppStart;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.objects.hipaaObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.gartalin.rxpad.tcp.Pharmacy.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualCommTest {

    @Before
    public void setUp() {
        AppStart.device("PharmacyWiFi");
    }

    private static manualComm comm(String data) throws Exception {
        Pharmacy.serve(data).commit();
        main start = Robolectric.buildActivity(main.class).setup().get();
        start.findViewById(R.id.main_commBtn).performClick();
        // manualComm is built from the intent main's button started, so it receives what main
        // passes.
        return Robolectric.buildActivity(manualComm.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private static String click(manualComm comm, int button) throws Exception {
        comm.findViewById(button).performClick();
        // The button is enabled again once its operation ends; until pumps the main looper
        // meanwhile and fails after 30 s.
        Pharmacy.until(() -> comm.findViewById(button).isEnabled());
        return ((TextView) comm.findViewById(R.id.tcpm_text)).getText().toString();
    }

    /** Retrieve (10-digit Rx numbers, a D deletion), then Send a delivery signature of 101 scripts and a HIPAA one. */
    @Test
    public void retrieveThenSendSignatures() throws Exception {
        // The first script has a 10-digit Rx, 9876543210, and patient 1002; the 101 added after it
        // have Rx 5000100 to 5000200, all for patient 1001.
        StringBuilder data = new StringBuilder(F.replace("123456", "9876543210").replace("1001", "1002"));
        for (int i = 0; i < 101; i++) data.append(F.replace("123456", String.valueOf(5000100 + i)));
        // The trailing D line removes fill 1 of 9876543210. That gives 103 lines retrieved (1 +
        // 101 + 1) but 101 scripts kept.
        manualComm comm = comm(data + "D|9876543210|1\n");
        String text = click(comm, R.id.tcpm_retrieve);
        assertTrue(text, text.contains("Removed Script 9876543210.1\n")
                && text.contains("Cleaned 0 scripts\nRetrieved 103 scripts\n"));

        baseDatabaseObject db = Pharmacy.db();
        assertEquals(101, db.GetRxCount());
        hipaaObject hipaa = Pharmacy.hipaa(db, "0005000100");
        // The delivery signature covers every script of the HIPAA patient, all 101.
        Pharmacy.signature(db, db.GetScripts("pat_id", String.valueOf(hipaa.Pat_ID)).stream().mapToLong(s -> s.ID).toArray());
        db.Close();

        text = click(comm, R.id.tcpm_send);
        // The 101-script signature is split into 2 groups and both are sent, then the HIPAA one.
        assertTrue(text, text.contains("into 2 groups\n") && text.contains("Sent all sub-signatures for delivery signature")
                && text.contains("\nHIPAA signature " + hipaa.ID + " sent\n"));
        assertEquals(0, db.GetRxCount() + db.GetSigCount() + db.GetHipaaCount());
        db.Close();
        // A third send finds nothing left.
        assertTrue(click(comm, R.id.tcpm_send).trim().endsWith("Sending Signatures\nNothing to Send"));
    }

    /** A retrieval of a script the pad holds keeps its patient's unsent HIPAA signature linked. */
    @Test
    public void retrievalKeepsUnsentHipaaSignatureLinked() throws Exception {
        manualComm comm = comm(F);
        click(comm, R.id.tcpm_retrieve);
        baseDatabaseObject db = Pharmacy.db();
        hipaaObject hipaa = Pharmacy.hipaa(db, "0000123456");
        db.Close();
        // The same script is retrieved again while the patient's HIPAA signature is still unsent.
        click(comm, R.id.tcpm_retrieve);
        assertEquals(hipaa.ID, Pharmacy.db().GetPatient(hipaa.Pat_ID).HSIG_ID);
    }
}
