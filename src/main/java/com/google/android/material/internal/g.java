/*
 * Project interface (not part of Material): a command run on a view, true when it was handled.
 */
package com.google.android.material.internal;

import android.view.View;

public interface g {
    boolean m(View view);
}
