/*
 * Activity that hands a result code back to its caller: handleResult(code), posted through a
 * kind-0 DispatchRunnable, sets the code as the activity result and closes the screen.
 */
package app.dispatch2;

import androidx.appcompat.app.AppCompatActivity;

public class SkylarkActivity extends AppCompatActivity {

    public void handleResult(int resultCode) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        setResult(resultCode);
        finish();
    }
}
