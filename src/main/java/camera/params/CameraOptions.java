package camera.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraOptions {

    /** The value chosen for each parameter; null where nothing fitted. */
    public final HashMap supported = new HashMap();

    public void put(CameraParameter parameter, Object value) {
        supported.put(parameter, value);
    }

    /** One set of options from several; a value chosen in a later one replaces an earlier one, null never does. */
    public static CameraOptions merge(List options) {
        CameraOptions merged = new CameraOptions();
        for (Object item : options) {
            for (Object entry : ((CameraOptions) item).supported.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                if (e.getValue() != null || !merged.supported.containsKey(e.getKey())) {
                    merged.supported.put(e.getKey(), e.getValue());
                }
            }
        }
        return merged;
    }
}
