/*
 * Cmd is an immutable command step holding an id, a CmdType step, a description and either fixed
 * bytes in unsign or a customAction sender.
 */
package com.melnovel.melnovel.core.models;

import com.melnovel.melnovel.core.enums.CmdType;

import java.util.UUID;

import actions.CmdSender;

public final class Cmd {

    public final String desc;
    public final UUID id;
    public final CmdType step;
    public final CmdSender customAction;
    public final byte[] unsign;

    public Cmd(java.util.UUID id, String desc, CmdType step, byte[] unsign, boolean write) {
        this.id = id;
        this.desc = desc;
        this.step = step;
        this.unsign = unsign;
        customAction = null;
    }

    public Cmd(UUID id,byte[] unsign, CmdType step,String desc) {

        this.id = id;
        this.desc = desc;
        this.step = step;
        this.unsign = unsign;
        customAction = null;
    }


    /**
     * Action steps get an empty unsign array, so customAction being non-null is what marks them.
     */
    public Cmd(java.util.UUID id, CmdType step, String desc, CmdSender customAction) {
        this.id = id;
        this.desc = desc;
        this.step = step;
        this.unsign = new byte[0];
        this.customAction = customAction;
    }

}
