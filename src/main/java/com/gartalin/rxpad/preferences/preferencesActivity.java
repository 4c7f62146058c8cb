package com.gartalin.rxpad.preferences;

import android.app.Activity;
import android.os.Bundle;

import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.dialogs;

/**
 * Configuration screen (main's menu, request REQUEST_PREF): hosts preferencesFragment as the
 * whole content.
 */
public class preferencesActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The style is applied before super.onCreate so the theme is in place when the views are
		// built.
		preferences.setStyle(this);
		super.onCreate(savedInstanceState);

		// On a re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new preferencesFragment())
					.commit();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		new diagnostics.SharedData().activity = this;
		new dialogs.SharedData().activity = this;
	}
}
