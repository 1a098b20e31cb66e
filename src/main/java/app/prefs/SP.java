/*
 * The app's SDK preferences (e.g. STATIC_TKTM, the start time of the last static ECG capture).
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverex.ai.service.App;

public final class SP {
    public static final SharedPreferences instance = App.getInstance().getSharedPreferences("sdk_prefs", Context.MODE_PRIVATE);
}
