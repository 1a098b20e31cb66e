/*
 * Stand-in for the Pelmetix CS2300 SDK's WBCCheckCallBack (not served by any registry here): the
 * outcome of one white-cell analysis.
 */
package cn.pelmetix.cs2300library;

import cn.pelmetix.cs2300library.model.errMsg;
import cn.pelmetix.cs2300library.model.exportSample;

public interface WBCCheckCallBack {
    void OnFail(errMsg msg);

    void OnSuccess(exportSample result);
}
