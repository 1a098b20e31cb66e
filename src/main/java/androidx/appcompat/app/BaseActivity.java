/*
 * Project base activity (not part of appcompat): the AppCompatActivity the screens extend.
 */
package androidx.appcompat.app;

public class BaseActivity extends AppCompatActivity {
}
