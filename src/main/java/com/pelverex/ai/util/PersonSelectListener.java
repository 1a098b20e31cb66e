/*
 * Receives the person that a save, an update or a name match produced, right after the dialog is
 * dismissed.
 */
package com.pelverex.ai.util;

import com.pelverex.ai.model.TestPerson;

public interface PersonSelectListener {
    void onSelected(TestPerson person);
}
