/*
 * Project helper (not part of OpenCV): loads the OpenCV native library bundled with the app.
 */
package org.opencv.android;

public final class a_2 {
    private a_2() {
    }

    /** True when the library was loaded. */
    public static boolean a() {
        return OpenCVLoader.initLocal();
    }
}
