/*
 * Bundles several unrelated deferred actions into one Runnable, choosing the action by kind and
 * reading host, target and argument with kind-specific types. Kind 0 writes a frame through a
 * GattWriteQueue and picks the channel by group type. Kind 1 hands a view and a state to a
 * BottomSheetBehavior, kinds 2 and 3 deliver activity-result data, kind 4 applies a typeface, and
 * any other kind polls the WebSocket state for MainActivity. Every branch casts without checking,
 * so callers must pair each kind with matching objects.
 */
package app.ble2;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ResultRegistry;
import androidx.activity.result.ResultRegistryState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import com.pelverex.ai.service.MultiRoleCallback;

import java.io.Serializable;

public final class ActionRunnable implements Runnable {
    public final Object host;
    /**
     * Not final because the polling kind uses it as the count of one-second reposts already made.
     */
    public int argument;
    public final int kind;
    public final Object target;

    /**
     * Used for kinds without a dedicated constructor, such as 0, 2 and 3. Host and target must
     * match the casts in that kind's branch.
     */
    public ActionRunnable(Object host, int argument, Object target, int kind) {
        this.kind = kind;
        this.host = host;
        this.argument = argument;
        this.target = target;
    }

    public ActionRunnable(MainActivity mainActivity, Handler handler) {
        kind = 5;
        this.host = mainActivity;
        this.target = handler;
        argument = 0;
    }

    /**
     * Stores the typeface in host and the style in argument, the layout that case 4 reads back.
     */
    public ActionRunnable(TextView target, Typeface typeface, int style) {
        kind = 4;
        this.target = target;
        this.host = typeface;
        argument = style;
    }

    public ActionRunnable(BottomSheetBehavior behavior, View child, int state) {
        kind = 1;
        this.host = behavior;
        this.target = child;
        argument = state;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0:

                byte[] data = (byte[]) this.target;
                GattWriteQueue queue = (GattWriteQueue) this.host;
                int groupType = this.argument;
                /** 特定的数据需要强制写入 data 通道，而不是 control 通道 */
                boolean needWriteToData = groupType == 2561;

                // Group type 2561 goes straight to the data channel. All other types wait 30 ms
                // first, and if the sleep fails the error is only printed before the write.
                if (!needWriteToData) {
                    try {
                        Thread.sleep(30L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Group type 2305, or 32258 when d_2.l() is nonzero, also goes to the data
                    // channel. Everything else goes to the control channel.
                    if (groupType == 2305 || (kotlin.reflect.d_2.l() != 0 && groupType == 32258)) {
                        queue.writeData(data, true);
                        return;
                    }
                    queue.writeData(data, false); // 不符合特殊条件，写入 CONTROL 通道
                    return;
                }
                queue.writeData(data, true); // 写入 DATA 通道
                return;
            case 1:
                ((BottomSheetBehavior) this.host).setState(this.argument);
                return;
            case 2:
                MultiRoleCallback multiRoleCallback = (MultiRoleCallback) this.target;
                Serializable result = (Serializable) multiRoleCallback.target;
                ResultRegistryState host = (ResultRegistry) this.host;
                int requestCode = this.argument;
                // The request code maps to a key in host.rcToKey, and with no key nothing happens.
                // A registered callback receives the result only if removing the key from
                // host.launchedKeys succeeds.
                String key = host.rcToKey.get(requestCode);
                if (key != null) {
                    androidx.activity.result.ResultCallbackEntry info = host.keyToCallback.get(key);
                    if (info != null) {
                        androidx.activity.result.ActivityResultCallback<Object> callback = info.callback;
                        if (callback != null) {
                            if (host.launchedKeys.remove(key)) {
                                callback.onActivityResult(result);
                            }
                            return;
                        }
                    }
                    // Without a callback, the key is dropped from host.pendingResults and the
                    // result is parked in host.parsedPendingResults under that key.
                    host.pendingResults.remove(key);
                    host.parsedPendingResults.put(key, result);
                }
                return;

            case 3:
                IntentSender.SendIntentException exception = (IntentSender.SendIntentException) this.target;
                // Turns the failed IntentSender launch into a result intent carrying the
                // exception. It is passed to the host's dispatchResult together with the request code and 0.
                Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception);
                ((ResultRegistry) this.host).dispatchResult(this.argument, 0, intent);
                return;
            case 4:
                TextView textView = (TextView) this.target;
                Typeface typeface = (Typeface) this.host;
                int style = this.argument;
                textView.setTypeface(typeface, style);
                return;
            default: {
                MainActivity mainActivity = (MainActivity) this.host;
                Handler handler = (Handler) this.target;

                EnhancedWebSocketManager enhancedWebSocketManager = App.getInstance().getEnhancedWebSocketManager();
                boolean isWebSocketReconnected = enhancedWebSocketManager != null && enhancedWebSocketManager.connected.get();
                boolean isWebSocketConnecting = enhancedWebSocketManager != null && enhancedWebSocketManager.connecting.get();

                if (isWebSocketReconnected) {
                    Log.d("MainActivity", "WebSocket已恢复连接，结束实时录像弹窗抑制");
                    // WebSocket恢复时直接结束抑制
                    MainActivity.invokeSetRealtimeVideoWebSocketDialogSuppressedFalse(mainActivity);
                    return;
                }
                else if (!isWebSocketConnecting && this.argument >= 10) {
                    Log.d("MainActivity", "WebSocket重连等待超时，结束实时录像弹窗抑制");
                    // 超时时也结束抑制
                    MainActivity.invokeSetRealtimeVideoWebSocketDialogSuppressedFalse(mainActivity);
                    return;
                }
                else {
                    // Reposting this same instance keeps the counter across runs.
                    this.argument++;
                    handler.postDelayed(this, 1000);
                    return;
                }
            }
        }
    }
}
