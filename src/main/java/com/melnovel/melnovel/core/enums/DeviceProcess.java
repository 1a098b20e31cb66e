package com.melnovel.melnovel.core.enums;

public class DeviceProcess {
}
