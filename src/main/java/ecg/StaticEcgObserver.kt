/*
 * Runs a single static ECG capture from dispatcher messages. What-0 frames with command 0x22 and
 * state 1 feed a RecognitionManager created on first use while seq stays in 0 to channelCount*2-1.
 * The first state-1 frame outside that range ends the capture: it reports onStopMeasure, creates
 * an EcgRecorder, starts a TaskRunner thread and removes this observer from the dispatcher's
 * notifier. channelCount must be set beforehand; a null listener only silences the callbacks.
 */
package ecg

import android.os.Message
import android.util.Log
import measure.BleCommandListener
import event.EventHub
import app.prefs.SP
import app.prefs.SPEditor
import app.protocol.MessageBean
import app.speech.RecognitionManager
import app.dispatch.TaskRunner
import java.util.Observable
import java.util.Observer

class StaticEcgObserver : Observer, BleCommandListener {
    var sampler: RecognitionManager? = null
    var recorder: EcgRecorder? = null
    /**
     * With 0 the accepted range 0..-1 is empty, so the first state-1 frame both creates the
     * sampler and ends the capture.
     */
    @JvmField
    var channelCount = 0

    //定义监听器对象
    @JvmField
    var listener: BleCommandListener? = null

    // Told the saved recording once TaskRunner task 11 has written it
    var callback: bean.EcgResultCallback? = null

    /**
     * 将静态心电数据转发给监听器
     */
    override fun onEcgData(seq: Int, ecg: FloatArray) {
        listener?.onEcgData(seq, ecg)
    }

    override fun onNoEcgData(status: Int, move: Int, step: Int, heartRate: Int, temp: Int) {
        listener?.onNoEcgData(status, move, step, heartRate, temp)
    }

    override fun update(o: Observable, arg: Any) {
        val message = arg as Message
        when (message.what) {
            0 -> {
                val msg = message.obj as MessageBean
                if (msg.cmd.toInt() != 0x22) return
                if (msg.state.toInt() == 1) {
                    if (sampler == null) {
                        // 初始化心电数据运算
                        sampler = RecognitionManager(0, this)
                        // 缓存采集启动的时间戳
                        // 开始采集
                        if (msg.seq == 0) {
                            Log.i("tag_ble", "静态心电开始采集 >>")
                            val now = System.currentTimeMillis()
                            val editor = SPEditor(SP.instance)
                            editor.putLong("STATIC_TKTM", now)
                            editor.commit()

                            listener?.onStartMeasure(now)
                        }
                    }
                    Log.i("tag_ble", "静态心电采集中 >> seq: ${msg.seq}")
                    // Example: channelCount 4 accepts seq 0 to 7 and seq 8 stops. The sampler is
                    // non-null here because it was created above, and once recorder is set, later
                    // out-of-range frames no longer repeat the stop.
                    if (msg.seq in 0..(channelCount * 2 - 1)) {
                        // 心电数据，开始采样计算
                        sampler!!.onEcgData(msg)
                    } else if (recorder == null) {
                        // 序号超出范围且尚未创建记录器时停止采集
                        Log.i("tag_ble", "静态心电停止采集 >>")
                        listener?.onStopMeasure()
                        // 开启测量记录仪
                        recorder = EcgRecorder(channelCount)
                        recorder!!.mode = channelCount
                        Thread(TaskRunner(this, 11)).start()
                        // 移除当前状态数据处理监听
                        EventHub.getDispatcher()!!
                            .notifier.deleteObserver(this)
                    }
                }
            }
        }
    }
}
