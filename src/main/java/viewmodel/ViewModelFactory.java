/*
 * A view model with no state of its own.
 */
package viewmodel;

import androidx.lifecycle.Q_2;

public class ViewModelFactory extends Q_2 {
}
