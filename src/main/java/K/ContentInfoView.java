/*
 * Project content-info view (ContentInfoCompat.Compat in the project's form): the flags, the
 * platform ContentInfo, the source and the clip.
 */
package K;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ContentInfoView {

    int getFlags();

    ContentInfo getWrapped();

    int getSource();

    ClipData getClip();
}
