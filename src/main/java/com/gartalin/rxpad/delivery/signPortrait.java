/*
 * Gives signActivity's setView hook the portrait signature layout.
 */
package com.gartalin.rxpad.delivery;

import com.gartalin.rxpad.R;

public class signPortrait extends signActivity {

    @Override
    public void setView() {
        setContentView(R.layout.delivery_sign_port);
    }
}
