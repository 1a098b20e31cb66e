/*
 * Kinds of command or event a message can carry. serial_join and serial_out, marked one-way, share
 * their names with the strings pushed by AbstractsSerialActivity.
 */
package com.melnovel.melnovel.core.enums;

public enum CmdType {
    /* 电量 */ battery,
    /*计时*/ timing,
    /*历史list*/ historyOv,
    /*历史数据*/ history,
    /*唤醒*/ wakeup,
    /*启动*/ start,
    /*倒计时*/ countDown,
    /*测量结果*/ result,
    /*错误*/ error,
    /*成功*/ success,
    /*消息模块*/ message,
    /*设备接入*/ join,
    /*设备拔出*/ pullOut,
    /*修改密码*/ pwd,
    /*模版*/ standard,
    /*设置用户*/ setUser,
    thp_result,
    points_result,
    /*结束*/ end,
    /*ack*/ ack,
    /*未知*/ unknown,
    callData,

    /* 串口输入 单向*/ serial_join,
    /* 串口拔出 单向*/ serial_out,
}
