/*
 * Builds the About screen from several sources: a device serial, the about asset, the stored
 * pharmacy network if one is set, the licenses asset, and the installed version name. onCreate
 * fills each view once. onResume only sets the activity field again through fresh diagnostics and
 * dialogs SharedData instances. Both asset readers return empty text on any IOException, so a
 * missing asset leaves that section blank and the screen still opens.
 */
package com.gartalin.rxpad;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.preferences.preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class about extends Activity
    {

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        preferences.setStyle(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        if (getActionBar() != null)
            {
            getActionBar().setSubtitle("About");
            }

        // onResume repeats this assignment each time the activity comes back to the foreground.
        new diagnostics.SharedData().activity = this;

        final TextView mAbout = (TextView) findViewById(R.id.about_text);
        final TextView mVersion = (TextView) findViewById(R.id.about_version);
        final TextView mSerial  = (TextView) findViewById(R.id.about_serial);

        String m_id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Shows only the last six characters of the ANDROID_ID; for a 16-character id, that is
        // characters 11 to 16.
        mSerial.setText("S# " + m_id.substring(m_id.length()-6));

        mAbout.setText(readAbout());

        // The null check comes first so that length is never called on null; an empty name adds
        // nothing.
        if(preferences.getPharmSSID() != null)
            {
            if(preferences.getPharmSSID().length() > 0)
                {
                mAbout.append("\nPharmacy's Wireless Network: " + preferences.getPharmSSID() + "\n");
                }
            }

        // readAbout ends every line with a newline, so this extra newline leaves a blank line
        // before the licenses.
        mAbout.append("\n" + readLicenses() + "\n");

        // Fill out a version number ...
        PackageInfo pinfo;
        try
            {
            // Looks up this package's own versionName. If the name is not found, the version view
            // keeps the text from its layout.
            pinfo = getPackageManager().getPackageInfo("com.gartalin.rxpad",PackageManager.GET_META_DATA);
            String versionName = pinfo.versionName;
            mVersion.setText("v."+versionName);
            }
        catch (PackageManager.NameNotFoundException e)
            {
            // do nothing
            }
        }

    public void onResume()
        {
        super.onResume();

        new diagnostics.SharedData().activity = this;
        // This is done on each resume, alongside the diagnostics one.
        new dialogs.SharedData().activity = this;
        }

   // -------------------
   // Read in the about info ...
   private CharSequence readAbout()
      {
      BufferedReader in = null;
      try
         {
         in = new BufferedReader(new InputStreamReader(getAssets().open("about")));
         String line;
         StringBuilder buffer = new StringBuilder();
         while ((line = in.readLine()) != null)
            {
            // Every line gets a newline, including the last, so non-empty text always ends with
            // one.
            buffer.append(line).append('\n');
            }

         return buffer;
         }
      catch (IOException e)
         {
         // Any read failure, including a missing asset, returns empty text instead of throwing.
         return "";
         }
      finally
         {
         // in is still null if open failed, so close is only tried on a reader that was created;
         // errors from close are ignored.
         if (in != null)
            {
            try
               {
               in.close();
               }
            catch (IOException e)
               {
               }
            }
         }
      }

   // -------------------
   // Read in the licenses ...
   private CharSequence readLicenses()
      {
      // Same reading as readAbout, but for the licenses asset.
      BufferedReader in = null;
      try
         {
         in = new BufferedReader(new InputStreamReader(getAssets().open("licenses")));
         String line;
         StringBuilder buffer = new StringBuilder();
         while ((line = in.readLine()) != null)
            {
            buffer.append(line).append('\n');
            }

         return buffer;
         }
      catch (IOException e)
         {
         return "";
         }
      finally
         {
         if (in != null)
            {
            try
               {
               in.close();
               }
            catch (IOException e)
               {
               }
            }
         }
      }

  }
