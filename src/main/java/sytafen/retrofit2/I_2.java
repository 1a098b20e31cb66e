/*
 * Project platform (Retrofit's Platform in the project's form): b is the Android platform, whose
 * default callback executor (a) runs callbacks on the main thread.
 */
package sytafen.retrofit2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class I_2 {
    public static final I_2 b = new I_2();

    public Executor a() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
