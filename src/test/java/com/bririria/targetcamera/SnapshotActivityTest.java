package com.bririria.targetcamera;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotActivityTest {
    SnapshotActivity activity;
    File snapshot;

    /** A white private snapshot, as the camera screen leaves it, and the screen opened on it. */
    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Bitmap white = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        FileOutputStream out = context.openFileOutput("shot.jpg", Context.MODE_PRIVATE);
        white.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        snapshot = context.getFileStreamPath("shot.jpg");
        Intent intent = new Intent(context, SnapshotActivity.class)
                .putExtra(SnapshotFragment.SNAPSHOT_FILENAME, "shot.jpg")
                .putExtra(SnapshotFragment.SNAPSHOT_FILEPATH, snapshot.getAbsolutePath());
        activity = Robolectric.buildActivity(SnapshotActivity.class, intent).setup().get();
    }

    Bitmap note(String text) {
        activity.findViewById(R.id.addNoteButton).performClick();
        CameraTestBase.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("text")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_text_editText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CameraTestBase.idle();
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.snapshotView)).getDrawable()).getBitmap();
    }

    @Test
    public void noteIsDrawnAndSaveWritesPictures() {
        assertTrue(CameraTestBase.dark(note("group 1"), 0, 120, 0, 50));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        activity.findViewById(R.id.saveSnapshotButton).performClick();
        assertEquals("Snapshot Saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(pictures.list()[0].matches("snapshot_\\d{14}\\.jpg"));
        assertFalse(snapshot.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSaveKeepsTheSnapshotAndTheScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        activity.findViewById(R.id.saveSnapshotButton).performClick();
        assertEquals("Unable to write to external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new FileOutputStream(snapshot).close();                             // a snapshot that no longer decodes
        activity.findViewById(R.id.saveSnapshotButton).performClick();
        assertEquals("Error encountered. [Erno=3]", ShadowToast.getTextOfLatestToast());
        assertTrue(snapshot.exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyNoteIsPlainAndDiscardOrBackDeletes() throws Exception {
        assertFalse(CameraTestBase.dark(note(""), 0, 120, 0, 50));
        activity.findViewById(R.id.discardSnapshotButton).performClick();
        assertFalse(snapshot.exists());
        assertTrue(activity.isFinishing());

        open();
        activity.onBackPressed();
        assertFalse(snapshot.exists());
        assertTrue(activity.isFinishing());
    }
}
