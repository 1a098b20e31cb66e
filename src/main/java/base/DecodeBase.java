/*
 * Base of the per-packet decoders a platform hands out from getDecodeCmd: holds the frame bytes,
 * the device they came from and the command type the decoder found in them.
 */
package base;

import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.function.Consumer;

public class DecodeBase implements Consumer<DecodeInterface> {
    /** 收到的原始数据 */
    public byte[] cache = new byte[0];
    public BleDevice device;
    public CmdType cmdType;
    /** 进入当前状态的时间 */
    public long enterTime;
    /** 有新数据待处理 */
    public boolean ready;

    /** 解析 cache, 结果交给回调; 默认交给 accept */
    public void decode(DecodeInterface callback) {
        accept(callback);
    }

    /** 默认只把回调交给 setLimit */
    @Override
    public void accept(DecodeInterface callback) {
        setLimit(callback);
    }

    public void setLimit(DecodeInterface decodeInterface) {
    }
}
