/*
 * Selects one fixed value (a zoom step or exposure index): the value itself when the camera
 * offers it, null otherwise.
 */
package camera.selector;

import java.util.Collection;

public final class WordProgress implements ActionListener {
    public final int value;

    public WordProgress(int value) {
        this.value = value;
    }

    @Override
    public Object maxOf(Object collection) {
        return ((Collection) collection).contains(value) ? value : null;
    }
}
