/*
 * Main-thread Handler callback of a resource recycler (kind 1): message 1 carries a released
 * image resource, which is recycled on the main thread; other messages are left to the handler.
 */
package Q2;

import android.os.Handler;
import android.os.Message;

import com.bumptech.glide.load.engine.Resource;

public final class ResourceRecyclerCallback implements Handler.Callback {
    public final Object owner;
    public final int kind;

    public ResourceRecyclerCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (kind == 1 && message.what == 1) {
            ((Resource<?>) message.obj).recycle();
            return true;
        }
        return false;
    }
}
