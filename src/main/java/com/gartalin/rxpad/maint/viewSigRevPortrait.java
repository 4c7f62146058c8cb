/*
 * Reverse-portrait viewer; reuses the portrait signature layout of viewSigActivity.
 */
package com.gartalin.rxpad.maint;

import com.gartalin.rxpad.R;

public class viewSigRevPortrait extends viewSigActivity {
    @Override
    void setView(){
	setContentView(R.layout.delivery_sign_port);
    }
}
