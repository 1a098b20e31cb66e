package F3;

import u3.a_2;

public interface p_2 extends a_2 {
}
