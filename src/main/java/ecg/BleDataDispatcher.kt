/*
 * Reassembles raw BLE chunks into MessageBean frames on its own HandlerThread and publishes them
 * through notifier. Byte arrays posted to handler with what 0 are fed byte by byte to an
 * EcgPacketParser. A finished bean goes to dispatch, which turns command 0x23 into progress (what
 * 3) and version (what 4) messages and forwards every other bean as a what-0 message. A second
 * parser, pendingDecoder, is tried when a chunk starting with 0x5b arrives while the current
 * parser is mid-frame.
 */
package ecg

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import app.config.WordProgress
import app.protocol.MessageBean
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BleDataDispatcher : Handler.Callback {
    @JvmField
    val handler: Handler
    var currentDecoder: EcgPacketParser?
    var pendingDecoder: EcgPacketParser? = null
    @JvmField
    val notifier: ChangeNotifier = ChangeNotifier()

    init {
        val thread = HandlerThread("TAG")
        thread.start()
        handler = Handler(thread.looper, this)
        currentDecoder = EcgPacketParser()
    }

    fun dispatch(msg: MessageBean) {
        val t: Byte = msg.cmd
        if (t.toInt() == 0x23) {
            val bb = ByteBuffer.wrap(msg.payload).order(ByteOrder.LITTLE_ENDIAN)
            bb.short
            val progress = bb.short
            // The first short is skipped; only a positive second short updates
            // WordProgress.progress and notifies.
            if (progress > 0) {
                WordProgress.progress = progress
                notifier.notifyObservers(Message.obtain(null, 3))
            }
            // Four further bytes become a dotted version; a payload too short for them throws,
            // which is caught, and the progress update stays in place.
            try {
                val version = "${bb.get().toInt()}.${bb.get().toInt()}.${bb.get().toInt()}.${bb.get().toInt()}"
                notifier.notifyObservers(Message.obtain(null, 4, version))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else {
            notifier.notifyObservers(Message.obtain(null, 0, msg))
        }
    }

    override fun handleMessage(message: Message): Boolean {
        when (message.what) {
            0 -> {
                val data = message.obj as ByteArray
                if (data.isEmpty()) {
                    return true
                }
                // Only the result for the last byte is checked, so a bean is produced only when a
                // frame ends exactly on a chunk's final byte.
                val length = data.size - 1
                if (length < 0) {
                    return true
                }

                // If the fresh parser does not complete, the same chunk still falls through to
                // currentDecoder below, so both parsers see it.
                if (currentDecoder!!.step != 0 && data[0] == 0x5b.toByte()) {
                    // 正在某一数据包尚未完整接收，又接收到了下一帧数据包头 [5B， 交换解析
                    pendingDecoder = EcgPacketParser()
                    for (i in 0..<length) {
                        pendingDecoder!!.parseByte(data[i], i)
                    }
                    val messageBean = pendingDecoder!!.parseByte(data[length], length)
                    if (messageBean != null) {
                        currentDecoder = pendingDecoder!!
                        pendingDecoder = null
                        dispatch(messageBean)
                        return true
                    }
                }

                // Later non-0x5b chunks go to the pending parser first and then, unless it
                // completed, to the current one; if the current one completes instead, the pending
                // parser is dropped.
                if (pendingDecoder != null && data[0] != 0x5b.toByte()) {
                    // 后续分片继续交给新的解析器
                    for (i in 0..<length) {
                        pendingDecoder!!.parseByte(data[i], i)
                    }

                    val messageBean = pendingDecoder!!.parseByte(data[length], length)

                    if (messageBean != null) {
                        currentDecoder = pendingDecoder!!
                        pendingDecoder = null
                        dispatch(messageBean)
                        return true
                    }
                }

                for (i in 0..<length) {
                    currentDecoder!!.parseByte(data[i], i)
                }
                val messageBean = currentDecoder!!.parseByte(data[length], length)
                if (messageBean != null) {
                    pendingDecoder = null
                    dispatch(messageBean)
                }
                return true
            }
        }
        return true
    }

    companion object {
        @JvmField
        var instance: BleDataDispatcher? = null

        init {
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
            UUID.fromString("01ff0100-ba5e-f4ee-5ca1-eb1e5e4b1ce1")
            UUID.fromString("01ff0101-ba5e-f4ee-5ca1-eb1e5e4b1ce1")
        }
    }
}
