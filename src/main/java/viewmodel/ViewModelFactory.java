/*
 * A view model with no state of its own.
 */
package viewmodel;

import androidx.lifecycle.ClearableViewModel;

public class ViewModelFactory extends ClearableViewModel {
}
