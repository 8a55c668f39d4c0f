/*
 * Shows a dialog for editing a float with two decimals and reports it to a target fragment.
 * createInstance stores the starting value in the arguments bundle, and onCreateDialog reads it
 * back. On API 11 and up the value is split across three NumberPicker wheels (whole part, tenths,
 * hundredths); on older devices a text field is shown instead. Each edit rewrites both mNumber and
 * the arguments bundle. OK and Cancel both call sendResult, which passes mNumber to the target
 * fragment's onActivityResult with the matching result code.
 */
package com.bririria.targetcamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.Locale;

/*Enter a number GUI*/
public class NumberPickerFragment extends DialogFragment {
    /**
     * Key used both in the arguments bundle and as the extra in the result Intent.
     */
    public static final String EXTRA_NUMBER = "com.bririria.targetcamera.number";
    /**
     * Current value: loaded from the arguments in onCreateDialog and overwritten by each edit.
     */
    private float mNumber;

    public static NumberPickerFragment createInstance(float _number) {
        Bundle args = new Bundle();
        args.putFloat(EXTRA_NUMBER, _number);

        NumberPickerFragment fragment = new NumberPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts the dialog at 0.00.
     */
    public static NumberPickerFragment createInstance() {
        return createInstance(0);
    }

    /**
     * Calls the target fragment directly. Nothing happens if no target fragment was set.
     */
    private void sendResult (int result_code) {
        Fragment target = getTargetFragment();
        if (target != null) {
            Intent i = new Intent();
            i.putExtra(EXTRA_NUMBER, mNumber);
            target.onActivityResult(getTargetRequestCode(), result_code, i);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The value is read from the arguments each time the dialog is built. Because the
        // listeners write each edit back there, a recreated dialog resumes from the last edit.
        mNumber = getArguments().getFloat(EXTRA_NUMBER);
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_number, null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.dialog_number_numberPicker);
            final NumberPicker numberPickerTenths = (NumberPicker) v.findViewById(R.id.dialog_number_numberPicker_tenths);
            final NumberPicker numberPickerHundredths = (NumberPicker) v.findViewById(R.id.dialog_number_numberPicker_hundredths);

            // Locale.US keeps '.' as the decimal separator so indexOf finds it; for example, 3.5
            // formats as "3.50", giving integral 3, tenths 5, hundredths 0.
            String valueAsString = String.format(Locale.US, "%.2f", mNumber);
            int idcOfDecimal = valueAsString.indexOf('.');
            int integralValue = 0;
            int tenthsValue = 0;
            int hundredthsValue = 0;
            // %.2f yields exactly two digits after the '.', so the substrings ending at
            // idcOfDecimal + 3 stay in range.
            if (idcOfDecimal != -1) {
                final String integralValueAsString = valueAsString.substring(0, idcOfDecimal);
                final String tenthsValueAsString = valueAsString.substring(idcOfDecimal + 1, idcOfDecimal + 2);
                final String hundredthsValueAsString = valueAsString.substring(idcOfDecimal + 2, idcOfDecimal + 3);

                try {
                    integralValue = Integer.parseInt(integralValueAsString);
                    tenthsValue = Integer.parseInt(tenthsValueAsString);
                    hundredthsValue = Integer.parseInt(hundredthsValueAsString);
                } catch (NumberFormatException e) {
                    integralValue = 0;
                    tenthsValue = 0;
                }
            }

            // The whole-part wheel spans 0 to 100, so the wheels can express 0.00 through 100.99.
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(100);
            numberPicker.setValue(integralValue);

            numberPickerTenths.setMinValue(0);
            numberPickerTenths.setMaxValue(9);
            numberPickerTenths.setValue(tenthsValue);

            numberPickerHundredths.setMinValue(0);
            numberPickerHundredths.setMaxValue(9);
            numberPickerHundredths.setValue(hundredthsValue);

            // One listener serves all three wheels. It ignores which picker changed and rebuilds
            // the value from all three current positions; for example, 7, 0 and 5 give "7.05" and
            // then 7.05f.
            NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int integral = numberPicker.getValue();
                    int tenths = numberPickerTenths.getValue();
                    int hundredths = numberPickerHundredths.getValue();
                    String floatAsString = String.format(Locale.US, "%d.%d%d", integral, tenths, hundredths);
                    float value = Float.valueOf(floatAsString);
                    mNumber = value;
                    getArguments().putFloat(NumberPickerFragment.EXTRA_NUMBER, value);
                }
            };

            numberPicker.setOnValueChangedListener(listener);
            numberPickerTenths.setOnValueChangedListener(listener);
            numberPickerHundredths.setOnValueChangedListener(listener);
        } else {
            // Fallback for devices before HONEYCOMB, where NumberPicker is not available.
            final EditText numberEditor = (EditText) v.findViewById(R.id.dialog_number_editText);
            numberEditor.setText(String.format(Locale.US, "%.2f", mNumber));
            numberEditor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the whole field text rather than s. Negative values are clamped to 0.
                    // Text that is not a number, including an empty field, sets mNumber to 0 but
                    // leaves the arguments at the last value that parsed.
                    try {
                        String valueAsString = numberEditor.getText().toString();
                        float value = Float.valueOf(valueAsString);
                        if (value < 0)
                            value = 0;
                        mNumber = value;
                        getArguments().putFloat(NumberPickerFragment.EXTRA_NUMBER, value);
                    } catch (NumberFormatException e) {
                        mNumber = 0;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    //nothing
                }
            });
        }

        // Both buttons report through sendResult. Cancel still sends the edited mNumber; only the
        // result code differs.
        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.number_picker_title)
                .setCancelable(false)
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
