/*
 * Base for Robolectric tests that drive MainActivity against a CameraStandIn, which Start.camera
 * starts and whose address it writes into the preferences. Before each test, external storage is
 * reported mounted and the activity is set up. After each test, any pending connect step is waited
 * out, a live connection is closed through the connect button, and the camera is shut. The helpers
 * find views, click and drain the main looper, poll conditions with a 20-second limit, read the
 * live view's frame and image matrix, and send touches, with tapImage converting image coordinates
 * to view coordinates.
 */
package com.bririria.targetcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import camera.CameraStandIn;

/** Runs MainActivity against the camera stand-in; leaves the camera screen disconnected after each test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CameraTestBase {
    CameraStandIn camera;
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Lets code that checks the external storage state find it mounted; RecordingTest writes
        // to the public Movies folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The camera and its address preference must exist before the activity launches.
        camera = Start.camera();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void disconnect() throws Exception {
        // A disabled connect button is waited out first, so the click below never lands on a
        // disabled button.
        if (!view(R.id.connectButton).isEnabled()) {
            until(() -> view(R.id.connectButton).isEnabled());
        }
        // The snapshot button is enabled only while connected, so this is the sign a disconnect is
        // still needed.
        if (view(R.id.takeSnapshotButton).isEnabled()) {
            click(R.id.connectButton);
            until(() -> view(R.id.connectButton).isEnabled());
        }
        camera.close();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    ImageView cameraView() {
        return (ImageView) view(R.id.cameraView);
    }

    void click(int id) {
        view(id).performClick();
        // Draining the looper runs the work the click posted before the test checks its effect.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live view's current frame, null when cleared. */
    Bitmap frame() {
        BitmapDrawable drawable = (BitmapDrawable) cameraView().getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Connects and waits for the first frame. */
    void connect() throws Exception {
        click(R.id.connectButton);
        until(() -> frame() != null);
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The time is checked before each 10 ms run, so a condition that never holds fails
            // after about 20 seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Start.run(10);
        }
    }

    /** Whether any pixel of the area is dark: text drawn on a white picture. */
    static boolean dark(Bitmap b, int x0, int x1, int y0, int y1) {
        // Scans x0 to x1-1 and y0 to y1-1; a red channel under 80 counts as dark.
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if (Color.red(b.getPixel(x, y)) < 80)
                    return true;
        return false;
    }

    float[] matrix() {
        float[] f = new float[9];
        cameraView().getImageMatrix().getValues(f);
        return f;
    }

    /** Sends a touch to the camera view; xy holds x and y for each pointer. */
    void touch(int action, float... xy) {
        // Coordinates come in x,y pairs; an odd last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 to n-1 match the pointer index that callers shift into the action.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Meta state, buttons, device, edge flags, source and flags are all 0; x and y precision
        // are 1.
        cameraView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /** A tap at an image point, through the current matrix. */
    void tapImage(float x, float y) {
        float[] f = matrix();
        // Only scale and translation are applied: with scale 2 and translation 40, image x 60
        // becomes view x 160.
        float sx = x * f[Matrix.MSCALE_X] + f[Matrix.MTRANS_X], sy = y * f[Matrix.MSCALE_Y] + f[Matrix.MTRANS_Y];
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        touch(MotionEvent.ACTION_UP, sx, sy);
    }
}
