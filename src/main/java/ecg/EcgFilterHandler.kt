/*
 * Filters each batch of float ECG samples in place on a Handler. Every value is scaled by
 * 100/gain, has a baseline from two stacked sorted windows removed, and is split into a 25-point
 * mean and a residual. It then gets a residual estimate chosen by spike detection over 128-slot
 * rings and is pushed into a 2500-point analysis window. The batch goes to target.lock's onEcgData
 * with msg.arg1 as sequence unless warmingUp is set. All state sits in the lateinit buffers, which
 * must be assigned first and fed in order.
 */
package ecg

import android.os.Handler
import android.os.Message
import androidx.emoji2.text.SampleWindow
import app.buffer.IndexBuffer
import app.config.WordProgress
import app.dispatch2.MultiCallback
import app.speech.RecognitionManager
import app.signal.SampleBuffers
import app.signal.SignalFilter
import app.signal.SignalWindow
import java.util.Arrays
import measure.BleCommandListener
import kotlin.math.abs

class EcgFilterHandler : Handler.Callback {
    // 为 true 时不回调数据
    @JvmField
    var warmingUp = false
    var warmupCount = 0
    lateinit var scale: WordProgress

    lateinit var bandState: SampleBuffers
    lateinit var filterChain: MultiCallback

    lateinit var windowBuffer: SampleWindow

