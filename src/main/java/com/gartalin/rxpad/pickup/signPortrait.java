/*
 * Portrait signature pad that inflates the portrait pickup layout into signActivity.
 */
package com.gartalin.rxpad.pickup;

import com.gartalin.rxpad.R;

public class signPortrait extends signActivity
	{
	@Override
	public void setView ()
		{
		setContentView(R.layout.sigpad_pickup_port);
		}
	}
