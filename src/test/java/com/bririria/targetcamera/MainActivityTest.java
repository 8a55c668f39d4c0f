/*
 * Checks that a freshly set up MainActivity, with no camera, enables only the connect button,
 * leaving record, snapshot and mode disabled, and has an action bar.
 */
package com.bririria.targetcamera;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsDisconnected() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.findViewById(R.id.connectButton).isEnabled());
        assertFalse(activity.findViewById(R.id.recordButton).isEnabled());
        assertFalse(activity.findViewById(R.id.takeSnapshotButton).isEnabled());
        assertFalse(activity.findViewById(R.id.modeButton).isEnabled());
        assertNotNull(activity.getActionBar());
    }
}
