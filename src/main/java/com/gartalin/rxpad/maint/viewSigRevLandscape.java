/*
 * Reverse-landscape viewer; reuses the landscape signature layout of viewSigActivity.
 */
package com.gartalin.rxpad.maint;

import com.gartalin.rxpad.R;

public class viewSigRevLandscape extends viewSigActivity {
    @Override
    void setView(){
	setContentView(R.layout.delivery_sign_land);
    }
}
