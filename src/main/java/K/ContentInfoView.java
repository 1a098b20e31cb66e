/*
 * Project content-info view (ContentInfoCompat.Compat in the project's form): x the flags, z the
 * platform ContentInfo, B the source, j the clip.
 */
package K;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ContentInfoView {

    int x();

    ContentInfo z();

    int B();

    ClipData j();
}
