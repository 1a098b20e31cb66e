/*
 * The project's text view base (AppCompat's text view in the project's form).
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class d0_2 extends AppCompatTextView {

    public d0_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
