/*
 * Project DRM session (ExoPlayer's DrmSession in the project's form): the error the session failed
 * with and the scheme it was opened for.
 */
package a2;

import com.google.android.exoplayer2.drm.DrmSession;

import java.util.UUID;

public interface DrmSessionInfo {

    DrmSession.DrmSessionException getDrmError();

    UUID getUuid();
}
