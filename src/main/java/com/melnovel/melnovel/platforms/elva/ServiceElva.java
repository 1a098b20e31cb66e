/*
 * Each call returns a new, empty, fixed-size list. PlatformElva's getServiceUdid returns null
 * rather than this class.
 */
package com.melnovel.melnovel.platforms.elva;

import base.ServiceUdid;

import com.melnovel.melnovel.core.models.BleService;

import java.util.Arrays;
import java.util.List;

public class ServiceElva extends ServiceUdid {
    @Override
    public List<BleService> getServices() {
        return Arrays.asList(new BleService[0]);
    }

}
