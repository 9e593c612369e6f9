/*
 * Edits an integer preference that is stored as a string in the default SharedPreferences. The
 * constructor builds the dialog: a unit label and a text field prefilled with the stored value, or
 * with the default if none is stored. show() replaces the positive button's handler after showing,
 * so invalid input keeps the dialog open. On valid input the text goes to changeListener and the
 * dialog closes. This class never writes the preference itself.
 */
package com.server.auditor.ssh.client.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

public class EditTextPreferenceDialog implements DialogInterface.OnClickListener {
    private SharedPreferences preferences;
    private Context context;
    private Preference preference;
    private AlertDialog dialog;
    private MaterialEditText editText;
    private MaterialEditTextValidator validator;
    private int minValue;
    private int maxValue;
    private int defaultValue;
    /**
     * Must be set before a valid positive click, because it is called there without a null check.
     */
    public Preference.OnPreferenceChangeListener changeListener;

    public EditTextPreferenceDialog(Context context, Preference preference,
                                    int unitResource, int minValue, int maxValue,
                                    int defaultValue) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.preference = preference;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;

        // buildView reads preferences, preference and defaultValue, so those assignments must come
        // first.
        View customView = buildView(context, unitResource);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(preference.getTitleRes())
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(customView);
        dialog = builder.create();
    }

    private View buildView(Context context, int unitResource) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.dialog_edit_text_preference, null);
        TextView unitTextView = (TextView) root.findViewById(R.id.textViewUnit);
        unitTextView.setText(unitResource);
        editText = (MaterialEditText) root.findViewById(R.id.editTextPreference);
        // The default is converted to a string because the value is stored as a string.
        editText.setText(preferences.getString(preference.getKey(), Integer.toString(defaultValue)));
        validator = new MaterialEditTextValidator(editText);
        return root;
    }

    public void show() {
        // Guards against showing the dialog, and re-wrapping the button, while it is already
        // visible.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            // Wrap onClick handler for positive button, to keep dialog,
            // when user clicks positive button
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean result = true;
                    // The first check always runs. Later checks are chained with &&, so only the
                    // first failing rule reports an error.
                    result &= validator.validateResource(R.string.settings_empty_field_validation, new Validator<String>() {
                        @Override
                        public boolean isValid(String value) {
                            return !value.isEmpty();
                        }
                    });

                    result = result && validator.validateResource(R.string.error_incorrect_format, new Validator<String>() {
                        @Override
                        public boolean isValid(String value) {
                            try {
                                Integer intValue = Integer.valueOf(value);
                                return true;
                            } catch (NumberFormatException e) {
                                return false;
                            }
                        }
                    });

                    // The message is formatted with both bounds, and both are inclusive. With
                    // 1..100, "100" passes and "150" fails.
                    result = result && validator.validate(String.format(
                            context.getString(R.string.error_out_of_range), minValue, maxValue),
                            new Validator<String>() {
                        @Override
                        public boolean isValid(String value) {
                            // This runs only after the format check passed, so parsing here does
                            // not throw.
                            Integer intValue = Integer.valueOf(value);
                            // Both bounds are inclusive, as in validateIntPreference.
                            return (intValue >= minValue & intValue <= maxValue);
                        }
                    });

                    if (result) {
                        // The listener gets the raw text, not the parsed number.
                        changeListener.onPreferenceChange(preference,
                                editText.getEditableText().toString());
                        dismissDialog();
                    }
                }
            });
        }
    }

    public void setChangeListener(Preference.OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive clicks go to the replaced button listener, so only the negative button needs
        // handling here.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dismissDialog();
                break;
            default:
                break;
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
