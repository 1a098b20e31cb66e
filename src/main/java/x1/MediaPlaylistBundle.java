/*
 * HLS media playlist bundle (as DefaultHlsPlaylistTracker keeps one per playlist), as far as the
 * reload task uses it: loadPending is set while a reload is scheduled, loadPlaylistImmediately(uri)
 * loads the playlist at uri now. The loading belongs to the subclass.
 */
package x1;

import android.net.Uri;

public abstract class MediaPlaylistBundle {

    /** A delayed reload is pending. */
    public boolean loadPending;

    /** Loads the media playlist from playlistUri at once. */
    public abstract void loadPlaylistImmediately(Uri playlistUri);
}
