/*
 * The EditText a kind-10 PayloadHolder keeps as its payload.
 */
package B;

import android.widget.EditText;

public final class EditTextHolder {

    public final EditText editText;

    public EditTextHolder(EditText editText) {
        this.editText = editText;
    }
}
