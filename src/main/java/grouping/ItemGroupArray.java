/*
 * The track groups of one media period, in order (the project's form of a track group array).
 * BundleRestorer kind 5 rebuilds it from its bundled group list.
 */
package grouping;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

import java.util.ArrayList;

public final class ItemGroupArray implements Bundleable {
    public static final String KEY_GROUPS = "0";

    public final ItemGroup[] groups;

    public ItemGroupArray() {
        this(new ItemGroup[0]);
    }

    public ItemGroupArray(ItemGroup[] groups) {
        this.groups = groups;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        ArrayList<Bundle> items = new ArrayList<>(groups.length);
        for (ItemGroup group : groups) {
            items.add(group.toBundle());
        }
        bundle.putParcelableArrayList(KEY_GROUPS, items);
        return bundle;
    }
}
