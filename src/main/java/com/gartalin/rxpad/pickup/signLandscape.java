/*
 * Landscape signature pad that inflates the landscape pickup layout into signActivity.
 */
package com.gartalin.rxpad.pickup;

import com.gartalin.rxpad.R;

public class signLandscape extends signActivity
	{
	@Override
	public void setView ()
		{
		setContentView(R.layout.sigpad_pickup_land);
		}
	}
