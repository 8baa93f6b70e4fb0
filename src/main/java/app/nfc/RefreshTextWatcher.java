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

    public RefreshTextWatcher(NfcTask nfcTask) {
        this.onChange = nfcTask;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
        this.onChange.run();
    }
}
