/*
 * Receives speech and thumbnail callbacks for PhotoTranslateActivity. onError and onResult only
 * log under the activity's tag. onError4, onPartial and onThumbnailReady pass their data to the
 * activity through runOnUiThread, so any work that touches views runs on the main thread whichever
 * thread delivers the callback.
 */
package com.pelverex.ai;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.ShareThumbnailCallback;
import com.pelverex.ai.service.TextCallback2;

import com.pelverex.ai.LogHelper;

public final class PhotoTranslateCallback implements TextCallback2, ShareThumbnailCallback {
    public final PhotoTranslateActivity activity;

    public PhotoTranslateCallback(PhotoTranslateActivity photoTranslateActivity) {
        this.activity = photoTranslateActivity;
    }

    @Override // com.pelverex.ai.service.TextCallback2
    public final void onError(String str) {
        f_2.v("译文朗读合成失败: ", str, "PhotoTranslateActivity");
    }

    @Override // com.pelverex.ai.service.TextCallback2
    public final void onError4(String str) {
        // Codes 0 here and 1 below select what PhotoTranslateTask does with the string on the UI
        // thread.
        this.activity.runOnUiThread(new PhotoTranslateTask(this, str, 0));
    }

    @Override // com.pelverex.ai.service.TextCallback2
    public final void onPartial(String str) {
        this.activity.runOnUiThread(new PhotoTranslateTask(this, str, 1));
    }

    @Override // com.pelverex.ai.service.TextCallback2
    public final void onResult(String str) {
        LogHelper.logWithPrefix("拍照翻译识别开始: ", str, "PhotoTranslateActivity");
    }

    @Override // com.pelverex.ai.service.ShareThumbnailCallback
    public final void onThumbnailReady(byte[] bArr) {
        this.activity.runOnUiThread(new ActivityTask(this, 9, bArr));
    }
}
