/*
 * Models a device reached over Wi-Fi and identified by the SSID given at construction. A command
 * UUID is matched against a Check's commands by string form. Only a command that carries a custom
 * action leads to any work, and that action receives this device and the params.
 */
package com.melnovel.melnovel.protocols.wifi;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.ProtocolType;
import com.melnovel.melnovel.core.models.Check;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.core.tools.CoreConfig;

import java.util.Optional;
import java.util.UUID;

public class WifiDevice extends Device {
    public String SSID = "";
    public WifiDevice(String SSID){
        this.protocolType = ProtocolType.wifi;
        this.SSID = SSID;
    }

    /**
     * Compares ids by their string form; a null UUID or a null command id throws
     * NullPointerException.
     */
    public static boolean alpha(UUID uuid, Cmd t){
        return  t.id.toString().equals(uuid.toString());
    }
    @Override
    public  void send(Check check, UUID cmd,  ParmsModel model) {
        // The first command with a matching id wins if several share an id.
        Optional<Cmd> cmdT = check.getCmds().stream().filter(x -> alpha(cmd, x)).findFirst();
        Cmd t = cmdT.orElse(null);
        // An unknown command id returns without sending or throwing.
        if (t == null) {
            int logLevel = CoreConfig.alpha;
            boolean logOpen = Melnovel.getSingle().logConfig.open;
            return;
        }
        // 开始发送数据
        if (t.customAction != null) {
            // Only the custom action sends anything on this path; a command without one leaves the
            // method with no effect.
            t.customAction.send(this, model);
            return;
        }
    }

    @Override
    public void  send(byte[] buffer, boolean checkSign) {
    }


    /**
     * Always reports "pelmetix" as the model, independent of the SSID.
     */
    @Override
    public String getModel(){
        return "pelmetix";
    }
}
