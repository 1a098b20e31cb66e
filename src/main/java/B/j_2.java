/*
 * Project edit-text helper (B package): the EditText a kind-10 PayloadHolder keeps as its payload.
 */
package B;

import android.widget.EditText;

public final class j_2 {

    public final EditText a;

    public j_2(EditText editText) {
        a = editText;
    }
}
