/*
 * Project base activity (not part of appcompat): the AppCompatActivity (through A_2) the screens
 * extend.
 */
package androidx.appcompat.app;

import androidx.fragment.app.A_2;

public class BaseActivity extends A_2 {
}
