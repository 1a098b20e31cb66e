package F3;

import u3.a_2;

public interface o_2 extends a_2 {

    Object invoke(Object repeat, Object with);
}
