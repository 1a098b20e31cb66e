/*
 * Something that holds a dialog a long-press view dismisses on double tap.
 */
package com.pelverex.ai.view;

public interface DismissableDialog {
}
