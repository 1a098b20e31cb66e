/*
 * Parses a loaded profile from its stream.
 */
package upstream;

import android.net.Uri;

import java.io.IOException;

public interface ProfileCallback {
    Object readProfile(Uri profileLocation, SourceInputStream inputStream) throws IOException;
}
