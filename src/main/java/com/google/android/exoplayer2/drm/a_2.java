/*
 * A wrapped request built from wake timestamps.
 */
package com.google.android.exoplayer2.drm;

public class a_2 {
}
