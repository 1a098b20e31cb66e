/*
 * Project base activity (not part of appcompat): the AppCompatActivity the screens extend.
 */
package androidx.appcompat.app;

public class l_2 extends AppCompatActivity {
}
