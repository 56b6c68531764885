/*
 * Gives empty beforeTextChanged and afterTextChanged, so subclasses need to implement only
 * onTextChanged, which stays abstract.
 */
package app.dictionary;

import android.text.Editable;
import android.text.TextWatcher;

public abstract  class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }



    @Override
    public void afterTextChanged(Editable s) {

    }
}
