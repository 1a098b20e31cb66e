/*
 * Loads the emoji metadata in the background (kind 1): sets up EmojiCompat with the device's
 * downloadable emoji font, reports a failure to the callback, and shuts the one-off loader
 * executor down once loading has ended.
 */
package tracks;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;

import adapter.TargetAdapter;

import java.util.concurrent.ThreadPoolExecutor;

public final class LoaderTask implements Runnable {
    public final int kind;
    public final TargetAdapter loader;
    public final kotlin.reflect.d_2 callback;
    public final ThreadPoolExecutor executor;

    public LoaderTask(int kind, TargetAdapter loader, kotlin.reflect.d_2 callback, ThreadPoolExecutor executor) {
        this.kind = kind;
        this.loader = loader;
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void run() {
        try {
            EmojiCompat.Config config = DefaultEmojiCompatConfig.create((Context) loader.target);
            if (config == null) {
                throw new RuntimeException("EmojiCompat font provider not available on this device.");
            }
            config.registerInitCallback(new EmojiCompat.InitCallback() {
                @Override
                public void onInitialized() {
                    executor.shutdown();
                }

                @Override
                public void onFailed(Throwable throwable) {
                    try {
                        callback.w(throwable);
                    } finally {
                        executor.shutdown();
                    }
                }
            });
            EmojiCompat.init(config);
        } catch (Throwable throwable) {
            callback.w(throwable);
            executor.shutdown();
        }
    }
}
