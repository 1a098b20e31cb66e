/*
 * An accessibility action performed on a view; returns whether it was handled.
 */
package accessibility;

import android.view.View;

public interface ViewCommand {
    boolean perform(View view);
}
