/*
 * Gives signActivity's setView hook the same portrait layout as signPortrait.
 */
package com.gartalin.rxpad.delivery;

import com.gartalin.rxpad.R;

public class signRevPortrait extends signActivity {

    @Override
    public void setView() {
        setContentView(R.layout.delivery_sign_port);
    }
}
