/*
 * A Predicate whose test depends on kind. Kind 0 checks whether a ScanResult's SSID contains the
 * YWifi target's ssid. Any other kind checks whether a BleDevice's MAC equals the MAC of the
 * BleConnection target's device.
 */
package app.wifi;

import android.net.wifi.ScanResult;

import com.melnovel.melnovel.core.models.YWifi;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.function.Predicate;

import device.ble2.BleConnection;

public final class DeviceMatcher
  implements Predicate
{
  public DeviceMatcher(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final boolean test(Object target) {
    ScanResult candidate;
    boolean equals;
    switch (this.kind)
    {
      case 0:
        candidate = (ScanResult)target;
        // This is a substring match, so SSID "Lab-5G" matches ssid "Lab".
        equals = candidate.SSID.contains(((YWifi)this.target).ssid);
        break;
      default:
        BleDevice wrapper = (BleDevice)target;
        BleConnection session = (BleConnection)this.target;
        session.getClass();
        String mac = session.device.getMac();
        equals = wrapper.getMac().equals(mac);
    }
    return equals;
  }

  public final Object target;
  public final int kind;
}
