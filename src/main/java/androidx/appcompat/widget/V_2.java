/*
 * Project font callback (the one AppCompat's text helpers pass when they load a font attribute):
 * told when an asynchronously loaded font is ready or has failed.
 */
package androidx.appcompat.widget;

import androidx.core.content.res.ResourcesCompat;

public abstract class V_2 extends ResourcesCompat.FontCallback {
}
