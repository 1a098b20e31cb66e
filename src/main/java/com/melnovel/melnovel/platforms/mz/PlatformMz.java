/*
 * Singleton Mz platform that maps six command UUIDs onto actions of one shared StateDecode and
 * routes every incoming BLE packet into that state machine. Commands never write to the device
 * directly, except for the reset command, which does so through StateDecode.sendWaveCommand. The
 * platform also supplies the GATT service description, the standard BLE interface and the standard
 * sign check.
 */
package com.melnovel.melnovel.platforms.mz;

import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ble.BleInterface;
import actions.CmdSender;

public class PlatformMz extends Platforms {
  /**
   * Built once when the class loads; the constructor is private, so this is the only instance.
   */
  public static final PlatformMz instance = new PlatformMz();
  public final List<Cmd> commands;
  public final ServiceMz service;
  public final StateDecode stateDecode;


  private PlatformMz() {
    Cmd[] cmds = new Cmd[6];
    // The anonymous senders read stateDecode only when send runs, which is after the constructor
    // has assigned it, even though that assignment comes after this line.
    cmds[0] = new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "开始测量(左)", new CmdSender() {


      @Override
      public final void send(Device device, ParmsModel parameter) {
        // Does nothing unless the runner is in the state named 波形数据(开关); see switchEngine.
        stateDecode.switchEngine(true);
      }


    });
    cmds[1] = new Cmd(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"), CmdType.start, "开始测量(右)", new CmdSender() {


      @Override
      public final void send(Device device, ParmsModel parameter) {
        stateDecode.switchEngine(false);
      }


    });
    cmds[2] = new Cmd(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"), CmdType.result, "终止测量", new CmdSender() {


      @Override
      public final void send(Device device, ParmsModel parameter) {
        // Rebuilds the whole chain and resets the data state, so any measurement in progress is
        // dropped.
        stateDecode.buildStates();
      }


    });
    cmds[3] = new Cmd(UUID.fromString("550e8403-e29b-41d4-a716-446655440000"), CmdType.result, "获取结果", new CmdSender() {


      @Override
      public final void send(Device device, ParmsModel parameter) {
        stateDecode.dataState().computeResult();
      }


    });
    cmds[4] = new Cmd(UUID.fromString("550e8404-e29b-41d4-a716-446655440000"), CmdType.start, "复位", new CmdSender() {


      @Override
      public final void send(Device device, ParmsModel cmdParams) {
        // The cast throws ClassCastException if the device is not a BleDevice.
        DecodeBase decoder = stateDecode.dataState();
        BleDevice bleDevice = (BleDevice) device;
        decoder.cache = new byte[0];
        // The device must be bound before sendWaveCommand, which sends nothing while
        // dataState.device is null.
        decoder.device = bleDevice;
        stateDecode.sendWaveCommand();
      }


    });
    cmds[5] = new Cmd(UUID.fromString("550e8405-e29b-41d4-a716-446655440000"), CmdType.start, "波形开关", new CmdSender() {


      @Override
      public final void send(Device device, ParmsModel cmdParams) {
        DecodeBase decoder = stateDecode.dataState();
        BleDevice bleDevice = (BleDevice) device;
        decoder.cache = new byte[0];
        decoder.device = bleDevice;
        boolean on_off = cmdParams.on_off;
        // Only when the current state is named IDLE does the flag get stored and the runner
        // advance; in any other state only the payload and device are overwritten.
        String stateName = stateDecode.runner.state.name();


        if (stateName.equals("IDLE")) {
          stateDecode.dataState().waveEnabled = on_off;


          stateDecode.runner.update();
        }
      }


    });
    // A fixed-size list backed by cmds, so its length stays at six.
    commands = Arrays.asList(cmds);
    service = new ServiceMz();
    stateDecode = new StateDecode(false);
  }

  @Override
  public final DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] bs) {
    // decodeCmd only queues the runner update, so the shared data state returned here may not yet
    // reflect bs; the characteristic is ignored.
    stateDecode.decodeCmd(device, bs);
    return stateDecode.dataState();
  }

  @Override
  public final String sortName() {
    return "Mz";
  }

  @Override
  public final BleInterface getBleInterface() {
    return BleInterface.STANDARD;
  }

  @Override
  public final CheckSign getCheckSign() {
    return CheckSign.DEFAULT;
  }

  @Override
  public final ServiceUdid getServiceUdid() {
    return service;
  }
}
