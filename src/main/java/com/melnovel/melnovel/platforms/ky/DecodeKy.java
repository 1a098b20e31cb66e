/*
 * A decoder that never parses bytes; decode only stores the callback through which later results
 * are sent.
 */
package com.melnovel.melnovel.platforms.ky;

import base.DecodeBase;

import com.melnovel.melnovel.core.interfaces.DecodeInterface;

class DecodeKy extends DecodeBase {
    public DecodeInterface callback;

    @Override
    public void decode(DecodeInterface c) {
        // 只保存回调, 结果由事件或广播推送
        this.callback = c;
    }
}
