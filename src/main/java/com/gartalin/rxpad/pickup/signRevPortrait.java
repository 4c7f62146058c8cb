/*
 * Reverse-portrait signature pad; it reuses the portrait layout that signPortrait inflates.
 */
package com.gartalin.rxpad.pickup;

import com.gartalin.rxpad.R;

public class signRevPortrait extends signActivity
	{
	@Override
	public void setView ()
		{
		setContentView(R.layout.sigpad_pickup_port);
		}
	}
