/*
 * A group of tracks that carry the same content in different formats, identified by id (the
 * project's form of a track group). Stored in a Bundle as its format list and id; BundleRestorer
 * kind 4 rebuilds it.
 */
package grouping;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Format;
import com.pelverex.ai.BundleRestorer;

import java.util.ArrayList;

public final class ItemGroup implements Bundleable {
    public static final String KEY_ITEMS = "0";
    public static final String KEY_ID = "1";
    public static final Bundleable.Creator<ItemGroup> CREATOR = new BundleRestorer(4);

    public final String id;
    public final Format[] formats;

    public ItemGroup(String id, Format[] formats) {
        this.id = id;
        this.formats = formats;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        ArrayList<Bundle> items = new ArrayList<>(formats.length);
        for (Format format : formats) {
            items.add(format.toBundle());
        }
        bundle.putParcelableArrayList(KEY_ITEMS, items);
        bundle.putString(KEY_ID, id);
        return bundle;
    }
}
