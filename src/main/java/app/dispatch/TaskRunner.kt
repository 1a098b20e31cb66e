/*
 * Runs one of many unrelated deferred jobs through a single Runnable: the constructor pairs an
 * untyped target with an integer task type, and run() casts the target to the class that branch
 * expects and does the matching work. Most branches forward to one method of the target. A few
 * hold their own logic: an emoji font load, an idle-connection cleanup loop, an ECG recording
 * export and lifecycle pause/stop dispatch. Nothing checks the target's type before the cast, so a
 * mismatched pair fails with ClassCastException when run.
 */
package app.dispatch

import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.DeferredAction
import androidx.core.content.ContextCompat
import androidx.core.graphics.TypefaceCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.os.TraceCompat
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.FontRequestLoader
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.protocol.EcgMessageBean
import app.protocol.MessageBean
import app.receiver.HandlerOwner
import app.receiver.ListenerHolder
import app.video.SurfaceHolder
import bean.EcgResultBean
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.textfield.TextInputLayout
import com.melnovel.melnovel.Notify
import com.melnovel.melnovel.core.tools.PendingTask
import com.melnovel.melnovel.core.tools.ToolRunner
import com.melnovel.melnovel.platforms.pelmetix.PlatformPelmetix
import com.melnovel.melnovel.platforms.mz.states.StateMzData
import com.melnovel.melnovel.protocols.ble.BleDevice
import com.pelverex.ai.service.AiAdviceSpeechHelper
import com.pelverex.ai.service.BleConnectionManager
import app.ble.BleGattCallback
import control.StateSwitch
import ecg.EcgSyncHandler
import ecg.StaticEcgObserver
import measure.MeasureSession
import pool.ConnectionRegistry
import pool.PooledConnection
import storage.EcgFiles
import app.prefs.SP
import ui.PanelController
import util.Closeables
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.nio.MappedByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * taskType picks the branch in run(); any value outside 0–28, including negatives, falls to the
 * last branch, which expects a BleGattCallback.
 */
class TaskRunner(val target: Any, val taskType: Int) : Runnable {

    /**
     * Used only by task 16. It fetches fonts through loader.retrieveFontInfo(), builds a typeface
     * and metadata from the mapped font file, and hands the repository to loader.callback.onLoaded
     * or any failure to loader.callback.onFailed, calling loader.cleanUp() afterwards on both
     * paths.
     */
    private fun loadEmojiFonts() {
        val loader = target as FontRequestLoader
        val lock = loader.lock

        // If loader.callback is already null, checked while holding loader.lock, nothing is
        // fetched at all.
        synchronized(lock) {
            if (loader.callback == null) return
        }

        try {
            val result = loader.retrieveFontInfo()

            // A result code of 2 only enters and leaves an empty synchronized block on
            // loader.lock; the method goes on, and because 2 is nonzero the next check still
            // throws.
            if (result.resultCode == 2) {
                val waitLock = loader.lock
                synchronized(waitLock) {}
            }

            // Every nonzero code becomes an exception that the outer catch reports through
            // callback.onFailed, like any other failure.
            if (result.resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. (${result.resultCode})")
            }

            // The two trace sections nest: the outer one spans typeface and buffer creation, the
            // inner one spans metadata parsing, and each finally ends exactly one section, so they
            // stay balanced when parsing throws.
            TraceCompat.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
            val repository = try {
                val typeface = TypefaceCompat.createFromFontInfo(loader.context, null, arrayOf(result), 0)

                val buffer = TypefaceCompatUtil.mmap(loader.context, null, result.uri)
                // Either a missing buffer or a missing typeface ends loading before any parsing.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }

                TraceCompat.beginSection("EmojiCompat.MetadataRepo.create")
                try {
                    MetadataRepo.create(typeface, buffer)
                } finally {
                    TraceCompat.endSection()
                }
            } finally {
                TraceCompat.endSection()
            }

            // Delivery holds loader.lock and happens only if callback is still non-null at that
            // moment; loader.cleanUp() runs after the lock is released.
            synchronized(loader.lock) {
                loader.callback?.onLoaded(repository)
            }
            loader.cleanUp()

        } catch (throwable: Throwable) {
            // Any Throwable from loading, including the RuntimeExceptions thrown above, reaches
            // callback.onFailed under the same lock, then loader.cleanUp() runs as on success.
            synchronized(loader.lock) {
                loader.callback?.onFailed(throwable)
            }
            loader.cleanUp()
        }
    }

