/*
 * Shows the Wi-Fi setup screen and offers two ways to join a network by SSID and WPA2 passphrase.
 * onCreate caches the host MainActivity. onCreateView wires every button and the switch to that
 * activity, so onCreate must run first. connectLegacy replaces any saved configuration for the
 * SSID and passes the new network id to enableAndConnect, which then checks the result through
 * waitForConnection. connectModern instead files a NetworkRequest and reports through callbacks.
 * All connect paths block the calling thread for several seconds and post their UI work through
 * runOnUiThread.
 */
package app.audio.ui;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelverex.ai.MainActivity;
import com.pelverex.ai.R;

import java.util.List;

import compat.PermissionHelper;

public class WifiConnectFragment extends Fragment {
    
    /**
     * Assigned once in onCreate and then dereferenced by every listener, callback and connect path
     * without a null check, except for one guarded use in onAvailable.
     */
    public MainActivity activity;
    
    public EditText ssidInput, passwordInput;
    public Switch wifiSwitch;
    public TextView statusText;
    public Button connectButton, resetButton, helpButton, skipButton;

    /** connectModern 提交的网络请求回调：再次连接时先注销上一个，界面销毁时注销 */
    public ConnectivityManager.NetworkCallback networkCallback;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException when the host is not a MainActivity, so this fragment
        // only works inside that activity.
        this.activity = (MainActivity) getActivity();
    }
    
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_connect, container, false);
        
        // 初始化UI组件
        ssidInput = view.findViewById(R.id.et_ssid);
        passwordInput = view.findViewById(R.id.et_password);
        wifiSwitch = view.findViewById(R.id.switch_wifi);
        statusText = view.findViewById(R.id.tv_status);
        connectButton = view.findViewById(R.id.btn_connect);
        resetButton = view.findViewById(R.id.btn_reset);
        helpButton = view.findViewById(R.id.btn_help);
        skipButton = view.findViewById(R.id.btn_skip);
        
        // 设置按钮点击事件
        connectButton.setOnClickListener(v -> activity.startWifiConnection());
        resetButton.setOnClickListener(v -> activity.resetWifiConfig());
        // Turning the switch on only notifies the activity. Turning it off tears down in a fixed
        // order: notify the state, drop the device AP, drop the IoT link, clear the stored device
        // IP, then disconnect the handler.
        wifiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // 开启WiFi连接
                activity.onWifiStateChanged(true);
            } else {
                // 关闭WiFi连接
                activity.onWifiStateChanged(false);
                
                // 移除AP连接
                activity.disconnectFromDeviceAP();
                
                // 断开与眼镜的连接
                activity.disconnectIotConnection();
                
                // 清除所有相关状态
                activity.setDeviceIp(null);
                // The handler is looked up twice and is only disconnected when the activity
                // returns one, so a missing handler is skipped rather than throwing.
                if (activity.getWifiConnectionHandler() != null) {
                    activity.getWifiConnectionHandler().disconnect();
                }
                
                Log.d("ChannelFragment", "WiFi关闭，已断开眼镜连接");
            }
        });
        
        helpButton.setOnClickListener(v -> {
            // 显示WiFi连接帮助信息
            Toast.makeText(getContext(), "请确保WiFi名称和密码正确", Toast.LENGTH_LONG).show();
        });
        
        skipButton.setOnClickListener(v -> {
        });
        
        // 默认关闭开关
        wifiSwitch.setChecked(false);
        statusText.setText("关闭");
        statusText.setTextColor(getResources().getColor(R.color.red));
        
        return view;
    }
    
    
    
    /**
     * Returns true only when enableAndConnect later sees the SSID connected. It returns false when
     * addNetwork fails or when anything throws, and every exception is caught here.
     */
    public final boolean connectLegacy(WifiManager wifiManager, String ssid, String password) {
        try {
            Log.d("ChannelFragment", "使用传统API连接WiFi");
            
            // 首先移除所有已存在的相同SSID配置
            List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
            if (existingConfigs != null) {
                for (WifiConfiguration config : existingConfigs) {
                    // Saved configurations keep the SSID wrapped in double quotes, so the input is
                    // quoted before comparing; for example ssid Lab matches the stored value "Lab"
                    // in quotes. Every match is removed so that the configuration added below is
                    // the only one for this SSID.
                    if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                        wifiManager.removeNetwork(config.networkId);
                        Log.d("ChannelFragment", "移除已存在的网络配置: " + config.SSID);
                    }
                }
                // Runs only when the configured list was readable, so a null list skips both the
                // removals and the save.
                wifiManager.saveConfiguration();
            }
            
            // 创建WiFi配置
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";
            // A quoted preSharedKey marks the key as an ASCII passphrase rather than a hex key.
            wifiConfig.preSharedKey = "\"" + password + "\"";
            
            // 设置安全类型 - 支持WPA2-Personal
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            // WPA_PSK together with RSN and CCMP for both ciphers limits this configuration to
            // WPA2-Personal with AES.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            
            // 设置其他属性
            wifiConfig.hiddenSSID = false;
            
            Log.d("ChannelFragment", "创建WiFi配置 - SSID: " + ssid + ", 密码长度: " + password.length());
            
            // 添加网络配置
            int netId = wifiManager.addNetwork(wifiConfig);
            Log.d("ChannelFragment", "添加网络配置结果 - netId: " + netId);
            
            // addNetwork signals failure with -1; any other id is handed on to be enabled and
            // checked.
            if (netId != -1) {
                // 启用并连接网络
                return enableAndConnect(wifiManager, netId, ssid);
            } else {
                Log.e("ChannelFragment", "添加网络配置失败，netId = -1");
            }
            
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("传统API连接失败: "), "ChannelFragment");
        }
        
        return false;
    }
    
    /**
     * Returns true once the request is filed and 8 seconds have passed, whatever the callbacks
     * report. It returns false only when ConnectivityManager is unavailable or when building or
     * filing the request throws. The real outcome appears only through the toasts and the stored
     * device IP.
     */
    public final boolean connectModern(String ssid, String password) {
        try {
            Log.d("ChannelFragment", "使用Android 10+新API连接WiFi");
            
            // 创建WiFi网络请求
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build();
            
            // The specifier ties the request to exactly this SSID and WPA2 passphrase, and the
            // Wi-Fi transport keeps the system from satisfying it with another kind of network.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build();
            
            ConnectivityManager connectivityManager = (ConnectivityManager) 
                activity.getSystemService(activity.CONNECTIVITY_SERVICE);
            
            if (connectivityManager == null) {
                Log.e("ChannelFragment", "无法获取ConnectivityManager");
                return false;
            }
            
            // 请求连接WiFi网络
            releaseNetworkRequest();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    Log.d("ChannelFragment", "WiFi网络可用: " + ssid);
                    
                    // Network callbacks do not arrive on the UI thread, so the toast and the
                    // device IP update are moved onto it.
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "WiFi连接成功: " + ssid, Toast.LENGTH_SHORT).show();
                        
                        // 获取网络信息
                        try {
                            // 获取LinkProperties来验证连接
                            android.net.LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                            if (linkProperties != null) {
                                // 查找网关（设备）的IPv4地址
                                String deviceIp = "192.168.16.1"; // 默认值
                                for (android.net.RouteInfo route : linkProperties.getRoutes()) {
                                    // A raw address of 4 bytes is IPv4 and one of 16 bytes is
                                    // IPv6, so the first IPv4 gateway wins. For example, with a
                                    // route through an IPv6 gateway followed by one through an
                                    // IPv4 gateway, the second one is used.
                                    java.net.InetAddress gateway = route.getGateway();
                                    if (gateway != null && !gateway.isAnyLocalAddress() && gateway.getAddress().length == 4) { // IPv4
                                        deviceIp = gateway.getHostAddress();
                                        break;
                                    }
                                }
                                
                                // Store device IP for later use
                                if (activity != null) {
                                    activity.setDeviceIp(deviceIp);
                                }
                                Log.d("ChannelFragment", "设备IP: " + deviceIp);
                            }
                        } catch (Exception e) {
                            Log.e("ChannelFragment", "获取网络信息失败: " + e.getMessage());
                        }
                        
                    });
                }
                
                @Override
                public void onLost(@NonNull Network network) {
                    Log.e("ChannelFragment", "WiFi网络连接丢失");
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "WiFi连接丢失", Toast.LENGTH_SHORT).show();
                    });
                }
                
                @Override
                public void onUnavailable() {
                    Log.e("ChannelFragment", "WiFi网络不可用");
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "WiFi连接失败", Toast.LENGTH_SHORT).show();
                    });
                }
            };
            connectivityManager.requestNetwork(request, networkCallback);
            
            // 等待连接结果
            Thread.sleep(8000);
            return true;
            
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("新API连接失败: "), "ChannelFragment");
        }
        
        return false;
    }
    
    /** 注销 connectModern 上一次的网络请求；系统已移除时忽略 */
    public final void releaseNetworkRequest() {
        if (networkCallback != null) {
            try {
                ((ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                Log.w("ChannelFragment", "网络回调已移除: " + e.getMessage());
            }
            networkCallback = null;
        }
    }

    @Override
    public void onDestroy() {
        releaseNetworkRequest();
        super.onDestroy();
    }

    /**
     * Passing true to enableNetwork asks the system to connect to this network. The disconnect and
     * reconnect that follow force the radio to re-associate. With the 6-second sleep here and the
     * one at the start of waitForConnection, a success takes at least 12 seconds. Returns false
     * when enabling fails or anything throws.
     */
    public final boolean enableAndConnect(WifiManager wifiManager, int netId, String ssid) {
        try {
            boolean enabled = wifiManager.enableNetwork(netId, true);
            Log.d("ChannelFragment", "启用网络结果: " + enabled);
            
            if (enabled) {
                // 强制断开并重新连接
                wifiManager.disconnect();

                boolean reconnected = wifiManager.reconnect();
                Log.d("ChannelFragment", "重新连接结果: " + reconnected);
                
                boolean saved = wifiManager.saveConfiguration();
                Log.d("ChannelFragment", "保存配置结果: " + saved);
                
                activity.runOnUiThread(() -> {
                    Toast.makeText(getContext(), "WiFi连接成功: " + ssid + "，正在获取设备IP...", Toast.LENGTH_SHORT).show();
                });
                
                // 增加等待时间，等待连接稳定
                Thread.sleep(6000);
                
                // 检查连接状态
                return waitForConnection(ssid);
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启用和连接网络时发生错误: "), "ChannelFragment");
        }
        
        return false;
    }

    /**
     * Sleeps 6 seconds, reads the current WifiInfo and succeeds when its SSID matches the target.
     * While the supplicant is still associating or authenticating, it sleeps 3 more seconds and
     * calls itself again, so each extra round costs 9 seconds and the rounds continue as long as
     * the state stays in progress.
     */
    public final boolean waitForConnection(String ssid) {
        try {
            Thread.sleep(6000);
            
            // 检查连接状态
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(activity.WIFI_SERVICE);
            if (wifiManager == null) {
                Log.e("ChannelFragment", "无法获取WiFi服务来检查连接状态");
                return false;
            }
            
            // 检查权限
            if (PermissionHelper.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
                Log.w("ChannelFragment", "缺少位置权限，无法准确检查WiFi连接状态");
                // 不返回false，让用户手动确认连接状态
            }
            
            android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            
            if (wifiInfo != null) {
                String connectedSsid = wifiInfo.getSSID();
                
                int networkId = wifiInfo.getNetworkId();
                int ipAddress = wifiInfo.getIpAddress();
                Log.d("ChannelFragment", "连接状态检查 - SSID: " + connectedSsid + ", NetworkId: " + networkId + ", IP: " + ipAddress);
                
                // 检查SSID匹配
                boolean ssidMatch = false;
                if (connectedSsid != null) {
                    // 检查是否为目标SSID（系统返回的SSID带引号）
                    ssidMatch = connectedSsid.equals("\"" + ssid + "\"") || connectedSsid.equals(ssid);
                    
                }
                
                if (ssidMatch) {
                    // 连接成功
                    activity.runOnUiThread(() -> {
                        activity.updateWifiStatus(2); // 设置为已连接状态
                        Toast.makeText(activity, "WiFi连接成功", Toast.LENGTH_SHORT).show();
                    });
                    Log.d("ChannelFragment", "WiFi连接成功: " + ssid);
                    return true;
                } else {
                    // 如果SSID不匹配，检查是否正在连接中
                    android.net.wifi.SupplicantState state = wifiInfo.getSupplicantState();
                    // Only ASSOCIATING, ASSOCIATED and AUTHENTICATING count as still connecting.
                    // Any other state, such as DISCONNECTED, or COMPLETED on a different SSID, is
                    // reported as a failure.
                    if (state == android.net.wifi.SupplicantState.ASSOCIATED || 
                        state == android.net.wifi.SupplicantState.AUTHENTICATING ||
                        state == android.net.wifi.SupplicantState.ASSOCIATING) {
                        Log.d("ChannelFragment", "WiFi正在连接中，状态: " + state);
                        // 继续等待连接完成
                        Thread.sleep(3000);
                        return waitForConnection(ssid);
                    } else {
                        activity.runOnUiThread(() -> {
                            activity.updateWifiStatus(3); // 设置为连接失败状态
                            Toast.makeText(activity, "WiFi连接失败", Toast.LENGTH_SHORT).show();
                        });
                        Log.e("ChannelFragment", "WiFi连接失败，当前状态: " + state);
                        return false;
                    }
                }
            } else {
                Log.e("ChannelFragment", "无法获取WiFi连接信息");
                return false;
            }
            
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("检查连接状态时发生错误: "), "ChannelFragment");
            return false;
        }
    }
}
