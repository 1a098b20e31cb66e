/*
 * Writes a check's Chinese name, and its code as a string, into a map under the two keys the
 * caller gives.
 */
package com.melnovel.melnovel.platforms.ky;

import com.melnovel.melnovel.core.enums.LocalCheckEnum;

import java.util.HashMap;

public class CheckMapHelper {
    static public void fillMap(LocalCheckEnum checkStatus, HashMap hashMap,String objKey,String objCodeKey) {
        hashMap.put(objKey, checkStatus.getZhName());
        hashMap.put(objCodeKey, String.valueOf(checkStatus.getCode()));
    }
}
