/*
 * Receives BLE scan results and keeps only devices whose advertised name fully matches the
 * configured name pattern, handing them to Devices for the search list. Batch results and scan
 * failures only read the logging settings.
 */
package device.ble2;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.melnovel.melnovel.Devices;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.tools.CoreConfig;

import java.util.List;

public final class BleScanCallback extends ScanCallback {

    @Override
    public void onBatchScanResults(List results) {
        super.onBatchScanResults(results);
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        String tip = String.format("错误信息为:%d", errorCode);
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        String devName = result.getScanRecord().getDeviceName();
        // Advertisements without a name are dropped, since there is nothing to test against the
        // pattern.
        if (devName == null) return;
        // matches() requires the whole name to match: a pattern ABC.* accepts ABC123 but rejects
        // xABC.
        if (Melnovel.getSingle().bleConfig.getPattern().matcher(devName).matches()) {
            int logLevel = CoreConfig.logLevel;
            boolean logOpen = Melnovel.getSingle().logConfig.open;

            Devices.getSingle().addSearchDevice(result);
        } else {
            int logLevel = CoreConfig.logLevel;
            boolean logOpen = Melnovel.getSingle().logConfig.open;
        }
    }
}
