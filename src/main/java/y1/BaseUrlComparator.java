/*
 * Project comparator: kind 1 orders DASH base URLs by priority, then by service location, so
 * entries of one priority group sit together and in a stable order.
 */
package y1;

import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;

import java.util.Comparator;

public final class BaseUrlComparator implements Comparator<Object> {
    public final int kind;

    public BaseUrlComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        BaseUrl first = (BaseUrl) a;
        BaseUrl second = (BaseUrl) b;
        int result = Integer.compare(first.priority, second.priority);
        return result != 0 ? result : first.serviceLocation.compareTo(second.serviceLocation);
    }
}
