/*
 * Project emoji metadata loader (not part of emoji2): h loads the metadata and reports to the
 * callback (loaded, or w with the failure).
 */
package androidx.emoji2.text;

import kotlin.reflect.d_2;

public interface MetadataLoader {

    void h(d_2 callback);
}
