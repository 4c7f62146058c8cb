/*
 * Gives signActivity's setView hook the landscape signature layout.
 */
package com.gartalin.rxpad.delivery;

import com.gartalin.rxpad.R;

public class signLandscape extends signActivity {

    @Override
    public void setView() {
        setContentView(R.layout.delivery_sign_land);
    }
}
