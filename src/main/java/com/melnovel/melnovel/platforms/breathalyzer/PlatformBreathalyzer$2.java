/*
 * Sends the breathalyzer's second command: it sets a response listener on the platform's shared
 * session, then writes command byte 0x08 through that session.
 */
package com.melnovel.melnovel.platforms.breathalyzer;

import device.breathalyzer.BreathalyzerSession;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.models.ParmsModel;

import actions.CmdSender;

class PlatformBreathalyzer$2 implements CmdSender {
    public final PlatformBreathalyzer breathalyzer;

    public PlatformBreathalyzer$2(PlatformBreathalyzer breathalyzer) {
        this.breathalyzer = breathalyzer;
    }

    @Override
    public void send(Device device, ParmsModel parms) {
        BreathalyzerSession session = breathalyzer.session;
        // A non-null listener is what lets the decoder's branch for reply codes 8, 11 and 12 reach
        // onResponse, which the decoder calls directly.
        session.listener = PlatformBreathalyzer$2::onResponse;
        session.sendCommand((byte) 0x08);
    }

    // nothing is done with the response
    public static void onResponse(int code) {}
}
