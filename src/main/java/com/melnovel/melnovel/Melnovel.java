/*
 * Holds process-wide SDK state behind one shared instance: the context, current user, BLE, serial
 * and log settings, and an enabled switch that gates Bluetooth work. Loading the class loads the
 * native library before the instance is built. setContext should run first, because it stores the
 * context that enableBle uses and forces the scanner and platform singletons to initialize.
 */
package com.melnovel.melnovel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.melnovel.melnovel.core.configs.BleConfig;
import com.melnovel.melnovel.core.configs.LogConfig;
import com.melnovel.melnovel.core.configs.SerialConfig;
import com.melnovel.melnovel.core.configs.User;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.platforms.hlw.PlatformHlw;
import com.melnovel.melnovel.platforms.ky.PlatformKy;
import com.melnovel.melnovel.platforms.tmd.PlatformTmd;
import com.melnovel.melnovel.platforms.welland.PlatformWl;
import com.melnovel.melnovel.platforms.yucheng.PlatformYc;

import serial.BleSerialReader;

import device.ble2.BleScanner;

public final class Melnovel {

  // 内部 Android Context 实例
  public Context context;
  // 内部使用的用户配置对象
  public User currentUser;
  // 蓝牙、串口相关配置
  public BleConfig bleConfig;
  public SerialConfig serialConfig;
  // 是否启用 SDK 全局开关
  public boolean enabled;
  // 日志配置
  public LogConfig logConfig;

  // 加载 native 动态库
  static {
    // Runs before INSTANCE is created because static initializers execute in textual order, so
    // nativeDecodeData is linked before anyone can obtain the instance.
    System.loadLibrary("melnovel");
  }

  // 初始化默认配置
  public Melnovel() {
    this.bleConfig = new BleConfig(10);
    this.serialConfig = new SerialConfig();
    this.logConfig = new LogConfig(true, false, false, false);
    this.currentUser = new User(0,0x41,0,0xaa,0x46);
    this.enabled = true;
  }
  public static final Melnovel INSTANCE = new Melnovel();
  public static Melnovel getSingle() {
    return INSTANCE;
  }
  public void enableBle() {
    if (!this.enabled) {
      return;
    }
    BluetoothAdapter adapter = BleScanner.instance.getBluetoothManager().getAdapter();
    // A request is made only when the adapter is off; if it is already on, nothing happens.
    if (!adapter.isEnabled()) {
      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      if (!(getSingle().getContext() instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      // Relies on the context stored by setContext, which stays null until that method has run.
      getSingle().getContext().startActivity(intent);
    }
  }
  /**
   * 对外提供的一些配置及调用接口
   */
  public Context getContext() {
    return context;
  }
  public User getCurrentUser() {
    return currentUser;
  }
  public boolean verifyOk() {
    return enabled;
  }
  public native void nativeDecodeData(byte []data, DecodeInterface parent);
  public void scan() {
    if (!this.enabled) {
      return;
    }
    BleScanner.instance.startScan2();
  }
  public void setContext(Context context) {
    this.context = context;
    this.enabled = true;
    int level = CoreConfig.level;
    boolean logOpen = getSingle().logConfig.open;
    // 触发各平台单例的初始化
    BleScanner scanner = BleScanner.instance;
    PlatformTmd tmd = PlatformTmd.instance;
    PlatformWl wl = PlatformWl.engine;
    PlatformHlw hlw = PlatformHlw.instance;
    PlatformYc yc = PlatformYc.instance;
    PlatformKy.single();
  }
  public void setCurrentUser(User currentUser) {
    this.currentUser = currentUser;
    // Keeps PlatformWl's user in step with this one; assigning the currentUser field directly
    // would skip that step.
    PlatformWl.engine.applyUser(currentUser);
  }
  public void setSerialConfig(boolean open, SerialConfig config) {
    final BleSerialReader sr = BleSerialReader.INSTANCE;
    if (open) {
      sr.open(config);
    } else {
      // Close failures are caught and not rethrown, so switching serial off never throws to the
      // caller.
      try {
        sr.close();
      } catch (Exception e) {
        e.getLocalizedMessage();
        int level = CoreConfig.level;
        boolean logOpen = getSingle().logConfig.open;
      }
    }
  }
  public void stop() {
    // Unlike scan, this method does not check enabled, so a scan can always be stopped.
    BleScanner.instance.stopScan2();
  }
}
