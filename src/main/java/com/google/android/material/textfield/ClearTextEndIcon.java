/*
 * End icon whose visibility TaskRunner task 21 animates in through animateIcon(true).
 */
package com.google.android.material.textfield;

public interface ClearTextEndIcon {
    void animateIcon(boolean show);
}
