/*
 * Stand-in for LibVLC's native side (libvlcjni and the libraries it needs), which doesn't exist for
 * this host: LibVLC.loadLibraries ends the whole program when a library can't load. Under
 * Robolectric (src/test/resources/robolectric.properties names the shadows below) the library
 * "loads", and the native methods the app calls on LibVLC, Media, MediaPlayer and the video output
 * keep their state here. Nothing is decoded or drawn. A player asked to play opens the stream as
 * LibVLC begins to: an RTSP DESCRIBE to the stream's address (through the stand-in setting, the
 * proxy, where one is set). When the answer is not "RTSP/1.0 200" the stream can't be had, and the
 * player reports it as LibVLC does, with the event EncounteredError and the state Error; else it
 * reports Playing and a video output, with nothing drawn.
 */
package standin.devices;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.videolan.libvlc.AWindow;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class LibVlcShadow {
    /** What every LibVLC object has natively: its event hook. */
    @Implements(className = "org.videolan.libvlc.VLCObject", isInAndroidSdk = false)
    public static class VlcObject {
        @Implementation
        protected void nativeDetachEvents() {
        }
    }

    @Implements(value = LibVLC.class, isInAndroidSdk = false)
    public static class Library extends VlcObject {
        @Implementation
        protected static synchronized void loadLibraries() {
        }

        @Implementation
        protected void nativeNew(String[] options, String homePath) {
        }

        @Implementation
        protected void nativeRelease() {
        }
    }

    @Implements(value = Media.class, isInAndroidSdk = false)
    public static class MediaItem extends VlcObject {
        @Implementation
        protected void nativeNewFromLocation(ILibVLC libVlc, String location) {
        }

        @Implementation
        protected void nativeAddOption(String option) {
        }

        @Implementation
        protected void nativeRelease() {
        }
    }

    /** libvlc_state_t: the player's state as LibVLC reports it. */
    static final int OPENING = 1, PLAYING = 3, STOPPED = 5, ERROR = 7;

    @Implements(value = MediaPlayer.class, isInAndroidSdk = false)
    public static class Player extends VlcObject {
        @RealObject MediaPlayer player;
        private IMedia media;
        private int state;
        /** Raised by each play, stop and release, so an older opening reports nothing. */
        private int opening;

        @Implementation
        protected void nativeNewFromLibVlc(ILibVLC libVlc, AWindow window) {
        }

        @Implementation
        protected synchronized void nativeSetMedia(IMedia media) {
            this.media = media;
        }

        @Implementation
        protected synchronized void nativePlay() {
            if (media == null || state == OPENING || state == PLAYING) return;
            state = OPENING;
            int mine = ++opening;
            event(MediaPlayer.Event.Opening, 0);
            Uri uri = media.getUri();
            Thread open = new Thread(() -> {
                boolean served = served(uri);
                synchronized (this) {
                    if (mine != opening) return;
                    state = served ? PLAYING : ERROR;
                }
                if (served) {
                    event(MediaPlayer.Event.Playing, 0);
                    event(MediaPlayer.Event.Vout, 1);
                } else {
                    event(MediaPlayer.Event.EncounteredError, 0);
                }
            }, "libvlc-input");
            open.setDaemon(true);
            open.start();
        }

        @Implementation
        protected synchronized void nativeStop() {
            opening++;
            if (state == STOPPED) return;
            state = STOPPED;
            event(MediaPlayer.Event.Stopped, 0);
        }

        @Implementation
        protected synchronized void nativeRelease() {
            opening++;
            media = null;
        }

        @Implementation
        protected synchronized boolean isPlaying() {
            return state == PLAYING;
        }

        @Implementation
        protected synchronized int getPlayerState() {
            return state;
        }

        @Implementation
        protected long getTime() {
            return state == PLAYING ? 0 : -1;
        }

        /** The picture's fit (nothing is drawn). */
        @Implementation
        protected void nativeSetScale(float scale) {
        }

        @Implementation
        protected void nativeSetAspectRatio(String aspectRatio) {
        }

        /** No track is decoded, so there is no video track to pick. */
        @Implementation
        protected int nativeGetVideoTrack() {
            return -1;
        }

        @Implementation
        protected MediaPlayer.TrackDescription[] nativeGetVideoTracks() {
            return null;
        }

        @Implementation
        protected boolean nativeSetAudioOutput(String output) {
            return true;
        }

        @Implementation
        protected boolean nativeSetAudioOutputDevice(String device) {
            return true;
        }

        /** Hands an event to the player's listener as libvlcjni does. */
        private void event(int type, long arg) {
            ReflectionHelpers.callInstanceMethod(MediaPlayer.class.getSuperclass(), player, "dispatchEventFromNative",
                    ClassParameter.from(int.class, type), ClassParameter.from(long.class, arg),
                    ClassParameter.from(long.class, 0L), ClassParameter.from(float.class, 0f),
                    ClassParameter.from(String.class, null));
        }
    }

    /** Whether the RTSP address answers a DESCRIBE for the stream (port 554 unless the address names one). */
    static boolean served(Uri uri) {
        String proxy = System.getProperty("http.proxyHost");
        try (Socket socket = new Socket()) {
            socket.connect(proxy != null
                    ? new InetSocketAddress(proxy, Integer.getInteger("http.proxyPort", 80))
                    : new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 5000);
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            return status != null && status.startsWith("RTSP/1.0 200");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The video output's surface: Robolectric's SurfaceView holds none, so the output gets an
     * offscreen one, as a shown SurfaceView would give it (nothing is drawn on it).
     */
    @Implements(className = "org.videolan.libvlc.AWindow$SurfaceHelper", isInAndroidSdk = false)
    public static class VideoOutput {
        @RealObject Object helper;

        @Implementation
        protected void setSurface(Surface surface) {
            reflector(SurfaceHelper.class, helper).setSurface(surface != null ? surface : new Surface(new SurfaceTexture(0)));
        }
    }

    @ForType(className = "org.videolan.libvlc.AWindow$SurfaceHelper")
    interface SurfaceHelper {
        @Direct
        void setSurface(Surface surface);
    }
}
