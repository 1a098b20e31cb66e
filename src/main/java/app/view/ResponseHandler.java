/*
 * Abstract base for response handlers: subclasses create a ResponseState and build a Range from a
 * task, while bridging and state support both depend only on being an AttrUtils instance.
 */
package app.view;

import app.metadata.parcel.Range;

import u5.AttrUtils;
import u5.ResultUpdateTask;
import u5.AiEarphoneDeviceManager;
import x5.ResponseState;

/**
 * 响应处理器
 */
public abstract class ResponseHandler {

    public boolean isBridged() {
        return this instanceof AttrUtils;
    }

    public abstract ResponseState createState();

    public abstract Range createResponse(ResultUpdateTask task);

    // The state is ignored; support depends only on the handler's own type.
    public boolean supports(ResponseState mshResponseState) {
        return this instanceof AttrUtils;
    }

    /**
     * Text, signal and reset hooks do nothing unless overridden.
     */
    public void writeText(CharSequence text) {

    }

    public void handleSignal(AiEarphoneDeviceManager AIEventBus) {
    }

    public void reset() {
    }
}
