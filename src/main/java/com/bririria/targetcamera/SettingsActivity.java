/*
 * Hosts a SettingsFragment and notifies a registered listener when Back is pressed. Unlike
 * MainActivity, the listener cannot cancel Back: super.onBackPressed runs after it in every case.
 */
package com.bririria.targetcamera;

import android.support.v4.app.Fragment;

public class SettingsActivity extends SingleFragmentActivity {
    private static final String TAG = "SettingsActivity";

    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }

    public interface OnCustomEventListener {
        void backPressed();
    }

    OnCustomEventListener mListener;
    public void setCustomEventListener(OnCustomEventListener eventListener){
        mListener = eventListener;
    }

    @Override
    public void onBackPressed() {
        if(mListener != null) {
            mListener.backPressed();
        }
        super.onBackPressed();
    }
}
