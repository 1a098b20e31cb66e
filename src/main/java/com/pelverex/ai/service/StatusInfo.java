package com.pelverex.ai.service;

/**
 * 设备或会话的一条状态报告，由状态回调 onStatus 传递。
 */
public class StatusInfo {
}
