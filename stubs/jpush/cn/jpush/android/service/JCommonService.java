/*
 * Stand-in for JPush's JCommonService (not served by any registry here): the service JPush runs in
 * the app's process. With no push service it does nothing and cannot be bound.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
