/*
 * Builds, once at class load, a fixed-size list of device commands. Each command pairs a UUID, a
 * CmdType, a label and a CmdSender that writes byte frames to the Device it is given.
 * PlatformXm.commands holds the same list by reference, so this list is the platform's command
 * table.
 */
package com.melnovel.melnovel.platforms.xm;

import actions.CmdSender;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.core.tools.ByteTool;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class CmdsXm {
    /**
     * Backed by Arrays.asList, so elements can be replaced, but adding or removing one throws
     * UnsupportedOperationException.
     */
    public static final List commands;

    static {
        // The UUID is what identifies each command, since several entries share CmdType.end and
        // the type alone does not tell them apart.
        commands = Arrays.asList(new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "登陆设备(握手)", new CmdSender() {
            @Override
            public final void send(Device device, ParmsModel parmsModel) {
                device.send(new byte[]{}, false);
                device.send(new byte[]{}, false);
            }
        }), new Cmd(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"), CmdType.countDown, "同步时间(未实现)", new CmdSender() {
            @Override
            public final void send(Device device, ParmsModel parmsModel) {
                // Read once, so all five copied bytes come from the same call.
                byte[] now = ByteTool.now2Bytes();
                // A fixed three-byte header is followed by the first five bytes of now2Bytes,
                // which must return at least five bytes or this line throws
                // ArrayIndexOutOfBoundsException.
                device.send(new byte[]{90, 10, 18, now[0], now[1], now[2], now[3], now[4]}, true);
            }
        }), new Cmd(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"), CmdType.end, "设置 - 启用白天测量", new CmdSender() {
            @Override
            public final void send(Device device, ParmsModel parmsModel) {
                device.send(new byte[]{}, true);
                device.send(new byte[]{}, true);
                device.send(new byte[]{}, false);
            }
        }), new Cmd(UUID.fromString("550e8403-e29b-41d4-a716-446655440000"), CmdType.end, "设置 - 启用晚间测量", new CmdSender() {
            @Override
            public final void send(Device device, ParmsModel parmsModel) {
                device.send(new byte[]{}, false);
                device.send(new byte[]{}, false);
                device.send(new byte[]{}, false);
            }
        }), new Cmd(UUID.fromString("550e8404-e29b-41d4-a716-446655440000"), CmdType.end, "实时 - 启动测量", new CmdSender() {
            @Override
            public final void send(Device device, ParmsModel parmsModel) {
                device.send(new byte[]{}, false);
            }
        }), new Cmd(UUID.fromString("550e8405-e29b-41d4-a716-446655440000"), CmdType.end, "实时 - 停止测量", new CmdSender() {
            @Override
            public final void send(Device device, ParmsModel parmsModel) {
                device.send(new byte[]{}, false);
            }
        }), new Cmd(UUID.fromString("550e8406-e29b-41d4-a716-446655440000"), CmdType.end, "获取某段时间以后血压记录", new CmdSender() {
            @Override
            public final void send(Device device, ParmsModel parmsModel) {
                device.send(new byte[]{}, false);
            }
        }));
    }

    public CmdsXm() {}
}
