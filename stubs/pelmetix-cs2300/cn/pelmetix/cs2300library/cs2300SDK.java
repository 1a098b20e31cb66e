/*
 * Stand-in for the Pelmetix CS2300 SDK's cs2300SDK (not served by any registry here): the
 * white-cell analyser reached over its Wi-Fi link. This stand-in talks to no machine: it reports the
 * machine offline, has no machine ID, and answers a check with a failure.
 */
package cn.pelmetix.cs2300library;

import android.content.Context;

import cn.pelmetix.cs2300library.model.errMsg;

public class cs2300SDK {
    /** State of the analyser; only FREE accepts a check. */
    public enum MachineState {
        FREE, BUSY, OFFLINE
    }

    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public MachineState queryMachineState() {
        return MachineState.OFFLINE;
    }

    public String queryMachineID() {
        return "";
    }

    public void WBCCheck(int age, int month, int day, WBCCheckCallBack callBack) {
        if (callBack != null) {
            callBack.OnFail(new errMsg(500, "未连接设备"));
        }
    }

    public void resetMachine() {
    }
}
