/*
 * End icon whose visibility TaskRunner task 21 animates in through t(true).
 */
package com.google.android.material.textfield;

public interface c_2 {
    void t(boolean show);
}
