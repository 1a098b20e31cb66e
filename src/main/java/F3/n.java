package F3;

import u3.a_2;

public interface n extends a_2 {
}
