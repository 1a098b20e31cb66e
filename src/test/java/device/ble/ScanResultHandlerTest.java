/*
 * Runs ScanResultHandler.invoke on a hand-built BleHandler and inspects the device cache it fills.
 * Each scan is given a device name, a MAC, a raw advertisement and an RSSI. The first case walks
 * the advertisement structure by structure until the manufacturer data classifies the device as a
 * fat scale. The second shows a scale already cached under its id being updated in place across
 * two scans, not added again.
 */
package device.ble;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;

import app.ble.handler.BleHandler;
import app.ble.handler.DeviceRecord;
import icdevice.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Advertisement records (length, type, data) of a scale seen in a scan. */
@RunWith(AppRunner.class)
public class ScanResultHandlerTest {

    @Test
    public void recordsOfOtherTypesAreSkippedBeforeTheManufacturerData() {
        BleHandler handler = handler();
        // flags, transmit power -12 dBm, then the manufacturer data
        byte[] advert = {2, 1, 6, 2, 0x0A, (byte) 0xF4, 8, (byte) 0xFF, (byte) 0xAC, 0x26, 0x11, 0x22, 0x33, 0x44, 0x55};

        // Each length counts its type byte, so the walk steps over 3 bytes of flags and 3 of
        // transmit power (0xF4 is -12 as a signed byte) before the 7 manufacturer bytes after
        // 0xFF.
        new ScanResultHandler(handler, "InBody-270", null, "11:22:33:44:55:66", advert, -60).invoke();

        // Exactly one record is added; its name comes from the scan and its type from the
        // manufacturer data.
        assertEquals(1, handler.deviceCache.size());
        DeviceRecord record = (DeviceRecord) handler.deviceCache.values().iterator().next();
        assertEquals("InBody-270", record.name);
        assertEquals(DeviceType.ICDeviceTypeFatScale, record.advertisementData);
    }

    @Test
    public void aKnownScaleWhoseAdvertChangedKeepsOneRecordUnderItsId() {
        BleHandler handler = handler();
        // the scale as cached before, with other advertised parameters
        DeviceRecord cached = new DeviceRecord();
        cached.name = "InBody-270";
        cached.address = "11:22:33:44:55:66";
        // The cache key and firmwareVersion carry the same id, and rssi 3 is distinct from the
        // scanned -60.
        cached.firmwareVersion = "CACHED";
        cached.advertisementData = DeviceType.ICDeviceTypeFatScale;
        cached.rssi = 3;
        handler.deviceCache.put("CACHED", cached);
        byte[] advert = {2, 1, 6, 8, (byte) 0xFF, (byte) 0xAC, 0x26, 0x11, 0x22, 0x33, 0x44, 0x55};

        new ScanResultHandler(handler, "InBody-270", null, "11:22:33:44:55:66", advert, -60).invoke();
        // A second identical scan must not add a record either.
        new ScanResultHandler(handler, "InBody-270", null, "11:22:33:44:55:66", advert, -60).invoke();

        assertEquals(1, handler.deviceCache.size());
        // The record stays under its id, and its rssi changes from 3 to 100, not to the scanned
        // -60.
        assertEquals(100, ((DeviceRecord) handler.deviceCache.get("CACHED")).rssi);
    }

    /** The handler with the maps a scan result reads. */
    private static BleHandler handler() {
        // Fresh maps and list for each case, so cache contents never carry over between tests.
        BleHandler handler = new BleHandler();
        handler.deviceCache = new HashMap();
        handler.macRetryCounts = new HashMap();
        handler.searchingMacs = new ArrayList();
        return handler;
    }
}
