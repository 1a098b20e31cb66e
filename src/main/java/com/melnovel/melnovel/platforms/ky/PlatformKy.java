/*
 * Sets up a camera-based check once, when the singleton is created. It installs a context
 * provider, loads the OpenCV native libraries, registers a listener that turns JSON results into
 * maps, and stores a callback in the shared decoder. Results then reach whatever callback the
 * decoder holds, either from that listener or from PlatformKyReceiver, which build the same map.
 * scanTest opens the camera activity, and publish forwards any data to the notification stream as
 * device data.
 */
package com.melnovel.melnovel.platforms.ky;

import sdk.context.ContextInfo;
import sdk.context.ContextProvider;
import sdk.context.TokenInfo;

import android.content.Intent;

import app.registry.TaskRegistry;

import com.kangyun.camera.ui.activity.KangYunUI;
import com.google.gson.Gson;
import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.enums.ProtocolType;
import com.melnovel.melnovel.core.models.NotifyResp;

import devices.CameraDevice;

import device.ble.ResponseListener;

import data.DataHolder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class PlatformKy {
  public final static PlatformKy instance = new PlatformKy();
  public final static PlatformKy single() {
    return instance;
  }
  public final DecodeKy decoder = new DecodeKy();

  /**
   * 初始化上下文信息、令牌提供者、结果监听和解码回调
   */
  private PlatformKy() {
    var mContextInfo = new ContextInfo();
    var initializedGruops = new HashSet<>();
    mContextInfo.appId = "";
    mContextInfo.appName = "example-service";
    mContextInfo.callerId = -14641921;
    var tokenInfo = new TokenInfo();

    // The provider returns the same context and token objects on every call, so any later change
    // to them is seen by every caller.
    DataHolder.contextProvider = new ContextProvider() {

          @Override
          public ContextInfo getContextInfo() {
            return mContextInfo;
          }

          public String getJsonData(Long startTime, Date endTime) {
            return null;
          }

          @Override
          public TokenInfo getToken() {
            return tokenInfo;
          }
        };
    org.opencv.android.OpenCVLoader.initLocal();

    // 注册监听器以接收结果数据
        TaskRegistry.tasks.add(new Object() {
          public void handleEvent(String result) {
            // Marks the decoder's cmdType as result, so any code that reads it sees the kind of
            // the latest message.
            var cmdType = PlatformKy.single().decoder;
            cmdType.cmdType = CmdType.result;
            var gson = new Gson();
            // The JSON is parsed into a plain HashMap and nested under custom, next to the BsCheck
            // name and code.
            HashMap hashMap = gson.fromJson(result, HashMap.class);
            HashMap data = new HashMap<>();
            CheckMapHelper.fillMap(LocalCheckEnum.BsCheck, data,"check","checkCode");
            data.put("custom",hashMap);
            // Results that arrive before a callback is stored are dropped.
            if(cmdType.callback !=null){
              cmdType.callback.onResult(data);
            }
          }
        });
    // Stores this listener as the decoder's callback, so results go to it until decode is called
    // with another one.
    this.decoder.decode(new ResponseListener(28));
  }

  /**
   * 扫描测试
   */
  public void scanTest() {
    Intent intent = new Intent(Melnovel.getSingle().getContext(), KangYunUI.class);
    // Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Melnovel.getSingle().getContext().startActivity(intent);
  }

  /**
   * 发布设备数据
   */
  public static void publish(Object data) {
    // A new CameraDevice with the camera protocol is given as the source, with empty raw bytes and
    // the data as the payload.
    var device = new CameraDevice();
    device.protocolType = ProtocolType.camera;
    var notifyResp  = new NotifyResp.BleNotifyData<>(device, new byte[]{}, CmdType.result, data);
    // 把数据传给消息通道
    NotifyResp instance = new NotifyResp<>(true,"获取成功", NotifyType.deviceData, notifyResp);
    Notify.getSingle().onNext(instance);
  }
}
