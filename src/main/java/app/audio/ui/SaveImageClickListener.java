/*
 * Saves a bitmap to the device image gallery when the dialog button is pressed, on behalf of
 * BleAudioFragment. It reports the result through the fragment's toast helper.
 */
package app.audio.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.baidu.mapapi.map.f_2;

public final class SaveImageClickListener implements DialogInterface.OnClickListener {
    public final BleAudioFragment fragment;
    public final Bitmap bitmap;

    public SaveImageClickListener(BleAudioFragment fragment, Bitmap bitmap) {
        this.fragment = fragment;
        this.bitmap = bitmap;
    }

    @Override

    public final void onClick(DialogInterface dialog, int which) {
        Bitmap mindmapBitmap = this.bitmap;
        BleAudioFragment fragmentInstance = this.fragment;
        // The save is skipped when the fragment is detached or has no context, because the content
        // resolver comes from that context. The dialog then closes with no toast.
        if (fragmentInstance.isAdded() && fragmentInstance.getContext() != null) {
            try {
                // insertImage returns null when the insert fails. The current millisecond time in
                // the title gives each save a distinct name.
                if (MediaStore.Images.Media.insertImage(fragmentInstance.getContext().getContentResolver(), mindmapBitmap, "mindmap_" + System.currentTimeMillis(), "思维导图") != null) {
                    fragmentInstance.showToast("图片已保存到相册");
                } else {
                    fragmentInstance.showToast("保存图片失败");
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder("保存图片失败: ");
                // The toast text is the builder returned by the helper, with the exception message
                // appended.
                fragmentInstance.showToast(f_2.l(e, sb, "BLEAudioFragment", "保存图片失败: ").append(e.getMessage()).toString());
            }
        }
    }
}
