/*
 * Stand-in for the loading of LibVLC's native libraries (libvlcjni and the libraries it needs),
 * which don't exist for this host: LibVLC.loadLibraries ends the whole program when a library
 * can't load. Under Robolectric (src/test/resources/robolectric.properties names this shadow) the
 * load is tried as LibVLC does, and a failure is thrown to the caller instead, so the LibVLC
 * constructor fails and the app's own error path takes over.
 */
package standin.devices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

@Implements(value = LibVLC.class, isInAndroidSdk = false)
public class LibVlcShadow {
    @Implementation
    protected static synchronized void loadLibraries() {
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("vlc");
            System.loadLibrary("vlcjni");
        } catch (UnsatisfiedLinkError e) {
            throw new IllegalStateException("LibVLC native libraries can't load: " + e.getMessage(), e);
        }
    }
}
