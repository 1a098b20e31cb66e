/*
 * Core settings of the device layer: the log level each component reads before it logs (together
 * with Melnovel.logConfig.open). All start at the debug level.
 */
package com.melnovel.melnovel.core.tools;

public final class CoreConfig {
    /** 日志级别：0 关闭，1 错误，2 警告，3 信息，4 调试。 */
    public static volatile int logLevel = 4;

    /** 平台初始化时使用的日志级别。 */
    public static volatile int level = 4;

    /** 设备绑定流程的日志级别。 */
    public static volatile int mode = 4;

    /** WiFi 设备命令的日志级别。 */
    public static volatile int alpha = 4;

    private CoreConfig() {
    }
}
