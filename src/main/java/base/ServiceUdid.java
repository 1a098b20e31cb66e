/*
 * The GATT services (and their characteristics) a platform's devices expose.
 */
package base;

import com.melnovel.melnovel.core.models.BleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ServiceUdid {

    public List<BleService> getServices() {
        return Collections.emptyList();
    }

    /** 所有服务的UUID */
    public List getServiceUuids() {
        List uuids = new ArrayList();
        for (Object service : getServices()) {
            uuids.add(((BleService) service).uuid);
        }
        return uuids;
    }
}
