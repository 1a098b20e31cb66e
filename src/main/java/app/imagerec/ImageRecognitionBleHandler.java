/*
 * Small adapter whose kind, fixed by the constructor, decides the role it plays for its target:
 * 10 registers a WindowManager's default display, 21 tells a RemoveDeviceCallback that no device was
 * given, 22 tells the BLE bridge the SDK finished initialising, 27 is the AzureSpeechTranslator's
 * listener (controller is the AzureSpeechController), 29 receives the result of a customer-service
 * REST message. Other owners only keep their object in target, or bytes in payload.
 */
package app.imagerec;

import android.view.WindowManager;

import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.service.KefuChatService;
import com.pelverex.ai.service.ResultCallback4;

import app.callback.BooleanCallback;
import app.logging.Callback2;
import app.media.DisplayRegistrar;

public class ImageRecognitionBleHandler implements Callback2, DisplayRegistrar, ResultCallback4 {
    public final int kind;
    public final Object target;
    /** kind 27: the AzureSpeechController that owns the translator */
    public final Object controller;
    public byte[] payload;

    public ImageRecognitionBleHandler(int kind) {
        this.kind = kind;
        this.target = null;
        this.controller = null;
    }

    public ImageRecognitionBleHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.controller = target;
    }

    @Override
    public void invoke() {
        switch (kind) {
            case 21: {
                icdevice.RemoveDeviceCallback callback = (icdevice.RemoveDeviceCallback) target;
                if (callback != null) {
                    callback.onCallBack(null, icdevice.RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError);
                }
                return;
            }
            case 22: {
                ICBleBridge bridge = (ICBleBridge) target;
                if (bridge != null) {
                    bridge.onInitFinish(true);
                }
                return;
            }
            default:
                return;
        }
    }

    /** kind 10: without a DisplayManager the current display is given once; no change events follow. */
    @Override
    public void register(BooleanCallback callback) {
        callback.updateDisplay(((WindowManager) target).getDefaultDisplay());
    }

    @Override
    public void unregister() {
    }

    /** kind 29: the message went out; the service pushes it back over the WebSocket. */
    @Override
    public void onSuccess(Object data) {
        KefuChatService kefuChatService = (KefuChatService) target;
        kefuChatService.logger.info("KefuChatService", "REST发送消息成功");
    }

    @Override
    public void onError(String message) {
        KefuChatService kefuChatService = (KefuChatService) target;
        kefuChatService.logger.error("KefuChatService", "REST发送消息失败: " + message);
        kefuChatService.mainHandler.post(() -> {
            CustomerServiceHandler handler = kefuChatService.registerCallback;
            if (handler != null) {
                handler.onError("发送消息失败: " + message);
            }
        });
    }
}
