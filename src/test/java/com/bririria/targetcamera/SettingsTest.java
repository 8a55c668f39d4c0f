/*
 * Drives SettingsActivity, opened from MainActivity's menu, against CameraStandIn. It reads the
 * camera's resolution into radio buttons and sends a new one to the camera. It stores the maximum
 * duration, address and credentials when left, and toasts camera errors. openSettings builds the
 * activity from the Intent the menu click started, then waits until the high-resolution button is
 * enabled; the tests take this as the sign that the camera has answered.
 */
package com.bririria.targetcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;

public class SettingsTest extends CameraTestBase {
    SettingsActivity settings;

    /** Opens the settings from the camera screen's menu and waits for the camera's answer. */
    void openSettings() throws Exception {
        // Clears earlier toasts so the checks after opening see only this opening's toast.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        until(() -> radio(R.id.hiResRadioButton).isEnabled());
    }

    RadioButton radio(int id) {
        return (RadioButton) settings.findViewById(id);
    }

    void setAddress(String address) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("cameraAddress", address).commit();
    }

    @Test
    public void resolutionIsReadAndSetOnTheCamera() throws Exception {
        openSettings();
        assertTrue(radio(R.id.hiResRadioButton).isChecked());
        assertTrue(radio(R.id.loResRadioButton).isEnabled());
        radio(R.id.loResRadioButton).performClick();
        until(() -> "Camera Settings Changed".equals(ShadowToast.getTextOfLatestToast()));
        // Low resolution reaches the camera as msize 2; frames then come 160 wide.
        assertEquals(2, camera.msize);
        assertFalse(radio(R.id.hiResRadioButton).isChecked());
        // Leaving and reconnecting shows the new size in the live view.
        settings.onBackPressed();
        connect();
        assertEquals(160, frame().getWidth());
    }

    @Test
    public void maxDurationIsTheOnePickedAndStoredOnBack() throws Exception {
        // Each pair is a radio button and the seconds it must store.
        int[][] picks = { { R.id.max1MinuteRadioButton, 60 }, { R.id.max5MinutesRadioButton, 300 }, { R.id.max30SecondsRadioButton, 30 } };
        int[] all = { R.id.max30SecondsRadioButton, R.id.max1MinuteRadioButton, R.id.max2MinutesRadioButton, R.id.max5MinutesRadioButton };
        openSettings();
        for (int[] pick : picks) {
            radio(pick[0]).performClick();
            // Exactly the picked button is checked after each click.
            for (int id : all)
                assertEquals(id == pick[0], radio(id).isChecked());
        }
        for (int[] pick : picks) {
            openSettings();
            radio(pick[0]).performClick();
            // Up must finish the screen and store the pick, as back does.
            shadowOf(settings).clickMenuItem(android.R.id.home);   // Up, as back
            assertTrue(settings.isFinishing());
            assertEquals(pick[1], PreferenceManager.getDefaultSharedPreferences(activity).getInt("maxDuration", 0));
        }
    }

    @Test
    public void addressIsStoredAndUsedToConnect() throws Exception {
        CameraStandIn other = new CameraStandIn(0, new File("stubs/camera/target.png"));
        // This camera reports msize 2, so its 160-wide frames tell it apart from the default
        // camera's 320.
        other.msize = 2;
        openSettings();
        ((EditText) settings.findViewById(R.id.addressEditText)).setText("127.0.0.1:" + other.getPort());
        settings.onBackPressed();
        connect();
        assertEquals(160, frame().getWidth());
        other.close();
    }

    @Test
    public void credentialsAreStoredAndSentToTheCamera() throws Exception {
        // The expected header is "Basic " plus the Base64 of "user:secret".
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes());
        openSettings();
        ((EditText) settings.findViewById(R.id.usernameEditText)).setText("user");
        ((EditText) settings.findViewById(R.id.passwordEditText)).setText("secret");
        settings.onBackPressed();
        connect();
        assertEquals(basic, camera.authorization);
        // Cleared so the check below proves the settings screen also sends the credentials.
        camera.authorization = null;
        openSettings();
        assertEquals(basic, camera.authorization);
    }

    @Test
    public void leavingBeforeTheCameraAnswers() throws Exception {
        // The socket listens but never answers, so the settings request stays pending.
        try (ServerSocket silent = new ServerSocket(0)) {                 // a camera that has not answered yet
            setAddress("127.0.0.1:" + silent.getLocalPort());
            ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
            left.get().onBackPressed();
            // The activity is torn down while its request is still waiting.
            left.pause().stop().destroy();
        }
        // Passes only once the static flag sLiveVideoModeUpd falls back to false.
        until(() -> !SettingsFragment.sLiveVideoModeUpd);
    }

    @Test
    public void cameraErrorsAreToasted() throws Exception {
        String address = "127.0.0.1:" + camera.getPort();
        setAddress(address + "/none");
        openSettings();
        // Here a 404 is toasted as "404ERR", with no space.
        assertEquals("404ERR", ShadowToast.getTextOfLatestToast());

        setAddress(address);
        // msize 3 is a value the settings screen cannot map to a resolution.
        camera.msize = 3;
        openSettings();
        assertEquals("Unable to determine resolution.", ShadowToast.getTextOfLatestToast());

        camera.close();
        openSettings();
        assertEquals("ECONNREFUSED", ShadowToast.getTextOfLatestToast());
        // After a refused connection the radio buttons are enabled but neither is checked.
        assertTrue(radio(R.id.loResRadioButton).isEnabled());
        assertFalse(radio(R.id.hiResRadioButton).isChecked() || radio(R.id.loResRadioButton).isChecked());
    }
}
