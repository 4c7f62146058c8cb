/*
 * Gives signActivity's setView hook the same landscape layout as signLandscape.
 */
package com.gartalin.rxpad.delivery;

import com.gartalin.rxpad.R;

public class signRevLandscape extends signActivity {

    @Override
    public void setView() {
        setContentView(R.layout.delivery_sign_land);
    }
}
