/*
 * Landscape viewer: loads the landscape signature layout for viewSigActivity.
 */
package com.gartalin.rxpad.maint;

import com.gartalin.rxpad.R;

public class viewSigLandscape extends viewSigActivity {
    @Override
    void setView(){
	setContentView(R.layout.delivery_sign_land);
    }
}
