/*
 * State of a recording or device session shared by its helpers: the owning context, the media
 * recorder and its output file, the main-thread handler, the listener to notify, and the device
 * link's sender, queues and handlers. Fields hold what each user puts there; reportError shows a
 * failure to the user.
 */
package device.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class RecorderHolder {
    public Object context;
    public Object mediaRecorder;
    public Object outputFile;
    public Object handler = new Handler(Looper.getMainLooper());
    public Object listener;
    public Object helper;
    public boolean recording;
    public boolean connected;

    // device link (YC platform)
    public Object sender;
    public Object dataRef;
    public Object responseRef;
    public Object packetHandler;
    public Object writeQueue;

    public RecorderHolder() {
    }

    public RecorderHolder(Object context) {
        this.context = context;
    }

    /** Logs the message and shows it as a toast on the main thread. */
    public void reportError(String message) {
        Log.e("AudioRecorder", message);
        if (context instanceof Context) {
            Context ctx = (Context) context;
            ((Handler) handler).post(() -> Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show());
        }
    }
}
