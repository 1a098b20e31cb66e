/*
 * Receives a FontResult and delivers it in one of two ways chosen by mode. Mode 0 hands the result
 * to the MultiCallback in payload, replacing a null result with a FontResult of -3. Any other mode
 * treats payload as a key into TypefaceLoader.pendingLoads and passes the result to every callback
 * waiting under that key.
 */
package app.room;

import java.util.ArrayList;

public final class FontResultCallback implements callbacks.ResultCallback {
    public final int mode;
    public final Object payload;

    public FontResultCallback(Object payload, int mode) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override // callbacks.ResultCallback
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                FontResult fontResult = (FontResult) obj;
                if (fontResult == null) {
                    fontResult = new FontResult(-3);
                }
                app.dispatch2.MultiCallback multiCallback = (app.dispatch2.MultiCallback) this.payload;
                multiCallback.dispatchResult(fontResult);
                return;
            default:
                FontResult fontResult2 = (FontResult) obj;
                ArrayList arrayList;
                // The waiting list is taken and removed under TypefaceLoader.lock, so each list is
                // delivered only once; a second result for the same key finds nothing and returns.
                synchronized (TypefaceLoader.lock) {
                    androidx.collection.SimpleArrayMap pending = TypefaceLoader.pendingLoads;
                    arrayList = (ArrayList) pending.get((String) this.payload);
                    if (arrayList == null) {
                        return;
                    }
                    pending.remove((String) this.payload);
                }
                // Callbacks run outside the lock
                for (int i = 0; i < arrayList.size(); i++) {
                    ((callbacks.ResultCallback) arrayList.get(i)).accept(fontResult2);
                }
                return;
        }
    }
}
