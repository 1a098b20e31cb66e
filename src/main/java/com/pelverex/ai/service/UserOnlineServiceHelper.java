/*
 * Shared holder for the user-online check; DeviceSelectActivity creates the single instance lazily
 * under the class lock.
 */
package com.pelverex.ai.service;

public final class UserOnlineServiceHelper {
    public static UserOnlineServiceHelper instance;
}
