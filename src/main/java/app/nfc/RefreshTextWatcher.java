/*
 * Reruns the stored NfcTask on every text edit through onTextChanged; the before and after hooks
 * stay empty, so the task runs once per change.
 */
package app.nfc;

import android.text.Editable;
import android.text.TextWatcher;

public final class RefreshTextWatcher
implements TextWatcher {
    public final NfcTask onChange;

    public RefreshTextWatcher(NfcTask onChange) {
        this.onChange = onChange;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        this.onChange.run();
    }
}
