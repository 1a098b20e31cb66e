/*
 * An Observable whose hasChanged override returns true on every call, whatever setChanged or
 * clearChanged have done.
 */
package ecg;

import java.util.Observable;

public final class ChangeNotifier extends Observable {
    /*
     * @see java.util.Observable#hasChanged()
     */
    @Override
    public final synchronized boolean hasChanged() {
        return true;
    }
}
