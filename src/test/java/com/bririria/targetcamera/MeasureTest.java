/*
 * Tests group-size measurement on the live view. markLine connects, enters marking mode, taps a
 * 200-pixel reference line and sets it to 2 inches, so each image pixel is worth 0.01 inch. Shot
 * marks then give the group size as the widest pair's distance on that scale. Dragging a mark,
 * revert of the last mark and a long press that clears everything are checked too.
 */
package com.bririria.targetcamera;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Matrix;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;

public class MeasureTest extends CameraTestBase {

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Marks the reference line from (60,120) to (260,120), 200 image pixels, and picks 2.00 for it. */
    void markLine() throws Exception {
        connect();
        click(R.id.modeButton);
        assertEquals(activity.getString(R.string.strikeLine), text(R.id.groupSizeStateTextView));
        tapImage(60, 120);
        tapImage(260, 120);
        // The number picker dialog is found by its tag "number".
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("number");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // As a turn of the wheel does: set the value and tell the listener.
        Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        turn.setAccessible(true);
        // Sets value 2 with notification on, so the app hears of it.
        turn.invoke(dialog.findViewById(R.id.dialog_number_numberPicker), 2, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Length of Line is 2.0\".", text(R.id.groupSizeStateTextView));
    }

    @Test
    public void groupSizeIsTheWidestPairOverTheLine() throws Exception {
        markLine();
        tapImage(100, 100);
        tapImage(130, 140);
        assertEquals("0.50\"", text(R.id.groupSizeTextView));   // 50 px of 200 px x 2.00
        tapImage(100, 160);
        assertEquals("0.60\"", text(R.id.groupSizeTextView));   // widest: (100,100)-(100,160)
        assertEquals("2.00\"", text(R.id.lineLengthTextView));
        assertEquals(activity.getString(R.string.markShots), text(R.id.groupSizeStateTextView));
    }

    @Test
    public void marksDragRevertAndClear() throws Exception {
        markLine();
        tapImage(100, 100);
        tapImage(130, 140);
        tapImage(100, 160);
        float[] f = matrix();
        // Only translation is added because the scale is 1 right after connecting.
        float x = 100 + f[Matrix.MTRANS_X], y = 160 + f[Matrix.MTRANS_Y];
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + 10);
        // The drag ends 20 pixels lower, moving the mark from y 160 to 180; (100,100) to (100,180)
        // is 80 px, so 0.80 inch.
        touch(MotionEvent.ACTION_UP, x, y + 20);
        assertEquals("0.80\"", text(R.id.groupSizeTextView));   // the mark moved to (100,180)

        click(R.id.revertViewButton);
        // Revert drops the last mark, leaving (100,100) and (130,140): sqrt(30²+40²) = 50 px, so
        // 0.50 inch.
        assertEquals("0.50\"", text(R.id.groupSizeTextView));
        // A long press clears all marks and the reference line, back to the line prompt.
        view(R.id.revertViewButton).performLongClick();
        assertEquals(activity.getString(R.string.groupSize), text(R.id.groupSizeTextView));
        assertEquals(activity.getString(R.string.strikeLine), text(R.id.groupSizeStateTextView));
        assertFalse(view(R.id.revertViewButton).isEnabled());

        tapImage(10, -30);                                      // above the image: no mark
        assertFalse(view(R.id.revertViewButton).isEnabled());
    }
}
