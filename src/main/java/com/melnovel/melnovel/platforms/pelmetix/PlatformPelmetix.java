/*
 * Runs the CS2300 white-cell analyser over Wi-Fi through the vendor cs2300SDK. Results are pushed
 * to the app through Notify, not decoded from packets. The connect command joins the device's
 * access point and records wifiDevice, which every later notification and the link callback use.
 * Connect must therefore run first, or notifications go out with no device, and notifyLink needs
 * it. INSTANCE is made when the class loads, and construction calls sdk.init with the Melnovel
 * context, so that context must exist by then. Checks run only while the machine reports FREE. A
 * failed check other than code 500 starts a reset posted to the dispatcher's handler, and that
 * reset then reports the state again.
 */
package com.melnovel.melnovel.platforms.pelmetix;

import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;

import app.wifi.DeviceMatcher;
import app.wifi.WifiConnector;

import cn.pelmetix.cs2300library.WBCCheckCallBack;
import cn.pelmetix.cs2300library.cs2300SDK;
import cn.pelmetix.cs2300library.model.errMsg;
import cn.pelmetix.cs2300library.model.exportSample;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnovel.melnovel.Devices;
import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.DeviceProcess;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ErrorObj;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.models.YWifi;
import com.melnovel.melnovel.core.tools.DefaultPlatform;
import com.melnovel.melnovel.core.tools.ThreadDispatcher;
import com.melnovel.melnovel.core.tools.DispatcherHolder;
import com.melnovel.melnovel.protocols.wifi.WifiDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class PlatformPelmetix extends DefaultPlatform {
    final public static PlatformPelmetix INSTANCE = new PlatformPelmetix();
    public final List<Cmd> cmds;
    public final cs2300SDK sdk;
    /**
     * Shared by the command lambdas and callbacks. Transient keeps it out of serialization.
     */
    public transient WifiDevice wifiDevice;

    /**
     * Looks up the device by SSID, then drops the current network, scans, and joins the first scan
     * result that DeviceMatcher accepts, using the fixed passphrase. When no result matches, it
     * returns without any notification.
     */
    public void connectWifi(String nowSsid){
        wifiDevice = Devices.getSingle().getDeviceWithSSID(nowSsid);
        WifiConnector connector = WifiConnector.INSTANCE;
        YWifi wifi = new YWifi(nowSsid, "1234567890");
        // Link results from WifiConnector's network callback turn into deviceLink notifications.
        connector.listener = b -> notifyLink(b);
        connector.disconnectNetwork();
        connector.getWifiManager().startScan();
        // getScanResults gives what the system holds right now. startScan only asks for a new
        // scan, which finishes later.
        List<ScanResult> scanResults = connector.getWifiManager().getScanResults();
        // With an empty scan list, only the earlier results that match this device are kept.
        if (scanResults.size() != 0) {
            connector.networks = (List) scanResults.stream().filter(new DeviceMatcher(wifi, 0)).collect(Collectors.toList());
        } else {
            connector.networks = (List) connector.networks.stream().filter(new DeviceMatcher(wifi, 0)).collect(Collectors.toList());
        }
        if (connector.networks.size() != 0) {
            ScanResult result = (ScanResult) connector.networks.get(0);
            // Android 10+ joins through a network request, older versions through a saved configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connector.specifier = new WifiNetworkSpecifier.Builder()
                        .setSsid(result.SSID)
                        .setWpa2Passphrase(wifi.password)
                        .build();
                // Dropping the INTERNET capability lets the request match the device's own access
                // point, which has no internet.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(connector.specifier)
                        .build();
                // If no match is found within 15000 ms, the request ends and
                // connector.networkCallback is told.
                connector.connectivityManager.requestNetwork(request, connector.networkCallback, 15000);
            } else {
                WifiConfiguration configuration = new WifiConfiguration();
                configuration.SSID = result.SSID;
                configuration.preSharedKey = wifi.password;
                int networkId = connector.getWifiManager().addNetwork(configuration);
                if (networkId == -1) {
                    notifyLink(false);
                    return;
                }
                // addNetwork returns -1 when it fails, and true asks the system to connect to this
                // network and disable the others.
                connector.getWifiManager().enableNetwork(networkId, true);
            }
        }
    }

    /**
     * Sets state 2 when linked and 0 when not, then sends rwIsOk or unlink for the same device.
     */
    public void notifyLink(Boolean linked){
        wifiDevice.setState((short) (linked?2:0));
        Notify.getSingle().onNext(new NotifyResp<>(
                true,
                "获取成功",
                NotifyType.deviceLink,
                new NotifyResp.BleLink(
                        wifiDevice,
                        linked?DeviceProcess.rwIsOk:DeviceProcess.unlink
                )
        ));
    }

    private PlatformPelmetix(){
        cmds = Arrays.asList(new Cmd[]{
                new Cmd(
                        UUID.fromString("550e8400-e29b-41d4-a716-446655440000"),
                        CmdType.unknown,
                        "连接设备",
                        (device, model) -> connectWifi(model.wifiName = model.wifiName.replaceFirst("ECS2300", "EMASSCHIP"))),
                new Cmd(
                        UUID.fromString("550e8401-e29b-41d4-a716-446655440000"),
                        CmdType.start,
                        "开始测量",
                        (device, model) -> {
                            // queryState itself sends a state notification. When the machine is
                            // not FREE, nothing else happens.
                            if(queryState().equals("FREE")){
                                // The analysis gets the current user's age, month and day. Its
                                // result comes back only through the callback below.
                                PlatformPelmetix.this.sdk.WBCCheck(
                                        Melnovel.getSingle().getCurrentUser().age,
                                        Melnovel.getSingle().getCurrentUser().month,
                                        Melnovel.getSingle().getCurrentUser().day,
                                        new WBCCheckCallBack() {
                                            @Override
                                            public void OnFail(errMsg msg) {
                                                // Code 500 is reported as a message with no reset.
                                                // Any other code is an error and resets the machine
                                                // first.
                                                boolean wJudge = msg.getCode() != 500;
                                                if(wJudge){
                                                    postReset();
                                                }
                                                ErrorObj errorObj = new ErrorObj(msg.getCode(), msg.getDescription(), msg.getDescription());
                                                HashMap<String,Object> data_send = new HashMap<>();
                                                data_send.putAll(errorObj.toMap());
                                                // Success and failure both carry the same check code
                                                // and label, so the app can file them under one
                                                // test.
                                                data_send.put("checkCode","245");
                                                data_send.put("check","白细胞分析");
                                                Notify.getSingle().onNext(new NotifyResp<>(
                                                        false,
                                                        "获取失败",
                                                        NotifyType.deviceData,
                                                        new NotifyResp.BleNotifyData<>(
                                                                wifiDevice,
                                                                new byte[0],
                                                                wJudge?CmdType.error:CmdType.message,
                                                                data_send
                                                        )
                                                ));
                                            }
                                            @Override
                                            public void OnSuccess(exportSample result) {
                                                Gson gson = new Gson();
                                                // Going through JSON turns the SDK's result object
                                                // into a plain map. Gson reads numbers in such maps
                                                // as Double.
                                                Map<String,Object> data = gson.fromJson(gson.toJson(result),new TypeToken<Map<String,Object>>(){}.getType());

                                                HashMap<String,Object> data_send = new HashMap<>();
                                                // putAll runs first, so a result field named
                                                // checkCode or check would be overwritten by the
                                                // fixed values.
                                                data_send.putAll(data);
                                                data_send.put("checkCode","245");
                                                data_send.put("check","白细胞分析");

                                                Notify.getSingle().onNext(new NotifyResp<>(
                                                        true,
                                                        "获取成功",
                                                        NotifyType.deviceData,
                                                        new NotifyResp.BleNotifyData<>(
                                                                wifiDevice,
                                                                new byte[0],
                                                                CmdType.result,
                                                                data_send
                                                        )
                                                ));
                                            }
                                        });
                            }
                        }),
                new Cmd(
                        UUID.fromString("550e8402-e29b-41d4-a716-446655440000"),
                        CmdType.end,
                        "断开设备",
                        (device, model) -> {
                            // Does nothing before any connect. It does not clear wifiDevice, so
                            // later notifications still name the last device.
                            if(wifiDevice!=null) {
                                WifiConnector.INSTANCE.disconnectNetwork();
                            }
                        }),
                new Cmd(
                        UUID.fromString("550e8403-e29b-41d4-a716-446655440000"),
                        CmdType.end,
                        "复位",
                        (device, model) -> postReset()),
                new Cmd(
                        UUID.fromString("550e8404-e29b-41d4-a716-446655440000"),
                        CmdType.end,
                        "设备状态",
                        (device, model) -> queryState()),
                new Cmd(
                        UUID.fromString("550e8405-e29b-41d4-a716-446655440000"),
                        CmdType.end,
                        "获取设备ID",
                        (device, model) -> {
                            // The ID is sent as a message notification under deviceId and is not
                            // returned.
                            String deviceId =  PlatformPelmetix.this.sdk.queryMachineID();
                            HashMap<String,Object> data_send = new HashMap<>();
                            data_send.put("deviceId",deviceId);
                            Notify.getSingle().onNext(new NotifyResp<>(
                                    true,
                                    "获取成功",
                                    NotifyType.deviceData,
                                    new NotifyResp.BleNotifyData<>(
                                            wifiDevice,
                                            new byte[0],
                                            CmdType.message,
                                            data_send
                                    )
                            ));
                        }),
        });
        // Assigned after cmds. That is fine because the lambdas read sdk only when they run.
        this.sdk = new cs2300SDK();
        this.sdk.init(Melnovel.getSingle().getContext());
    }


    /**
     * Sends the machine state as a 0 or 1 flag under state, and returns the enum's name, which the
     * start command compares with FREE.
     */
    public String queryState(){
        String state = this.sdk.queryMachineState().name();
        HashMap<String,Object> data_send = new HashMap<>();
        data_send.put("state",state=="FREE"?0:1);
        Notify.getSingle().onNext(new NotifyResp<>(
                true,
                "获取成功",
                NotifyType.deviceData,
                new NotifyResp.BleNotifyData<>(
                        wifiDevice,
                        new byte[0],
                        CmdType.message,
                        data_send
                )
        ));
        return state;
    }
    /**
     * Resets on the calling thread, unlike postReset.
     */
    public void resetMachine(){
        this.sdk.resetMachine();
    }
    /**
     * Posts the reset and a fresh state report to the dispatcher's handler thread. With no
     * handler, the reset is silently skipped.
     */
    public void postReset(){
        ThreadDispatcher dispatcher = DispatcherHolder.DISPATCHER;
        Runnable task = ()->{
            this.sdk.resetMachine();
            this.queryState();
        };
        Handler handler = dispatcher.workerHandler;
        if(handler!=null) {
            handler.post(task);
        }
    }

    @Override
    public String sortName() {
        // Display name for this platform.
        return "白细胞检测仪";
    }
}
