/*
 * Checks the live view screen against CameraStandIn. Connecting turns the connect icon from green
 * to red, shows 320x240 frames centred in the view and enables record, snapshot and mode;
 * disconnecting clears the frame, disables them and brings back the green icon. Further tests
 * cover error toasts, pinch zoom limits, drag panning on one axis, snapshot output with marks and
 * text, waiting for a frame that decodes, and the help and privacy menu items.
 */
package com.bririria.targetcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LiveViewTest extends CameraTestBase {

    /** The connect button's icon colour, sampled on its shape above the word: green to connect, red to disconnect. */
    int connectIcon() {
        // Reads pixel (28,3) of the button's icon bitmap.
        return ((BitmapDrawable) ((ImageButton) view(R.id.connectButton)).getDrawable()).getBitmap().getPixel(28, 3);
    }

    @Test
    public void connectShowsCentredFramesAndDisconnectClears() throws Exception {
        assertTrue(Color.green(connectIcon()) > 100 && Color.red(connectIcon()) < 50);
        connect();
        assertTrue(Color.red(connectIcon()) > 150 && Color.green(connectIcon()) < 50);
        assertEquals(320, frame().getWidth());
        assertEquals(240, frame().getHeight());
        float[] f = matrix();
        // Centred means the translation is half the spare space: a 480-wide view gives (480-320)/2
        // = 80; 0.5 covers integer division.
        assertEquals((cameraView().getWidth() - 320) / 2, f[Matrix.MTRANS_X], 0.5f);
        assertEquals((cameraView().getHeight() - 240) / 2, f[Matrix.MTRANS_Y], 0.5f);
        assertTrue(view(R.id.recordButton).isEnabled());
        assertTrue(view(R.id.takeSnapshotButton).isEnabled());
        assertTrue(view(R.id.modeButton).isEnabled());

        click(R.id.connectButton);
        until(() -> view(R.id.connectButton).isEnabled());
        assertNull(frame());
        assertFalse(view(R.id.recordButton).isEnabled());
        assertFalse(view(R.id.takeSnapshotButton).isEnabled());
        assertFalse(view(R.id.modeButton).isEnabled());
        assertTrue(Color.green(connectIcon()) > 100);
    }

    @Test
    public void connectionErrorsDisconnectWithToast() throws Exception {
        String address = "127.0.0.1:" + camera.getPort();
        // With "/none" the camera answers 404, which the app toasts as "404 ERR".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("cameraAddress", address + "/none").commit();
        click(R.id.connectButton);
        until(() -> "404 ERR".equals(ShadowToast.getTextOfLatestToast()) && view(R.id.connectButton).isEnabled());
        assertFalse(view(R.id.takeSnapshotButton).isEnabled());

        // With the camera closed, the next connect is refused.
        camera.close();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("cameraAddress", address).commit();
        click(R.id.connectButton);
        until(() -> "ECONNREFUSED".equals(ShadowToast.getTextOfLatestToast()) && view(R.id.connectButton).isEnabled());
        assertFalse(view(R.id.takeSnapshotButton).isEnabled());
        assertNull(frame());
    }

    @Test
    public void pinchZoomsDragPansOneAxisWithinTheImageAndRevertCentres() throws Exception {
        connect();
        float[] centred = matrix();
        // Pointer index 1 is shifted into the action bits for the second finger's down and up.
        int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 110, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | pointer2, 110, 200, 210, 200);
        // The fingers go from 100 apart to 200 apart, so the scale becomes 2.
        touch(MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
        assertEquals(2f, matrix()[Matrix.MSCALE_X], 0.001f);
        // 1200 apart against the starting 100 asks for 12x.
        touch(MotionEvent.ACTION_MOVE, 0, 200, 1200, 200);   // 12x: refused
        assertEquals(2f, matrix()[Matrix.MSCALE_X], 0.001f);
        touch(MotionEvent.ACTION_MOVE, 150, 200, 170, 200);  // 0.2x: refused
        assertEquals(2f, matrix()[Matrix.MSCALE_X], 0.001f);
        touch(MotionEvent.ACTION_POINTER_UP | pointer2, 150, 200, 170, 200);
        touch(MotionEvent.ACTION_UP, 150, 200);

        float[] zoomed = matrix();
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_MOVE, 120, 203);
        // Moving from x 160 to 120 shifts the translation by -40, while the 3-pixel y change
        // leaves y untouched.
        assertEquals(zoomed[Matrix.MTRANS_X] - 40, matrix()[Matrix.MTRANS_X], 0.001f);
        assertEquals(zoomed[Matrix.MTRANS_Y], matrix()[Matrix.MTRANS_Y], 0.001f);
        touch(MotionEvent.ACTION_MOVE, 500, 203);            // past the image's left edge
        assertEquals(zoomed[Matrix.MTRANS_X] - 40, matrix()[Matrix.MTRANS_X], 0.001f);
        touch(MotionEvent.ACTION_UP, 500, 203);

        click(R.id.revertViewButton);
        // The test polls until y translation and scale return to the centred values, then checks
        // x.
        until(() -> matrix()[Matrix.MTRANS_Y] == centred[Matrix.MTRANS_Y] && matrix()[Matrix.MSCALE_X] == 1f);
        assertEquals(centred[Matrix.MTRANS_X], matrix()[Matrix.MTRANS_X], 0.001f);
    }

    @Test
    public void snapshotStampsMarksAndTextsAndOpensSnapshotScreen() throws Exception {
        // The click on the disabled button has no effect; forcing it enabled reaches the "Not
        // Connected" toast.
        click(R.id.takeSnapshotButton);
        view(R.id.takeSnapshotButton).setEnabled(true);
        view(R.id.takeSnapshotButton).performClick();
        assertEquals("Not Connected", ShadowToast.getTextOfLatestToast());
        // Restores the disabled state the app had before connecting.
        view(R.id.takeSnapshotButton).setEnabled(false);

        connect();
        click(R.id.modeButton);
        // Puts a mark at image point (60,120), which the snapshot must show near (65,125).
        tapImage(60, 120);
        click(R.id.takeSnapshotButton);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the Intent it found.
        until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SnapshotActivity.class.getName(), started[0].getComponent().getClassName());
        String name = started[0].getStringExtra(SnapshotFragment.SNAPSHOT_FILENAME);
        String path = started[0].getStringExtra(SnapshotFragment.SNAPSHOT_FILEPATH);
        // The snapshot is written to the app's files folder under the given name.
        assertEquals(activity.getFileStreamPath(name).getAbsolutePath(), path);

        Bitmap shot = BitmapFactory.decodeFile(path);
        assertEquals(320, shot.getWidth());
        int mark = shot.getPixel(65, 125);                  // on the mark's cross, over a black ring
        assertTrue(Color.red(mark) > 150 && Color.green(mark) < 100);
        assertTrue(dark(shot, 0, 40, 195, 240));                     // line length, bottom left
        assertTrue(dark(shot, 240, 320, 195, 240));                  // group size, bottom right
    }

    @Test
    public void snapshotWaitsForAFrameThatDecodes() throws Exception {
        // The camera answers 200 with a page that is no picture.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("cameraAddress", "127.0.0.1:" + camera.getPort() + "/web/cgi-bin/hi3510/param.cgi?").commit();
        click(R.id.connectButton);
        click(R.id.takeSnapshotButton);
        // After 500 ms no snapshot screen has started and the button is still enabled for another
        // try.
        Start.run(500);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(view(R.id.takeSnapshotButton).isEnabled());
    }

    @Test
    public void helpTogglesAndPrivacyPolicyOpensItsAddress() {
        View help = view(R.id.helpOverlay);
        // The help overlay appears from the menu and a click on it hides it again.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The privacy policy opens as a view Intent on an http address.
        assertEquals("http", intent.getData().getScheme());
    }
}
