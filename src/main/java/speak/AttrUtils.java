/*
 * State of the SDK's log-to-file setup (LogToFileUtils): the context it was set up with, the
 * instance, and the log file once created.
 */
package speak;

import android.content.Context;

import java.io.File;

public final class AttrUtils {
    public static Context context;
    public static AttrUtils instance;
    public static File logFile;
}
