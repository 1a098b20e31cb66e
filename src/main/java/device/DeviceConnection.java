/*
 * The device link of the YC platform as the decoder sees it: the recorder of the shared holder
 * (write queue, packet handler) plus the command in flight and the stop flag of a history sync.
 */
package device;

import app.ble2.GattWriteQueue;
import app.ecg.SendBean;

import data.DataHolder;

public class DeviceConnection extends DataHolder {
    /** 同步过程中被请求停止 */
    public volatile boolean stopRequested;

    /** The command at the front of the write queue (the one being answered), or null. */
    public SendBean currentSendBean() {
        if (recorder == null || !(recorder.writeQueue instanceof GattWriteQueue)) {
            return null;
        }
        GattWriteQueue queue = (GattWriteQueue) recorder.writeQueue;
        if (queue.queue == null || queue.queue.isEmpty()) {
            return null;
        }
        return (SendBean) queue.queue.get(0);
    }

    public boolean isStopRequested() {
        return stopRequested;
    }
}
