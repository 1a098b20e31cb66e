/*
 * A GATT result handed to the BLE handler on the shared worker thread. Kind 5 is an MTU answer:
 * value is the granted MTU (0 when the request failed), success whether it was granted. The
 * device's pending operation is released, as for the other discovery results.
 */
package callbacks;

import app.ble.handler.BleHandler;
import app.logging.Callback2;
import app.logging.LogUtil;

public final class ResultTask implements Callback2 {
    public final int value;
    public final int kind;
    public final BleHandler handler;
    public final String address;
    public final boolean success;

    public ResultTask(int value, int kind, BleHandler handler, String address, boolean success) {
        this.value = value;
        this.kind = kind;
        this.handler = handler;
        this.address = address;
        this.success = success;
    }

    @Override
    public void invoke() {
        String ident = BleHandler.findIdentifier(this.handler, this.address);
        if (ident == null) {
            return;
        }
        this.handler.releaseConnection(ident);
        if (this.success) {
            LogUtil.logInfo(this.address, "upload mtu: %d", this.value);
        } else {
            LogUtil.logDebug(this.address, "upload mtu error: %d", this.value);
        }
    }
}
