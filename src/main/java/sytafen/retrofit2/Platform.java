/*
 * Project platform (Retrofit's Platform in the project's form): ANDROID is the Android platform, whose
 * default callback executor runs callbacks on the main thread.
 */
package sytafen.retrofit2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class Platform {
    public static final Platform ANDROID = new Platform();

    public Executor defaultCallbackExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
