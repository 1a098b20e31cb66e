/*
 * Link progress of a device: not linked, linked, and linked with reading/writing ready.
 */
package com.melnovel.melnovel.core.enums;

public enum DeviceProcess {
    unlink,
    linked,
    rwIsOk
}
