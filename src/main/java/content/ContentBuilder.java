/*
 * Builds the content a view receives (a clip with its source, flags, extras and link URI).
 */
package content;

import android.net.Uri;
import android.os.Bundle;

public interface ContentBuilder {

    void setFlags(int flags);

    void setExtras(Bundle extras);

    void setLinkUri(Uri uri);

    ContentInfoHolder build();
}
