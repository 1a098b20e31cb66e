/*
 * Turns dispatcher messages into a dynamic ECG session for a BleCommandHandler listener. Only
 * what-0 messages whose MessageBean has command 0x22 are handled: state-1 frames feed a
 * RecognitionManager created on the first such frame, and state-2 frames end the measurement. The
 * manager reports back through onEcgData and onNoEcgData, which are relayed unchanged, so listener
 * must be assigned before the first update.
 */
package ecg

import android.os.Message
import android.util.Log
import ble.BleCommandHandler
import measure.BleCommandListener
import app.device.DeviceState
import app.dispatch2.DispatchRunnable
import app.prefs.SP
import app.prefs.SPEditor
import app.protocol.MessageBean
import app.speech.RecognitionManager
import java.util.Observable
import java.util.Observer

class DynamicEcgObserver : Observer, BleCommandListener {
    var sampler: RecognitionManager? = null
    /**
     * Read only when the sampler is created, so later changes do not reach an existing
     * RecognitionManager.
     */
    @JvmField
    var mode: Int = 0
    @JvmField
    var lastState: Int = 0

    //定义监听器对象
    lateinit var listener: BleCommandHandler


    /**
     * 将动态心电数据转发给监听器
     */
    override fun onEcgData(seq: Int, ecg: FloatArray) {
        listener.onEcgData(seq, ecg)
    }

    override fun onNoEcgData(status: Int, move: Int, step: Int, heartRate: Int, temp: Int) {
        listener.onNoEcgData(status, move, step, heartRate, temp)
    }

    override fun update(o: Observable, arg: Any) {
        if (DeviceState.ignoreUpdates) return
        val message = arg as Message
        when (message.what) {
            0 -> {
                val msg = message.obj as MessageBean
                if (msg.cmd.toInt() != 0x22) return
                when (msg.state.toInt()) {
                    1 -> {
                        // When the creating frame has seq 0, its time is saved under STATIC_TKTM
                        // and announced; a session joined mid-stream never calls onStartMeasure.
                        if (sampler == null) {
                            // 初始化心电数据运算
                            sampler = RecognitionManager(mode, this)
                            // 缓存采集启动的时间戳
                            // 开始采集
                            if (msg.seq == 0) {
                                Log.i("tag_ble", "动态心电开始采集 >>")
                                val now = System.currentTimeMillis()
                                val editor = SPEditor(SP.instance)
                                editor.putLong("STATIC_TKTM", now)
                                editor.commit()
                                listener.onStartMeasure(now)
                            }
                        }
                        Log.i("tag_ble", "动态心电采集中 >> seq: ${msg.seq}")
                        sampler?.onEcgData(msg)
                    }

                    // Stop fires only after a state-1 or -1 frame, so a run of state-2 frames
                    // reports it once.
                    2 -> if (lastState == -1 || lastState == 1) {
                        // 停止采集
                        listener.onStopMeasure()
                    }
                }
                // Posted for every 0x22 frame whatever its state, before lastState is updated.
                listener.handler.post(DispatchRunnable(msg.state.toInt(), 2, listener))
                lastState = msg.state.toInt()
            }
        }
    }
}
