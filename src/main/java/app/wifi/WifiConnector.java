/*
 * A process-wide Wi-Fi helper reached through INSTANCE. The ConnectivityManager is taken from the
 * Melnovel context when the class initializes, so that context must be available by then. The
 * WifiManager is looked up on first use and cached. disconnectNetwork uses WifiManager.disconnect
 * below Android Q. On Q and later it clears the process network binding and unregisters
 * networkCallback.
 */
package app.wifi;

import callback.BooleanCallback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.pelverex.ai.NetworkStateCallback;

import java.util.ArrayList;
import java.util.List;

public final class WifiConnector
{
  public final WifiManager getWifiManager() {
    WifiManager manager1 = this.wifiManager;
    // The lookup happens only while the cached field is null, and after that the same manager is
    // returned.
    if (manager1 == null) {
      Melnovel manager = Melnovel.getSingle();
      Context context = manager.getContext();
      Object systemService = context.getSystemService("wifi");
      this.wifiManager = (WifiManager)systemService;
    }

    return this.wifiManager;
  }

  public final void disconnectNetwork() {
    ConnectivityManager manager;
    manager = null;
    try
    {
      int currentVersion = Build.VERSION.SDK_INT;
      int version = Build.VERSION_CODES.Q;
      // Below API level Q, disconnect goes through WifiManager. From Q on, it goes through
      // ConnectivityManager.
      if (currentVersion < version)
      {
        WifiManager currentWifiManager = getWifiManager();
        if (currentWifiManager == null)
        {
          return;
        }
        getWifiManager().disconnect();
      }
      else
      {
        manager = this.connectivityManager;
        if (manager == null)
        {
          return;
        }
        else
        {
          // Passing null removes any network binding, so the process falls back to the default
          // network.
          manager.bindProcessToNetwork(null);
          // If the callback is not registered this throws IllegalArgumentException, which the
          // catch below absorbs.
          manager.unregisterNetworkCallback(networkCallback);
        }
      }
    }
    catch(Exception e)
    {
      // Exceptions end here and do not reach the caller.
      String error = e.getLocalizedMessage();
      int logLevel = CoreConfig.alpha;
      Melnovel manager2 = Melnovel.getSingle();
      boolean isOpen = manager2.logConfig.open;
    }
  }

  public List networks = new ArrayList();
  public BooleanCallback listener;
  public final NetworkStateCallback networkCallback = new NetworkStateCallback(this, 5);
  public final ConnectivityManager connectivityManager;
  public WifiNetworkSpecifier specifier;
  public WifiManager wifiManager;

  public WifiConnector()
  {
    Melnovel manager = Melnovel.getSingle();
    Context context = manager.getContext();
    Object systemService = context.getSystemService("connectivity");
    this.connectivityManager = (ConnectivityManager)systemService;
  }

  /**
   * Built eagerly when the class initializes, which runs the Melnovel context lookup in the
   * constructor.
   */
  public static final WifiConnector INSTANCE = new WifiConnector();
}
