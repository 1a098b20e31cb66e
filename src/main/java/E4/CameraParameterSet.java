/*
 * A set of camera parameters: values maps each parameter kind to its value; parameters() the kinds
 * that are set.
 */
package E4;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class CameraParameterSet {

    public final HashMap<CameraParameter, Object> values = new HashMap<>();

    public CameraParameterSet(Map<CameraParameter, Object> values) {
        this.values.putAll(values);
    }

    public HashSet<CameraParameter> parameters() {
        return new HashSet<>(values.keySet());
    }
}
