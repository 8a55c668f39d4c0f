/*
 * Shows a dialog with one editable text field, prefilled from the text given to createInstance,
 * and hands the edited text back to the fragment set as its target. createInstance stores the text
 * in the arguments under EXTRA_TEXT. onCreateDialog fills the field from those arguments and wires
 * Cancel and OK to sendResult. sendResult puts the field's current text into an Intent under the
 * same key and calls the target's onActivityResult with the target request code. Both buttons send
 * the text and differ only in result code; without setTargetFragment nothing is delivered.
 */
package com.bririria.targetcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

/*Enter a text GUI*/
public class EditTextFragment extends DialogFragment {
    /**
     * One key serves both the arguments bundle and the result Intent.
     */
    public static final String EXTRA_TEXT = "com.bririria.targetcamera.text";
    private EditText mEditText;

    public static EditTextFragment createInstance(String _text) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TEXT, _text);

        EditTextFragment fragment = new EditTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hands the edited text back through the target fragment's onActivityResult.
     */
    private void sendResult (int result_code) {
        Fragment target = getTargetFragment();
        if (target != null) {
            Intent i = new Intent();
            // mEditText is only set in onCreateDialog, so this runs only from the dialog's
            // buttons, after the field exists.
            i.putExtra(EXTRA_TEXT, mEditText.getText().toString());
            target.onActivityResult(getTargetRequestCode(), result_code, i);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is passed because the AlertDialog places the view through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_text, null);
        mEditText = (EditText) v.findViewById(R.id.dialog_text_editText);
        mEditText.setText(getArguments().getString(EXTRA_TEXT));

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.note_title)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendResult(Activity.RESULT_CANCELED);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendResult(Activity.RESULT_OK);
                    }
                })
                .create();
    }
}
