/*
 * Handler.Callback whose kind picks the target. For kind 0 the message's what drives a
 * GattManager: reconnecting with the stored address and name, closing the GATT, connecting for a
 * Request, or waking a thread blocked on BluetoothHelper's lock. Every path returns false, so the
 * Handler's own handleMessage still runs after these actions. Any other kind treats the target as
 * a CallbackDispatcher3 and reacts only to what 0.
 */
package app.ble;

import android.os.Handler;
import android.os.Message;

import android.support.v4.media.session.b_2;

import app.core.DebugFlags;
import app.ecg.EcgSender;

import app.request.Request;

import com.pelverex.ai.service.CallbackDispatcher3;

public final class MessageCallback implements Handler.Callback {
    public final Object target;
    public final int kind;

    public MessageCallback(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(final Message message) {
        int kind = this.kind;
        Object listener = this.target;
        switch (kind) {
            case 0:
                switch (message.what) {
                    case 0:
                        b_2.logDebug("discoverCount=" + ((GattManager) listener).firstFlag);
                        b_2.logDebug("开始发现服务");
                        // falls through to the connect call of case 1
                    case 1:
                        GattManager connectServiceList2 = (GattManager) listener;
                        // Reuses the last stored deviceAddress and deviceName with the true flag.
                        connectServiceList2.connect(connectServiceList2.deviceAddress, connectServiceList2.deviceName, true);
                        break;
                    case 2:
                        boolean debugEnabled = DebugFlags.enabled;
                        // Checks the shared EcgSender's state before acting.
                        if (EcgSender.getInstance().state == 5) {
                            ((GattManager) listener).getClass();
                        }
                        break;
                    case 3:
                        GattManager connectServiceList = (GattManager) listener;
                        connectServiceList.closeGatt();
                        break;
                    case 4:
                        // A null obj is skipped; a non-Request obj fails the cast, and that
                        // exception is rethrown wrapped in a RuntimeException.
                        Object obj = message.obj;
                        if (obj != null) {
                            try {
                                Request synchronousRequest = (Request) obj;
                                GattManager requestManager = (GattManager) listener;
                                requestManager.connect(requestManager.deviceAddress, requestManager.deviceName, false);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                        break;
                    case 5:
                    case 7:
                        // Wakes one thread waiting on the singleton's lock; the notify must run
                        // while holding that monitor or it throws IllegalMonitorStateException.
                        BluetoothHelper helper = BluetoothHelper.getInstance();
                        synchronized (helper.lock) {
                            helper.lock.notify();
                        }
                        break;
                    case 6:
                    case 8:
                    default:
                        // Unhandled codes are left entirely to the Handler.
                        return false;
                    case 9:
                        // Code 9 only logs the secondFlag count.
                        b_2.logDebug("repeatDiscoverCount=" + ((GattManager) listener).secondFlag);
                        b_2.logDebug("开始发现服务");
                        return false;
                }
                break;
            default:
                // For other kinds every what except 0 is left to the Handler.
                if (message.what != 0) {
                    return false;
                } else {
                    CallbackDispatcher3 dispatcher = (CallbackDispatcher3) listener;
                    Object queue = message.obj;
                    if (queue != null) {
                        throw new ClassCastException();
                    }
                    synchronized (dispatcher.target) {
                        throw null;
                    }
                }
        }
        return false;
    }
}
