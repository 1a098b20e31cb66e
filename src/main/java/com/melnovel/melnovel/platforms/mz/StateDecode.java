/*
 * Owns the Mz measurement state machine: a fixed set of state objects that share one StateMzData,
 * wired into a chain and driven by a StateRunner. Incoming bytes are stored on the data state, and
 * a runner update is posted to the shared dispatcher handler, so decoding runs on that handler's
 * thread. The constructor calls buildStates, so runner is never null afterwards; calling it again
 * resets the data and starts over from a fresh idle state.
 */
package com.melnovel.melnovel.platforms.mz;

import android.os.Handler;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.tools.DispatcherHolder;
import com.melnovel.melnovel.core.tools.ThreadDispatcher;
import com.melnovel.melnovel.core.tools.StateRunner;
import com.melnovel.melnovel.platforms.mz.states.StateMzBoxing;
import com.melnovel.melnovel.platforms.mz.states.StateMzData;
import com.melnovel.melnovel.platforms.mz.states.StateMzFail;
import com.melnovel.melnovel.platforms.mz.states.StateMzIdle;
import com.melnovel.melnovel.platforms.mz.states.StateMzJia;
import com.melnovel.melnovel.platforms.mz.states.StateMzJian;
import com.melnovel.melnovel.platforms.mz.states.StateMzKeep;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import statemachine.StateCallback;

public class StateDecode {
  public final StateMzData dataState = new StateMzData();
  public final StateMzBoxing boxingState = new StateMzBoxing();
  public final StateMzJia jiaState = new StateMzJia();
  public final StateMzKeep keepState = new StateMzKeep();
  public final StateMzJian jianState = new StateMzJian();
  public final StateMzFail failState = new StateMzFail();
  public StateRunner runner;

  public StateDecode(boolean framedProtocol) {
    dataState.framedProtocol = framedProtocol;
    buildStates();
  }

  public final StateMzData dataState() {
    return dataState;
  }

  /** Resets the data state and rewires the state chain, starting again from idle. */
  public final void buildStates() {
    dataState.reset();


    // A new idle state is created on each rebuild, and boxingState is its successor; jian and fail
    // both lead back to it.
    StateMzIdle stateIdle = new StateMzIdle(boxingState);

    // Forward path: idle → boxing → jia → keep → jian → idle. Fallbacks send boxing to fail, jia
    // to idle and keep back to jia.
    boxingState.jia = jiaState;
    boxingState.fail = failState;

    jiaState.keep = keepState;
    jiaState.idle = stateIdle;

    keepState.jian = jianState;
    keepState.jia = jiaState;

    jianState.idle = stateIdle;

    failState.idle = stateIdle;


    // Replacing the runner discards whatever state the previous runner had reached.
    runner = new StateRunner(dataState, stateIdle, new StateCallback());
  }

  public final void decodeCmd(BleDevice device, byte[] bytes) {
    // Each posted update stores its own payload on the handler thread just before the runner
    // reads it.
    dataState.device = device;
    ThreadDispatcher dispatcher = DispatcherHolder.DISPATCHER;
    // The current runner is bound now, so a later buildStates does not redirect an update that is
    // already queued.
    final StateRunner current = runner;
    Runnable update = () -> {
      dataState.cache = bytes;
      current.update();
    };
    Handler handler = dispatcher.workerHandler;
    // If there is no handler the update is dropped and the bytes are not stored.
    if (handler != null) {
      handler.post(update);
    }
  }

  public final void switchEngine(boolean left) {
    if (!runner.state.name().equals("波形数据(开关)")) return;


    dataState.leftHand = left;


    // Clears all 3×6 buffers of the chosen hand only (index 0 for left, 1 for right) by zeroing
    // writeIndex and count; old samples stay in memory but are no longer read.
    for (int k = 0; k < 3; k++) {
      for (int o = 0; o < 6; o++) {
        StaticMz.RingBuffer s = StaticMz.buffers[left ? 0 : 1][k][o];

        s.writeIndex = 0;
        s.count = 0;
      }
    }
    dataState.sampleCount = 0;
  }

  public final void sendWaveCommand() {
    Device device = dataState.device;
    if (device != null) {
      // Framed mode sends a seven-byte command with the flag true; otherwise it sends a single
      // byte with the flag false.
      if (dataState.framedProtocol) {
        device.send(new byte[]{-86, 85, 6, -121, 18, 0, 0}, true);
      } else {
        device.send(new byte[]{110}, false);
      }
    }
  }
}
