/*
 * What the open camera offers: its flash modes (FlashMode values) and its exposure compensation
 * steps (Integer, from the lowest to the highest).
 */
package camera.capability;

import java.util.List;
import java.util.Set;

public final class CameraCapabilities {
    public final Set flashModes;
    public final List exposureCompensations;

    public CameraCapabilities(Set flashModes, List exposureCompensations) {
        this.flashModes = flashModes;
        this.exposureCompensations = exposureCompensations;
    }
}
