/*
 * Portrait viewer: loads the portrait signature layout for viewSigActivity.
 */
package com.gartalin.rxpad.maint;

import com.gartalin.rxpad.R;

public class viewSigPortrait extends viewSigActivity {
    @Override
    void setView(){
	setContentView(R.layout.delivery_sign_port);
    }
}
