/*
 * Shows a license agreement dialog until the preferences.eula flag is set. show returns at once,
 * and the dialog's buttons settle the outcome later. Accept sets the flag, saves preferences and
 * notifies the activity if it implements OnEulaAgreedTo. Reject, or cancelling the dialog,
 * finishes the activity. The dialog text is read from the eula asset.
 */
package com.gartalin.rxpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gartalin.rxpad.preferences.preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class eula {

    private static String EULA = "eula";

    interface OnEulaAgreedTo {
        void onEulaAgreedTo();
    	}

    /**
     * Returns true when the agreement was already accepted. Otherwise it shows the dialog and
     * returns false before the user answers, so a caller learns of acceptance only through
     * OnEulaAgreedTo.
     */
    static boolean show(final Activity context)
    	{
        if (!preferences.eula)
        	{
        	final Activity activity = context;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("End User License Agreement");
            // Because the dialog is cancelable, the back button closes it, and the cancel listener
            // below treats that as a refusal.
            builder.setCancelable(true);
            builder.setPositiveButton("Accept", new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int which)
                            {
                            // accept sets the flag before SavePreferences, so the value written is
                            // true; the callback runs only if the activity implements
                            // OnEulaAgreedTo.
                            accept();
                            preferences.SavePreferences(activity);
                            if (activity instanceof OnEulaAgreedTo)
                                {
                                ((OnEulaAgreedTo)activity).onEulaAgreedTo();
                                }
                            }
                    });

            builder.setNegativeButton("Reject", new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int which)
                            {
                            refuse(activity);
                            }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    public void onCancel(DialogInterface dialog)
                            {
                            refuse(activity);
                            }
                    });
            // If the eula asset cannot be read, the dialog still appears, with an empty message.
            builder.setMessage(readEula(activity));
            builder.create().show();

            return false;
        	}
        else
        	{
            return true;
        	}
    	}

    private static void accept()
    	{
        preferences.eula = true;
    	}

    private static void refuse(Activity activity)
    	{
        activity.finish();
    	}

    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(EULA)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null)
                buffer.append(line).append('\n');
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

}
