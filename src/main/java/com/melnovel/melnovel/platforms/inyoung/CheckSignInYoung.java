/*
 * Wraps an outgoing command in the device frame: a fixed five-byte prefix, a type byte chosen from
 * the command length, the encoded length, the command itself, and a CRC16 over all of these,
 * appended last.
 */
package com.melnovel.melnovel.platforms.inyoung;

import base.CheckSign;

import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.core.tools.CrcModel;
import com.melnovel.melnovel.core.tools.Crc16Calculator;

/**
 * inyoung 检查签名, 封装数据到其格式中
 */
public class CheckSignInYoung extends CheckSign {

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public byte[] sign(byte[]  cmd) {
    // An empty command gets 0x10, one longer than four bytes gets 0x01, and one of one to four
    // bytes gets 0x03; e.g. a 12-byte body gets 0x01 and a 4-byte body gets 0x03.
    byte dataType = (byte) (cmd.length == 0 ? 0x10 : (cmd.length > 4 ? 0x01 : 0x03));

    // 待计算的部分
    byte[] needCrcParts = ByteTool.zipBytes(
      new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x00},
      new byte[]{dataType},
      ByteTool.int2Bytes(cmd.length,false),
      cmd
    );
    // 计算CRC16
    int crc16 = Crc16Calculator.calculate(needCrcParts, CrcModel.CUSTOM);
    // 追加CRC到最后
    return ByteTool.zipBytes(needCrcParts, ByteTool.int2Bytes(crc16,true));
  }
}