    @JvmField
    var target: RecognitionManager? = null
    @JvmField
    var handler: Handler? = null
    override fun handleMessage(msg: Message): Boolean {
        val data = msg.obj as FloatArray
        for (k in data.indices) {
            val v = data[k] * 100.0f / scale.gain

            // 两级排序窗口取值，与延迟样本相减
            val bands = bandState
            val primary = bands.primaryQueue
            primary.push(v)
            // Index 50 is the 51st smallest value in primary's window, and secondary's middle
            // element becomes the baseline; both are read after the push.
            val primaryValue = (primary.sorted as FloatArray)[50]
            val secondary = bands.secondaryQueue
            secondary.push(primaryValue)
            val mid = bands.capacity shr 1
            val baseline = (secondary.sorted as FloatArray)[mid]
            val delayLine = bands.samples
            // The first sample fills the whole delay line, so the first delayLength outputs start
            // from it rather than from the array's prior contents.
            if (bands.active) {
                bands.active = false
                Arrays.fill(delayLine, v)
            }
            val delayPos = bands.index
            // The value stored delayLength samples earlier is read before v replaces it, so this
            // stage lags its input by delayLength samples.
            val x = delayLine[delayPos] - baseline
            delayLine[delayPos] = v
            bands.index = delayPos + 1
            if (bands.index >= bands.sampleCount) {
                bands.index = 0
            }

            // 25 点滑动平均，未填满前输出 0
            val window = filterChain.primary as SignalWindow
            val samples = window.values
            val slot = window.size
            window.average = window.average - samples[slot]
            samples[slot] = x
            window.average = window.average + x
            val sum = window.average
            val next = slot + 1
            window.size = next
            val mean: Float
            // Until 25 samples have been stored the mean is 0; from then on it is sum/25, and
            // index wraps at 25.
            if (window.filled && next != 25) {
                mean = 0.0f
            } else {
                window.filled = false
                if (next == 25) {
                    window.size = 0
                }
                mean = sum / 25
            }
            // index now points at the oldest slot, so index+12 is the window's middle. For
            // example, after writing slot 5, index 6 reads slot 18, which was written 12 samples
            // earlier, in step with mean.
            val centered = samples[(window.size + 12) % 25]

            // 128 点环形缓冲上的平滑处理
            val tracker = filterChain.secondary as SignalFilter
            val averages = tracker.averages
            val delayed = averages[tracker.outputIndex]
            val inPos = tracker.inputIndex
            averages[inPos] = mean
            val residual = centered - mean
            val residuals = tracker.residuals
            residuals[inPos] = residual
            tracker.amplitudes.push(abs(residual))
            if (++tracker.inputIndex == 128) {
                tracker.inputIndex = 0
            }
            val p = tracker.processIndex
            // runningSum drops slot p-8 and adds p+7, so smoothedValue averages residuals p-7 to
            // p+7; weightedValue weights p by 8 and p±1 and p±2 by 1 each, over 12.
            tracker.runningSum -= residuals[(p + 120) and 0x7f]
            tracker.runningSum += residuals[(p + 135) and 0x7f]
            val smoothedValue = tracker.runningSum / 15
            val smoothed = tracker.smoothed
            smoothed[p] = smoothedValue
            val prev = p + 127
            val prevPos = prev and 0x7f
            val weightedValue = (residuals[(p + 128) and 0x7f] * 8 + residuals[prevPos] +
                    residuals[(p + 129) and 0x7f] + residuals[(p + 126) and 0x7f] +
                    residuals[(p + 130) and 0x7f]) / 12
            val weighted = tracker.weighted
            weighted[p] = weightedValue
            var threshold = (tracker.amplitudes.sorted as FloatArray)[240]
            if (threshold < 2.0f) {
                threshold = 2.0f
            }
            // The threshold is rank 240 of the recent absolute residuals, floored at 2.0. On a
            // rising crossing at p, slots p-20 to p-12 become the mean of smoothed and weighted,
            // and slots p-11 to p-1 take weighted.
            if (abs(residuals[p]) > threshold && abs(residuals[prevPos]) <= threshold) {
                var n = 20
                while (--n >= 0) {
                    val pos = (prev - n) and 0x7f
                    if (n > 10) {
                        smoothed[pos] = (smoothed[pos] + weighted[pos]) / 2
                        continue
                    }
                    smoothed[pos] = weighted[pos]
                }
            }
            if (++tracker.processIndex == 128) {
                tracker.processIndex = 0
            }
            val amplitude = abs(residuals[tracker.outputIndex])
            val limit = (tracker.amplitudes.sorted as FloatArray)[240]
            val output: Float
            // A loud sample sets holdCount to 20 and uses weighted. The next ten quiet samples
            // (hold 19 to 10) also use weighted, the following ten (9 to 0) use the mean of both,
            // and after that smoothed is used alone.
            if (amplitude > (if (limit < 2.0f) 2.0f else limit)) {
                tracker.holdCount = 20
                output = weighted[tracker.outputIndex]
            } else {
                var hold = tracker.holdCount
                if (hold == 0) {
                    output = smoothed[tracker.outputIndex]
                } else {
                    hold--
                    tracker.holdCount = hold
                    if (hold >= 10) {
                        output = weighted[tracker.outputIndex]
                    } else {
                        val o = tracker.outputIndex
                        output = (weighted[o] + smoothed[o]) / 2
                    }
                }
            }
            val filtered = delayed + output
            if (++tracker.outputIndex == 128) {
                tracker.outputIndex = 0
            }

            // 先累积 2500 点，之后每满 250 点滑动窗口并分析一次
            val wb = windowBuffer
            val filled = wb.filledCount
            val analyzer = wb.analyzer as IndexBuffer
            val history = wb.history as FloatArray
            // The first 2500 filtered values fill history, and the call that finds filled at 2500
            // analyses it instead of storing a value. After that, each 250 values gathered in
            // pending shift history left by 250 and are appended, and the 2500-point window is
            // analysed again.
            if (filled <= 2500) {
                if (filled == 2500) {
                    wb.lastResult = analyzer.analyze(history)
                    wb.pendingCount = 0
                } else {
                    history[filled] = filtered
                }
                wb.filledCount++
            } else {
                val pos = wb.pendingCount
                val count = pos + 1
                wb.pendingCount = count
                val pending = wb.pending as FloatArray
                pending[pos] = filtered
                if (count == 250) {
                    var i = 0
                    while (i < 2250) {
                        history[i] = history[i + 250]
                        i++
                    }
                    var j = 0
                    while (j < 250 && i < 2500) {
                        history[i] = pending[j]
                        i++
                        j++
                    }
                    wb.lastResult = analyzer.analyze(history)
                    wb.pendingCount = 0
                }
            }
            // data is msg.obj's own array, so the filtered values replace the input in place.
            data[k] = filtered
        }

        // With warmingUp set and warmupCount 0, the first three batches are filtered but not
        // delivered; the third raises warmupCount to 3 and clears the flag. A null target also
        // falls through and counts.
        if (!warmingUp) {
            target?.let {
                (it.lock as BleCommandListener).onEcgData(msg.arg1, data)
                return true
            }
        }
        if (++warmupCount > 2) warmingUp = false
        return true
    }

}