    override fun run() {
        when (taskType) {
            0 -> (target as ResultUpdateTask).perform()
            1 -> (target as Notify).drainQueue()
            2 -> (target as StateMzData).sendCommand()
            3 -> (target as BleDevice).notifyNoResponse()
            4 -> (target as StateSwitch).update(false)
            5 -> (target as HandlerOwner).process()

            6 -> {
                val analytics = target as AnalyticsCollector
                // Sends one event stamped with the current event time, with code 1028 (player
                // released), before the listeners are released.
                analytics.release()
            }
            7 -> {
                val holder = target as SurfaceHolder
                val surface = holder.surface
                // Players get a null output only when a surface exists. The texture and surface
                // are then released and both fields cleared, so a repeated run finds nulls and
                // releases nothing.
                if (surface != null) {
                    for (consumer in holder.listeners as CopyOnWriteArrayList<ListenerHolder>) {
                        consumer.controller.setVideoSurface(null)
                    }
                }
                holder.surfaceTexture?.release()
                surface?.release()
                holder.surfaceTexture = null
                holder.surface = null
            }

            8 -> {
                val scheduler = target as ConnectionRegistry
                // Each pass scans the pool under the registry lock. It counts connections that
                // still have allocations as in use and picks the idle one that has been idle
                // longest. It evicts that one if it has been idle at least keepAliveNanos or if
                // there are more idle connections than maxIdleConnections; otherwise it sleeps
                // until the oldest idle connection would expire.
                while (true) {
                    val now = System.nanoTime()
                    var waitTimeNanos: Long
                    var selectedTask: PooledConnection? = null

                    synchronized(scheduler) {
                        var timeoutTask: PooledConnection? = null
                        // Starting at Long.MIN_VALUE lets the first idle connection always win the
                        // comparison; with none idle it stays below any keep-alive, so no eviction
                        // is chosen on duration.
                        var timeoutDuration = Long.MIN_VALUE
                        var idleCount = 0
                        var inUseCount = 0

                        for (task in scheduler.connections) {
                            if (scheduler.pruneAndCountAllocations(task, now) > 0) {
                                inUseCount++
                                continue
                            }
                            idleCount++

                            // The connection idle for the longest time is the eviction candidate
                            val duration = now - task.idleAtNanos
                            if (duration > timeoutDuration) {
                                timeoutTask = task
                                timeoutDuration = duration
                            }
                        }

                        waitTimeNanos = scheduler.keepAliveNanos
                        // Example: keep-alive 300 s, oldest idle 120 s, idle count within limit
                        // gives a 180 s wait. No idle but some in use gives the full 300 s. An
                        // empty pool clears cleanupRunning and returns -1, which ends the loop.
                        if (timeoutDuration < waitTimeNanos && idleCount <= scheduler.maxIdleConnections) {
                            if (idleCount > 0) {
                                waitTimeNanos -= timeoutDuration
                            } else if (inUseCount <= 0) {
                                scheduler.cleanupRunning = false
                                waitTimeNanos = -1L
                            }
                        } else {
                            // Removal happens inside the lock; the socket is closed only after the
                            // lock is released.
                            scheduler.connections.remove(timeoutTask)
                            selectedTask = timeoutTask
                        }
                    }

                    val evicted = selectedTask
                    if (evicted != null) {
                        Closeables.closeQuietly(evicted.socket)
                        // Rescans at once after an eviction, so several expired connections are
                        // closed in successive passes without sleeping.
                        continue
                    }

                    if (waitTimeNanos == -1L) return
                    if (waitTimeNanos > 0L) {
                        // Splits the wait for Object.wait(millis, nanos); for example, 3500000123
                        // ns becomes 3500 ms and 123 ns.
                        val millis = (waitTimeNanos / 1000000L)
                        val nanos = waitTimeNanos - (millis * 1000000L)
                        // Waiting must hold the registry monitor. A notify on the registry or the
                        // timeout wakes the loop; an interrupt is swallowed and simply starts the
                        // next pass.
                        synchronized(scheduler) {
                            try {
                                (scheduler as Object).wait(millis, nanos.toInt())
                            } catch (ignored: InterruptedException) {}
                        }
                    }
                }
            }

            9 -> (target as CarouselLayoutManager).requestLayout()

            10 -> {
                val handler = target as MeasureSession
                handler.listener.onStopMeasure()
            }

            11 -> {
                val observer = target as StaticEcgObserver
                // Reads serialized points from a source file keyed by a timestamp, sorts them by
                // index, pairs adjacent even/odd points, and writes them after a header into a
                // file named from the same timestamp while collecting statistics. The callback
                // always receives the result bean, or null if writing failed.
                val recorderObj = observer.recorder!!

                var saveResultBean: EcgResultBean? = null

                synchronized(recorderObj) {
                    // One timestamp names both the output file and the source file and becomes
                    // startTime, so all three stay consistent; without the preference it falls
                    // back to the current time.
                    val timeMillis = SP.instance.getLong("STATIC_TKTM", System.currentTimeMillis())
                    var fileWriter: FileOutputStream? = null
                    var sourceStream: FileInputStream? = null

                    try {
                        val date = Date(timeMillis)
                        @Suppress("SpellCheckingInspection")
                        val fileNameFormat = "yyyyMMddHHmmss"
                        // Produces a 14-digit year-to-second string using the default locale and
                        // time zone.
                        val format = SimpleDateFormat(fileNameFormat).format(date)
                        val savedFile = EcgFiles.createFile(format)

                        val writer = FileOutputStream(savedFile)
                        fileWriter = writer
                        writer.write(EcgFiles.header(timeMillis))

                        // Clearing preview here is what allows the first qualifying pair to be
                        // stored as the preview below.
                        recorderObj.bufferLength = 0
                        recorderObj.hexStr = null

                        val source = FileInputStream(EcgFiles.sourceFile(timeMillis.toString()))
                        sourceStream = source
                        recorderObj.`in` = ObjectInputStream(source)
                        // Each point lands at its own index, so reads that arrive out of order
                        // come out sorted and a repeated index overwrites the earlier point. A
                        // negative index or one of 1900000 or more throws and ends reading.
                        val dataPoints = arrayOfNulls<MessageBean>(1900000)
                        var index = 0

                        // Reads points until the stream ends or a point cannot be stored
                        try {
                            // The loop ends only by an exception, whether end of stream, a cast
                            // failure or an out-of-range index; all are treated alike, and the
                            // stream is then closed.
                            while (true) {
                                val inputStream = recorderObj.`in`!!
                                val ecgDataPoint = inputStream.readObject() as MessageBean
                                dataPoints[ecgDataPoint.seq] = ecgDataPoint
                                index++
                            }
                        } catch (ignored: Throwable) {
                            try {
                                recorderObj.`in`!!.close()
                            } catch (ignoredClose: Throwable) {}
                        }

                        // index counts stored reads, including overwrites, and serves only as the
                        // initial capacity; null slots are dropped, so gaps in the indices leave
                        // no placeholders.
                        val list = ArrayList<MessageBean>(index)
                        for (point in dataPoints) {
                            if (point != null) list.add(point)
                        }
                        recorderObj.mIterator = list.iterator()

                        // Min and max start at opposite extremes; if no pair is written they reach
                        // the bean as the strings of Int.MIN_VALUE and Int.MAX_VALUE.
                        var maxLevel = Int.MIN_VALUE
                        var minLevel = Int.MAX_VALUE
                        var count = 0
                        var level: Short = 0
                        var rate: Short = 0
                        var status = 0
                        var failed = false

                        // Writes consecutive even/odd message pairs until the input ends or the limit is reached
                        while (true) {
                            var first: MessageBean? = null
                            var second: MessageBean? = null
                            try {
                                // Skips odd indices so that first is even, then takes the very
                                // next message as second; for example, indices 3, 4, 5 give first
                                // 4 and second 5. A read error leaves second null and ends the
                                // loop.
                                do {
                                    first = recorderObj.obtainMessageBean()
                                } while (first != null && first.seq % 2 == 1)
                                if (first != null) {
                                    second = recorderObj.obtainMessageBean()
                                }
                            } catch (ignored: Throwable) {
                                second = null
                            }
                            if (first == null || second == null) break

                            val packets = try {
                                // A continue inside this try expression skips non-adjacent or
                                // undecodable pairs; an exception while decoding ends the loop
                                // without marking failure.
                                if (first.seq + 1 != second.seq) continue
                                val firstPacket = recorderObj.decode(first)
                                val secondPacket = recorderObj.decode(second)
                                if (firstPacket == null || secondPacket == null) continue
                                arrayOf(firstPacket, secondPacket)
                            } catch (ignored: Throwable) {
                                break
                            }
                            val firstPacket = packets[0]
                            val secondPacket = packets[1]

                            try {
                                // Decoded packets carry their own index, which must also be
                                // consecutive.
                                if (firstPacket.seq + 1 != secondPacket.seq) continue
                                val packetRate = firstPacket.rr.toShort()
                                // Only positive rates replace the stored rate, so the last
                                // positive one wins; status and level come from the last written
                                // pair.
                                if (packetRate > 0) {
                                    rate = packetRate
                                }
                                status = firstPacket.status.toInt()
                                count++
                                level = firstPacket.temp
                                if (level > maxLevel) {
                                    maxLevel = level.toInt()
                                }
                                if (level < minLevel) {
                                    minLevel = level.toInt()
                                }
                                firstPacket.writeTo(writer)
                                writer.write(secondPacket.ecgData)
                                // A preview is added only while recorderObj.hexStr is still null
                                // and the first packet's index is above 20.
                                if (recorderObj.hexStr == null && firstPacket.seq > 20) {
                                    recorderObj.appendBytes(firstPacket.ecgData)
                                    recorderObj.appendBytes(secondPacket.ecgData)
                                }
                                // Keeps going until count reaches the recorder's mode; reaching it falls
                                // through to the break. A throw while writing sets failed, so no
                                // bean is built.
                                if (count < recorderObj.mode) continue
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                failed = true
                            }
                            break
                        }

                        try {
                            recorderObj.`in`?.close()
                        } catch (ignored: IOException) {}

                        // Running out of input leaves failed false, so a bean is built even when
                        // no pair was written, with length "0".
                        if (!failed) {
                            val newBean = EcgResultBean()
                            newBean.label = "xxx"
                            newBean.level = level.toString()
                            newBean.startTime = timeMillis.toString()
                            newBean.length = count.toString()
                            newBean.flag = 0.toString()
                            newBean.rate = rate.toString()
                            newBean.status = status.toString()
                            newBean.remark = ""
                            newBean.maxLevel = maxLevel.toString()
                            newBean.minLevel = minLevel.toString()
                            newBean.preview = recorderObj.hexStr
                            newBean.filePath = savedFile.absolutePath

                            Log.i("tag_ble", "保存.ecg文件成功 文件长度: ${newBean.length}  文件路径: ${newBean.filePath}")
                            saveResultBean = newBean
                        }

                        // On the normal path the writer is closed here. An IOException earlier
                        // closes fileWriter and still reaches the callback with null; any other
                        // Throwable closes it and is rethrown, so the callback is skipped.
                        try {
                            writer.close()
                        } catch (ioException: IOException) {
                            ioException.printStackTrace()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        try {
                            sourceStream?.close()
                        } catch (ignored: IOException) {}
                        try {
                            fileWriter?.close()
                        } catch (ioException: IOException) {
                            ioException.printStackTrace()
                        }
                    } catch (e: Throwable) {
                        try {
                            fileWriter?.close()
                        } catch (ioException: IOException) {
                            ioException.printStackTrace()
                        }
                        throw e
                    }
                }

                Log.i("tag_ble", "静态心电生成文件 >> ")
                observer.callback?.onDone(saveResultBean)
            }

            12 -> {
                val handler = target as EcgSyncHandler
                // The flag is set only after restoreFromLocal() returns, so if it throws, the next
                // run tries again.
                if (!handler.enabled) {
                    handler.restoreFromLocal()
                    handler.enabled = true
                }
            }

            13 -> (target as AppCompatActivity).invalidateMenu()

            14 -> {
                val dispatcher = target as androidx.activity.PendingRunnableHolder
                val pendingCallback = dispatcher.pending
                // The pending Runnable in dispatcher.pending runs once and is then cleared; if it
                // throws, it stays set.
                if (pendingCallback != null) {
                    pendingCallback.run()
                    dispatcher.pending = null
                }
            }

            15 -> DeferredAction.runAction(target as DeferredAction)
            16 -> loadEmojiFonts()

            17 -> {
                val provider = target as androidx.lifecycle.ProcessLifecycleState
                // pauseSent is set before the second check, so when both counters are 0, ON_PAUSE
                // and then ON_STOP are sent in one run and stopSent is set.
                if (provider.resumedCounter == 0) {
                    provider.pauseSent = true
                    provider.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (provider.startedCounter == 0 && provider.pauseSent) {
                    provider.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    provider.stopSent = true
                }
            }

            18 -> (target as PanelController).refresh()
            19 -> {
                val field = target as EditText
                field.requestFocus()
                // Shows the keyboard in a separately posted task, so it runs after the focus
                // request has been handled.
                field.post(TaskRunner(field, 20))
            }

            20 -> {
                val view = target as View
                val inputManager = ContextCompat.getSystemService(view.context, InputMethodManager::class.java)!!
                inputManager.showSoftInput(view, 1)
            }

            21 -> {
                val container = target as com.google.android.material.textfield.ClearTextEndIcon
                container.animateIcon(true)
            }

            22 -> {
                val container = target as com.google.android.material.textfield.DropdownEndIcon
                // Reads the popup state once so that setEndIconChecked() and popupShowing get the same value.
                val isPopupShowing = container.autoCompleteTextView.isPopupShowing
                container.setEndIconChecked(isPopupShowing)
                container.popupShowing = isPopupShowing
            }

            23 -> (target as TextInputLayout).editText?.requestLayout()
            24 -> (target as com.google.android.material.timepicker.TimePickerLayout).updateLayout()
            25 -> (target as PendingTask).runPending()
            26 -> (target as PlatformPelmetix).resetMachine()
            27 -> (target as ToolRunner).alpha()
            28 -> (target as AiAdviceSpeechHelper).releasePlayer()

            else -> {
                // Reached for every unlisted taskType; the callback's owner must be a
                // BleConnectionManager or the cast throws.
                val task = target as BleGattCallback
                (task.owner as BleConnectionManager).requestMtu()
            }
        }
    }
}
