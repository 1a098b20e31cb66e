/*
 * Shared holder of the device layer: the context provider of the recognition SDK, the recorder
 * of the current device platform, and the base of the payloads that events carry.
 */
package data;

import device.data.RecorderHolder;

public class DataHolder {
    /** 识别接口使用的调用方信息 */
    public static sdk.context.ContextProvider contextProvider;

    /** 当前平台的数据记录器 */
    public RecorderHolder recorder;
}
