/*
 * Project HLS media playlist holder (DefaultHlsPlaylistTracker's playlist bundle in the project's
 * form), as far as the reload task uses it: i is set while a reload is scheduled, b(uri) loads the
 * playlist at uri now. The loading belongs to the subclass.
 */
package x1;

import android.net.Uri;

public abstract class b_2 {

    /** A delayed reload is pending. */
    public boolean i;

    /** Loads the media playlist from playlistUri at once. */
    public abstract void b(Uri playlistUri);
}
