/*
 * Runs one of three actions on a target captured at construction. Mode 0 paints a LinearLayout
 * with the received color int, and mode 1 writes a ParcelUuid through BleDeviceTypeAdapter to a
 * JsonWriter. Any other mode paints the swatch view of a ColorSwatchHolder.
 */
package app.callbacks;

import android.os.ParcelUuid;
import android.widget.LinearLayout;

import app.ui.ColorSwatchHolder;

import com.melnovel.gson.stream.JsonWriter;
import com.melnovel.melnovel.core.tools.BleDeviceTypeAdapter;

import java.util.function.Consumer;

public final class ConsumerAdapter implements Consumer {
    public final int mode;
    public final Object target;

    public ConsumerAdapter(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void accept(Object object) {
        switch (this.mode) {
            case 0: {
                int color = ((Integer)object).intValue();
                ((LinearLayout)this.target).setBackgroundColor(color);
                return;
            }
            case 1: {
                BleDeviceTypeAdapter.writeUuid((JsonWriter)this.target, (ParcelUuid)object);
                return;
            }
        }
        int color = ((Integer)object).intValue();
        ((ColorSwatchHolder)this.target).swatch.setBackgroundColor(color);
    }
}
