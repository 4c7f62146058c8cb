/*
 * Reverse-landscape signature pad; it inflates the same layout as signLandscape.
 */
package com.gartalin.rxpad.pickup;

import com.gartalin.rxpad.R;

public class signRevLandscape extends signActivity
	{
	@Override
	public void setView ()
		{
		setContentView(R.layout.sigpad_pickup_land);
		}
	}
