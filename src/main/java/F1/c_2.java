package F1;

import C1.i_2;

import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c_2 implements i_2 {

    public final List b;

    public final int a;

    public c_2(List cues) {
        this.a = 0;
        this.b = cues;
    }

    public c_2(ArrayList list) {
        this.a = 1;
        this.b = Collections.unmodifiableList((List<?>) list);
    }

    @Override
    public final List C(long atTime) {
        switch (a) {
            default:
                return (atTime >= 0L) ? this.b : Collections.emptyList();
            case 0:
                return this.b;
        }
    }

    @Override
    public final long v(int atIndex) {
        long time = 0;
        switch (a) {
            case 0:
                time = 0L;
                break;
            default:
                Assertions.checkArgument(atIndex == 0);
                time = 0L;
                break;
        }
        return time;
    }

    @Override
    public final int H() {
        switch (a) {
            default:
                return 1;
            case 0:
                return 1;
        }
    }

    @Override
    public final int e(long atTime) {
        int r1 = -1;
        switch (a) {
            default:
                if (atTime < 0) {
                    r1 = 0;
                }
            case 0:
                break;
        }
        return r1;
    }
}
