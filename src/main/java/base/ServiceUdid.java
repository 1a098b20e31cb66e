/*
 * The GATT services (and their characteristics) a platform's devices expose.
 */
package base;

import com.melnovel.melnovel.core.models.BleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public abstract class ServiceUdid {
    /** 开启通知时写入的描述符 (Client Characteristic Configuration) */
    public UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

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
