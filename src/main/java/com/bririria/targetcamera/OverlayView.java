/*
 * A View whose drawing is delegated to a registered listener, so another class can paint onto its
 * canvas. With no listener set it draws nothing. onTouchEvent returns false, so the view does not
 * consume touches.
 */
package com.bririria.targetcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OverlayView extends View {
    private static final String TAG = "OverlayView";

    public interface OnCustomEventListener {
        void draw(Canvas canvas);
    }

    OnCustomEventListener mListener;
    public void setCustomEventListener(OnCustomEventListener eventListener){
        mListener = eventListener;
    }

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mListener != null) {
            mListener.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
