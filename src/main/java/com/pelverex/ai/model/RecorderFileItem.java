/*
 * Plain mutable holder for one row in a recorder file list. All fields are public and start with
 * display-ready defaults, and viewState picks one of the normal, downloading, recording and saving
 * states.
 */
package com.pelverex.ai.model;

/**
 * 录音器文件数据类
 * 支持多种状态：正常、下载中、录音中、保存中
 */
public class RecorderFileItem {
    public enum ItemViewState {
        NORMAL,         // 正常显示
        DOWNLOADING,    // 下载中
        RECORDING,      // 正在录音中
        SAVING          // 正在保存
    }
    
    public String displayName = "";       // 显示名称
    public String originalFileName = "";  // 原始文件名
    public String fileSize = "";          // 格式化后的文件大小
    public long fileSizeBytes = 0;        // 文件字节大小
    /**
     * Starts as the placeholder "--" rather than empty, so a row shows something before the length
     * is known.
     */
    public String duration = "--";        // 时长
    public boolean isDownloaded = false;  // 是否已下载到本地
    public boolean isRenamed = false;     // 是否已重命名
    public String customName = "";        // 自定义名称
    
    // 下载状态相关
    public int downloadProgress = -1;     // 下载进度，默认 -1
    public String downloadSpeed = "";     // 下载速度
    
    // 视图状态控制
    public ItemViewState viewState = ItemViewState.NORMAL;  // 当前视图状态
    
    // 录音文件标题
    public String title = "";             // 录音标题
}
