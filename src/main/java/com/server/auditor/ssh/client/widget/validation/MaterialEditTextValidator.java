/*
 * Checks the trimmed text of a MaterialEditText with a Validator and shows an error message when
 * the check fails. The constructor records whether the field hides its underline. That flag
 * decides whether the underline is revealed while the error is shown and hidden again afterwards.
 */
package com.server.auditor.ssh.client.widget.validation;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;

import com.rengwuxian.materialedittext.MaterialEditText;

public class MaterialEditTextValidator {

    private MaterialEditText editText;
    private final boolean underlineHidden;

    public MaterialEditTextValidator(@NonNull MaterialEditText editText) {
        this.editText = editText;
        underlineHidden = this.editText.isHideUnderline();
    }

    public boolean validateResource(int resId, Validator<String> validator) {
        String errorMsg = editText.getResources().getString(resId);
        return validate(errorMsg, validator);
    }

    /**
     * With a null validator, the result is false and no error is shown or cleared.
     */
    public boolean validate(String errorMsg, Validator<String> validator) {
        boolean valid = false;
        if (validator != null) {
            valid = validator.isValid(editText.getText().toString().trim());
            showError(errorMsg, valid);
        }

        return valid;
    }

    private void showError(String msg, boolean valid) {
        if (!valid) {
            // A hidden underline is revealed first, so the error set below can be seen.
            if (underlineHidden) {
                editText.setHideUnderline(false);
            }
            editText.setError(msg);
            // Hides the underline again on the next edit. Fields that started with a visible
            // underline are left as they are.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (underlineHidden) {
                        editText.setHideUnderline(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
        } else {
            if (underlineHidden) {
                editText.setHideUnderline(true);
            }
        }
    }
}
