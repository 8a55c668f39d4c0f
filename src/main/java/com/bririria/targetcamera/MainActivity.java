/*
 * Hosts a CameraFragment through SingleFragmentActivity and lets a registered listener veto the
 * Back key: Back proceeds unless a listener is set and its backPressed returns false.
 */
package com.bririria.targetcamera;

import android.support.v4.app.Fragment;

public class MainActivity extends SingleFragmentActivity {
    static final String TAG = "MainActivity";
    OnCustomEventListener mListener;

    public interface OnCustomEventListener {
        boolean backPressed();
    }

    public void setCustomEventListener(OnCustomEventListener eventListener){
        mListener = eventListener;
    }

    @Override
    public Fragment createFragment() {
        return new CameraFragment();
    }

    @Override
    public void onBackPressed() {
        if(mListener == null || mListener.backPressed()) {
            super.onBackPressed();
        }
    }
}
