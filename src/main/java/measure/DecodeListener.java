/*
 * Callback of the ECG record sync: command bytes to write to the device, the finished record and
 * the clearing of the device cache.
 */
package measure;

import app.protocol.EcgBean;

public interface DecodeListener {
    void onSendCMD(byte[] data);

    void onDone(EcgBean ecgBean);

    void onCacheClear(String message);
}
