/*
 * Reads back stored measurement frames and decodes them for replay. obtainMessageBean yields the
 * next MessageBean from mIterator when one is set, otherwise from the object stream. decode turns
 * one frame into an EcgMessageBean holding 125 gain-scaled, filtered samples, and appendBytes
 * gathers the first 1500 raw bytes into a hex string. The filter keeps state between decode calls,
 * so frames are to be decoded in order.
 */
package ecg

import app.config.WordProgress
import app.protocol.EcgMessageBean
import app.protocol.MessageBean
import com.pelverex.ai.service.CheckoutQueueManager
import java.io.ObjectInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 心电数据播放器，用于读取测量记录
 */
class EcgRecorder(var mode: Int) {
    /**
     * 读取的 [MessageBean] 迭代器
     */
    var mIterator: Iterator<*>? = null
    /**
     * 缓存字节转成的 16 进制字符串
     */
    var hexStr: String? = null
    /**
     * 读取 [MessageBean] 对象的输入流
     */
    var `in`: ObjectInputStream? = null

    /**
     * 已缓存的字节数，达到 1500 后将缓存转成 16 进制字符串放在 [hexStr] 中
     */
    var bufferLength = 0

    /**
     * 字节缓存，最多 1500 字节
     */
    val buffer = ByteArray(1500)

    /**
     * 逐点滤波心电采样
     */
    val filter = CheckoutQueueManager(1)

    /**
     * 增益
     */
    val gain = WordProgress()


    /**
     * 从迭代器或输入流里读取对象
     * @return [MessageBean] 数据实例，读取失败时为 null
     * @see MessageBean
     */
    fun obtainMessageBean(): MessageBean? {
        // With an iterator set, the stream is never read and an exhausted iterator gives null;
        // without one, end of stream, an unset stream or a non-MessageBean object also give null.
        if (mIterator != null) {
            if (mIterator!!.hasNext()) {
                return mIterator!!.next() as MessageBean?
            }
        } else {
            try {
                return `in`!!.readObject() as MessageBean
            } catch (e: Throwable) {
            }
        }
        return null
    }

    /**
     * 解析心电数据载荷
     */
    fun decode(obj: MessageBean): EcgMessageBean? {
        //设置小于端序
        val bb = ByteBuffer.wrap(obj.payload).order(ByteOrder.LITTLE_ENDIAN)
        val seq = obj.seq
        val inst: EcgMessageBean = EcgMessageBean()
        inst.seq = seq
        try {
            inst.battery = bb.get()
            inst.leadoff = bb.get()
            inst.rr = bb.get()
            inst.moving = bb.getShort()
            inst.temp = bb.getShort()
            inst.step = bb.getInt()
            inst.status = obj.state
            // The header reads consume 11 bytes; the ECG block is msgLength - 23 bytes. Only a
            // 250-byte block is decoded, and any other size, a negative size or an underflow
            // yields null.
            val ecgBytes = ByteArray(obj.msgLength - 23)
            bb[ecgBytes]
            // 原始数据
            val samp = IntArray(125)
            if (ecgBytes.size == 250) {
                val ecgBb = ByteBuffer.wrap(ecgBytes).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0..124) {
                    // Example: a raw short of 500 with gain 200 becomes 250 before filtering; the
                    // filter sees every sample even when the leads are off.
                    samp[i] = (ecgBb.getShort() * 100.0f / gain.gain).toInt()
                    // 心电图数据码片滤波
                    samp[i] = filter.pushSample(samp[i])
                }
                // 重新写入
                ecgBb.rewind()
                if (inst.leadoff.toInt() == 1) {
                    for (i in 0..124) {
                        // 导联脱落时写入 125 个 Short.MAX_VALUE
                        ecgBb.putShort(Short.Companion.MAX_VALUE)
                    }
                } else {
                    for (i in 0..124) {
                        // 写入滤波后的数据
                        ecgBb.putShort(samp[i].toShort())
                    }
                }

                inst.ecgData = ecgBb.array()
                return inst
            }
        } catch (e: Throwable) {
        }
        return null
    }

    /**
     * 缓存字节，满 1500 字节后转成 16 进制字符串
     *
     * @param bytes 要缓存的字节
     */
    fun appendBytes(bytes: ByteArray) {
        // Conversion runs on the first call after the buffer is full, and that call's bytes are
        // dropped; later calls change nothing.
        if (bufferLength >= 1500 && hexStr == null) {
            val sb = StringBuffer(3000)
            var i = 0
            while (i < 1500) {
                // A negative byte yields eight hex digits (-1 gives ffffffff), so the last two are
                // kept; a single digit gets a leading 0, so 10 becomes 0a.
                var s = Integer.toHexString(buffer[i++].toInt())
                // 补0
                if (s.length < 2) {
                    sb.append(0)
                } else {
                    s = s.substring(s.length - 2)
                }
                sb.append(s)
            }
            hexStr = sb.toString()
            return
        }
        var i = 0
        while (i < bytes.size && bufferLength < 1500) {
            buffer[bufferLength++] = bytes[i++]
        }
    }
}
