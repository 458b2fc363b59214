package com.server.auditor.ssh.client.widget.validation;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Checks a field's text; an invalid one gets the error on the field.
 */
public class TextValidator {
    private final MaterialEditText editText;

    public TextValidator(MaterialEditText editText) {
        this.editText = editText;
    }

    public boolean validate(int errorResId, Validator<String> validator) {
        String text = editText.getText() == null ? null : editText.getText().toString();
        if (validator.isValid(text)) {
            return true;
        }
        editText.setError(editText.getContext().getString(errorResId));
        return false;
    }
}
