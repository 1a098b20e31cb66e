package camera.params;

import java.util.HashMap;

public class CameraOptions {

    /** The value chosen for each parameter; null where nothing fitted. */
    public final HashMap supported = new HashMap();

    public void put(CameraParameter parameter, Object value) {
        supported.put(parameter, value);
    }
}
