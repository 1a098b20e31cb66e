/*
 * Handles a broadcast by reading its jsonData extra and wrapping the parsed map under custom, next
 * to the BsCheck name and code. It then passes the map to the callback stored in PlatformKy's
 * decoder, giving the same shape that the registered task listener produces.
 */
package com.melnovel.melnovel.platforms.ky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.tools.CoreConfig;

import java.util.HashMap;

// 接收 jsonData 广播, 通过解码器回调结果
public class PlatformKyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取传递的 jsonData
        String jsonData = intent.getStringExtra("jsonData");

        int level = CoreConfig.level;
        boolean open = Melnovel.getSingle().logConfig.open;

        var cmdType = PlatformKy.single().decoder;
        cmdType.cmdType = CmdType.result;
        var gson = new Gson();
        // Gson returns null for null input, so a broadcast without jsonData leaves custom null.
        HashMap hashMap = gson.fromJson(jsonData, HashMap.class);
        HashMap data = new HashMap<>();
        CheckMapHelper.fillMap(LocalCheckEnum.BsCheck, data,"check","checkCode");
        data.put("custom",hashMap);
        // Without a stored callback the result is dropped, and cmdType has still been set to
        // result.
        if(cmdType.callback !=null){
            cmdType.callback.onResult(data);
        }
    }
}
