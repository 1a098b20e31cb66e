/*
 * Decodes one notification from the Ld device, which arrives as UTF-8 JSON text, into a flat map
 * that is handed to the callback. The JSON is read into a map, and its Type field picks the
 * command type: start, battery, error or message, test result, or history record. Every branch
 * fills the same map, which already holds the check entries, and the callback runs once per
 * non-empty packet. The cmdType field set here stays readable on this object after decode returns.
 */
package com.melnovel.melnovel.platforms.ld;

import android.annotation.SuppressLint;

import base.DecodeBase;

import com.google.gson.Gson;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.models.ErrorObj;
import com.melnovel.melnovel.core.models.KV;
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.platforms.ky.CheckMapHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class DecodeLd extends DecodeBase {
    public final Gson gson = new Gson();

    public final byte[] bytes;

    public DecodeLd(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public void decode(DecodeInterface callback) {
        ByteTool.bytesToHex(bytes);
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
        // An empty packet ends decoding without calling the callback, so nothing is reported for
        // it.
        if(bytes.length==0){
            return;
        }
        String string_data = ByteTool.bytesToUtf8(bytes);
        // Gson reads JSON numbers into an untyped map as Double, so the casts to String below need
        // the device to send Type, BATT, mode, Max, Date and Cur as JSON strings.
        HashMap<String, Object> origin = gson.fromJson(string_data,HashMap.class);
        HashMap<String, Object> map = new HashMap<>();
        // Runs before the switch so that every branch, and also an unmatched Type, sends back what
        // putCheck adds under check and checkCode.
        CheckMapHelper.fillMap(LocalCheckEnum.Ch,map,"check","checkCode");
        // Stays unknown for any Type other than 0, 3, 4 or 5, and for mode values outside the
        // ranges below, but the map is still sent.
        cmdType = CmdType.unknown;
        // Switching on a null String throws NullPointerException, so every message must carry
        // Type.
        switch ((String) origin.get("Type")){
            case "0":
                cmdType = CmdType.start;
                break;
            case "3":
                cmdType = CmdType.battery;
                // A missing BATT counts as "2".
                Integer value = Integer.valueOf((String) origin.getOrDefault("BATT","2"));
                String[] battArray = new String[]{"0","5","20","90","100",};
                // The index is capped at 4, so BATT "1" gives "5" and BATT "4" or more gives "100".
                // A negative BATT would throw an index error.
                map.put("battery", battArray[Math.min(value,4)]);
                break;
            case "4":
                String nowCode;
                value = Integer.valueOf((String) origin.getOrDefault("mode","0"));
                // Modes 1–4 are device errors and 100–104 are status messages. Both look up their
                // text in InfoLd.errors by the decimal code and fall back to ErrorObj.noFound.
                if(value==1||value==2||value==3||value==4){
                    cmdType = CmdType.error;
                    nowCode = value.toString();
                    map.putAll(InfoLd.errors.getOrDefault(nowCode, ErrorObj.noFound).toMap());
                }else if(value==100||value==101||value==102||value==103||value==104){
                    cmdType = CmdType.message;
                    nowCode = value.toString();
                    map.putAll(InfoLd.errors.getOrDefault(nowCode, ErrorObj.noFound).toMap());
                }else if(value==105){
                    cmdType = CmdType.result;
                    // Result and Item are copied through as sent, with "0" and "CRP" as defaults.
                    // The unit is always ng/ml.
                    map.put("value",origin.getOrDefault("Result","0"));
                    map.put("unit",new KV("0","ng/ml", ""));
                    map.put("strip",origin.getOrDefault("Item","CRP"));
                    map.put("stripName",origin.getOrDefault("Item","CRP"));
                }
                break;
            case "5":
                cmdType = CmdType.history;
                // Max "0" means the device holds no records, so check_data is an empty map rather
                // than a result.
                if(((String) origin.getOrDefault("Max","0")).equals("0")){
                    map.put("check_data",new HashMap<>());
                }else{
                    HashMap<String, Object> stripItem = new HashMap<>();
                    stripItem.put("value",origin.getOrDefault("Result","0"));
                    stripItem.put("unit",new KV("0","ng/ml",""));
                    stripItem.put("strip",origin.getOrDefault("Item","CRP"));
                    stripItem.put("stripName",origin.getOrDefault("Item","CRP"));
                    map.put("check_data",stripItem);
                }
                String Date = (String) origin.getOrDefault("Date","");
                @SuppressLint("SimpleDateFormat") DateFormat f= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                long time = 0;
                try {
                    // A missing or malformed Date makes parse throw, and the timestamp stays 0.
                    // Otherwise it is epoch seconds in the device's default time zone, for example
                    // "2024/01/01 00:00:00" parsed and divided by 1000.
                    time = f.parse(Date).getTime()/1000;
                } catch (Exception ignore) {}
                map.put("history_timestrmp",time);
                // Cur defaults to -1 when the record carries no index.
                map.put("history_index",Integer.valueOf((String) origin.getOrDefault("Cur","-1")));
                // Every history record is tagged with the same fixed user label.
                map.put("machine_user","用户1");
                break;
        }
        callback.onDecode(map);
    }
}
