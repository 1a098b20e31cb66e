/*
 * Project activity base (not part of androidx.fragment): the fragment-hosting activity the
 * permission and menu helpers take; BaseActivity, the screens' base, extends it.
 */
package androidx.fragment.app;

import androidx.appcompat.app.AppCompatActivity;

public class A_2 extends AppCompatActivity {
}
