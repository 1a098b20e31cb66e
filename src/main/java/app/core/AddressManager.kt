/*
 * Bundles many unrelated behaviours in one class: the kind field, fixed by the constructor used,
 * decides how the three untyped slots primary, secondary and target are read. The behaviours are
 * incremental byte-to-text decoding with a switchable charset (12), a subtitle cue timeline (3),
 * atomic file access through .new and .bak siblings (1), styled-attribute lookups (10), an audio
 * processor chain (6), ViewModel retrieval (11), and Bluetooth device-manager setup and bridge
 * callbacks run through invoke. HTTP and UI callbacks for several screens branch on kinds 25, 26
 * and 28, with the upload handling as the default. Every method casts the slots to what its own
 * constructor stored, so calling it on an instance of another kind throws ClassCastException.
 */
package core

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.TwilightState
import androidx.appcompat.widget.DrawableTintHelper
import androidx.lifecycle.LegacyHandleAttacher
import androidx.lifecycle.RequeryFactory
import androidx.lifecycle.ClearableViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelCreator
import androidx.lifecycle.ViewModelKeyStore
import anim.StateAnimation
import appres.ColorStateLoader
import com.google.android.exoplayer2.audio.AudioProcessor.AudioFormat
import app.media2.AudioRenderer as AudioOutput
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.SilenceSkippingAudioProcessor as SilenceSkippingProcessor
import audio.SonicProcessor
import audio.StreamCallback
import bleevents.BleCommand
import app.ble.handler.BleHandler
import app.ble.handler.DeviceRecord as CachedDevice
import app.ble.handler.BleSystem as SystemBluetooth
import bridgetasks.BridgeTask
import charset.EciCharset
import cn.galvilio.icbleprotocol.ICBleProtocol
import com.google.gson.JsonObject
import com.galvilio.logger.ICLogger
import com.melnovel.melnovel.platforms.welland.ICBleBridge
import com.yucheng.ycbtsdk.core.AIData
import com.pelverex.ai.CombinedResultActivity
import com.pelverex.ai.ExpressTrackActivity
import com.pelverex.ai.MessageTask
import com.pelverex.ai.PayloadTask
import com.pelverex.ai.PrefsStore
import com.pelverex.ai.RefreshTask
import java.lang.Runnable as RefundCheckTask
import com.pelverex.ai.RefundDetailActivity
import com.pelverex.ai.RefundTrackTask
import com.pelverex.ai.RobotSettingsActivity
import com.pelverex.ai.TrackTask
import com.pelverex.ai.UiTask
import com.pelverex.ai.WaitShipActivity
import com.pelverex.ai.model.Order
import com.pelverex.ai.model.RobotSettings
import com.pelverex.ai.service.StatusCallback as AnalysisCallback
import com.pelverex.ai.service.FileUploader
import com.pelverex.ai.service.MainThread
import com.pelverex.ai.service.ResultListener as SaveCallback
import com.pelverex.ai.CombinedResultCallback as UploadCallback
import com.pelverex.ai.service.UploadSuccessTask
import com.pelverex.ai.util.AppUtils as JsonUtil
import common.BleSettings
import app.speech.Checks
import common.SearchUtil
import app.model.TaggedValue as ConnectionNotice
import cues.CueTimeline
import devevents.DeviceCommand
import messages.DeviceMessage as DeviceEvent
import ecg.WaveState
import ecgsetup.WaveDefaults
import events.EventBus
import extras.EmptyExtras
import W.CreationExtras as Extras
import extras.MutableExtras
import icdevice.BleState2 as BleState
import icdevice.DeviceCommunicationType as CommunicationType
import icdevice.ConfigWifiState as ConfigWifiResult
import icdevice.AddDeviceCallback as DeviceAddCallback
import icdevice.DeviceDescriptor as DeviceProfile
import icdevice.DeviceType
import icdevice.KitchenScaleUnit
import icdevice.RulerMeasureMode
import icdevice.RulerUnit
import icdevice.WeightUnit
import icinfo.BleDevice2 as Device
import icinfo.UserProfile2 as UserInfo
import app.logging.LogUtil as SdkLog
import app.logging.Callback2 as SdkTask
import ids.IdFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Collections
import java.util.UUID
import com.google.zxing.FormatException
import sytafen.retrofit2.MultiCallbackHolder
import listeners.AnimationListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import router.EventRouter
import scanevents.ScanNotice
import subtitle.model.SegmentState as SdkNotice
import session.SessionDefaults
import sorting.MultiComparator
import strbuild.Builders
import subtitles.TimedCue
import app.dispatch2.MultiCallback
import support.FontResources
import textutil.Concat
import text.StringUtil
import uitasks.StatusUpdateTask
import worker.TaskQueue

/**
 * Multi-purpose holder: [kind] selects the behaviour, and [primary], [secondary]
 * and [target] hold the state that behaviour works on.
 */
class AddressManager : CueTimeline, SdkTask, AnalysisCallback, Callback, SaveCallback {

    /**
     * Chooses the slot layout and the branch taken in invoke, onFailure, onResponse and toString;
     * each constructor sets it once.
     */
    @JvmField var kind: Int = 0
    /**
     * Per kind: the current charset (12), the sorted event times (3), the .bak file (1), a
     * reusable TypedValue (10), the speed processor (6), the creation extras (11), or the activity
     * or uploader that receives callbacks.
     */
    @JvmField var target: Any? = null
    /**
     * Per kind: the pending raw-byte buffer (12), the unmodifiable cue list (3), the base file
     * (1), the Context (10), the full processor chain (6), or the ViewModel store (11).
     */
    @JvmField var primary: Any? = null
    /**
     * Per kind: the decoded text, null until the first flush (12), the interleaved start and end
     * times (3), the .new file (1), the TypedArray (10), the silence skipper (6), or the factory
     * (11).
     */
    @JvmField var secondary: Any? = null

    /**
     * The byte argument only selects this overload. Kind 12 starts with ISO-8859-1 and an empty
     * raw buffer, and kind 23 gets an empty animation list.
     */
    constructor(marker: Byte, kind: Int) {
        this.kind = kind
        when (kind) {
            ISO_8859_1_OR_UTF_8 -> {
                target = StandardCharsets.ISO_8859_1
                primary = StringBuilder()
            }
            23 -> {
                primary = ArrayList<Any?>()
                secondary = null
                // The listener is built with this, so animators registered through addAnimator
                // report back to this object.
                target = AnimationListener(this, 3)
            }
            else -> {
                // Any other kind gets a fresh random id, turned into an id object, plus the
                // default session and an empty list.
                val id = UUID.randomUUID().toString()
                target = SessionDefaults.DEFAULT
                primary = ArrayList<Any?>()
                secondary = IdFactory.fromString(id)
            }
        }
    }

    /**
     * Same starting state as kind 12 from the byte constructor, but the raw buffer is presized to
     * capacity; secondary stays null until decodeBuffer first has bytes to move.
     */
    constructor(capacity: Int) {
        this.kind = ISO_8859_1_OR_UTF_8
        val c = StandardCharsets.ISO_8859_1
        this.target = c
        this.primary = StringBuilder(capacity)
    }

    /**
     * Only sets kind and leaves every slot null; getInstance fills the slots itself afterwards.
     */
    constructor(kind: Int, ch: Char) {
        this.kind = kind
    }

    /**
     * The objects are stored rotated: the first argument goes to target, the second to primary and
     * the third to secondary, so callers must order them to match the casts of the kind they use.
     */
    constructor(kind: Int, primary: Any?, secondary: Any?, target: Any?) {
        this.kind = kind
        this.target = primary
        this.primary = secondary
        this.secondary = target
    }

    /**
     * Layout read by invoke for kinds 14 to 21: the bridge in primary, the device in secondary and
     * the changed value in target.
     */
    constructor(bridge: ICBleBridge?, device: Device?, value: Any?, kind: Int) {
        this.kind = kind
        this.primary = bridge
        this.secondary = device
        this.target = value
    }

    /**
     * Kind 3 copies the cue list and stores its start and end times in pairs. For cues [0,5) and
     * [3,8), secondary becomes {0,5,3,8} and target becomes the sorted {0,3,5,8}.
     */
    constructor(cues: ArrayList<*>) {
        this.kind = 3
        this.primary = Collections.unmodifiableList(ArrayList(cues))
        this.secondary = LongArray(cues.size * 2)
        for (i in cues.indices) {
            val timedCue = cues[i] as TimedCue
            val index = i * 2
            val times = secondary as LongArray
            times[index] = timedCue.startTimeUs
            times[index + 1] = timedCue.endTimeUs
        }
        // The sort runs on a copy, so secondary keeps cue order; getCuesAtTime relies on index 2i
        // and 2i+1 belonging to cue i.
        val times = secondary as LongArray
        val sorted = Arrays.copyOf(times, times.size)
        this.target = sorted
        Arrays.sort(sorted)
    }

    /**
     * Kind 11: getViewModel looks up and creates models in store through factory, passing extras.
     */
    constructor(store: ViewModelKeyStore, factory: ViewModelCreator?, extras: Extras) {
        this.kind = 11
        this.primary = store
        this.secondary = factory
        this.target = extras
    }

    /**
     * With no extras given, creation gets the empty extras instance.
     */
    constructor(store: ViewModelKeyStore, factory: ViewModelCreator?) : this(store, factory, EmptyExtras.INSTANCE)

    /**
     * Kind 1 derives its siblings from the base path, so "data.xml" pairs with "data.xml.new" and
     * "data.xml.bak".
     */
    constructor(baseFile: File) {
        this.kind = 1
        this.primary = baseFile
        this.secondary = File(baseFile.path + ".new")
        this.target = File(baseFile.path + ".bak")
    }

    /**
     * Kind 10 leaves target null; getFontAttr creates a TypedValue there on first use and reuses
     * it.
     */
    constructor(context: Context, a: TypedArray) {
        this.kind = TYPED_ARRAY
        this.primary = context
        this.secondary = a
    }

    /**
     * Kind 9 keeps the Context and LocationManager, with a fresh TwilightState object in target.
     */
    constructor(context: Context, locationManager: LocationManager) {
        this.kind = 9
        this.target = TwilightState()
        this.primary = context
        this.secondary = locationManager
    }

    /**
     * Kind 6 appends a silence skipper and a speed processor to the caller's processors. The speed
     * processor starts at speed and pitch 1.0 with unset formats and empty buffers.
     */
    constructor(processors: Array<AudioProcessor>) {
        this.kind = 6
        val silenceSkipper = SilenceSkippingProcessor()
        val sonic = SonicProcessor()
        sonic.speed = 1.0f
        sonic.pitch = 1.0f
        val notSet = AudioFormat.NOT_SET
        sonic.pendingInputFormat = notSet
        sonic.pendingOutputFormat = notSet
        sonic.inputFormat = notSet
        sonic.outputFormat = notSet
        val empty = AudioProcessor.EMPTY_BUFFER
        sonic.buffer = empty
        sonic.shortBuffer = empty.asShortBuffer()
        sonic.outputBuffer = empty
        // -1 marks that no output sample rate has been requested yet.
        sonic.pendingOutputSampleRate = -1
        // Two extra slots hold the appended processors. With 2 given processors the chain has
        // length 4, the skipper at index 2 and the speed processor at 3.
        val chain = arrayOfNulls<AudioProcessor>(processors.size + 2)
        this.primary = chain
        System.arraycopy(processors, 0, chain, 0, processors.size)
        this.secondary = silenceSkipper
        this.target = sonic
        chain[processors.size] = silenceSkipper
        chain[processors.size + 1] = sonic
    }

    /**
     * Kind 7 binds its Handler to the calling thread's Looper; the !! throws on a thread without
     * one, so this must be built on a looper thread.
     */
    constructor(output: AudioOutput) {
        this.kind = 7
        this.target = output
        this.primary = Handler(Looper.myLooper()!!)
        this.secondary = StreamCallback(this)
    }

    /**
     * Holds the kind constants, the shared instances and helpers that need no instance.
     */
    companion object Static {
        /**
         * Names for the kinds that the when branches below compare against.
         */
        private const val ISO_8859_1_OR_UTF_8 = 12
        private const val TYPED_ARRAY = 10
        private const val EXPRESS_TRACK_HTTP = 25
        private const val REFUND_DETAIL_ENRICH = 26
        private const val WAIT_SHIP_REFUND = 28

        /**
         * Created lazily by getInstance and then shared.
         */
        @JvmField
        var instance: AddressManager? = null

        @JvmField
        var secondInstance: AddressManager? = null

        /**
         * The synchronization lets only one caller create the shared kind-0 object. Its two list
         * slots must exist before resetSdkState, which clears them and fills target.
         */
        @Synchronized
        @JvmStatic
        fun getInstance(): AddressManager {
            if (instance == null) {
                val manager = AddressManager(0, '\u0000')
                manager.primary = ArrayList<Any?>()
                manager.secondary = ArrayList<Any?>()
                manager.resetSdkState()
                instance = manager
            }
            return instance!!
        }

        /**
         * Wraps obtainStyledAttributes, with default style resource 0, in a kind-10 instance. The
         * caller must end with recycleAttributes, after which the attribute getters may not be
         * used.
         */
        @JvmStatic
        fun createStyledAttributes(
            context: Context,
            n: AttributeSet?,
            attrs: IntArray,
            a3: Int
        ): AddressManager {
            return AddressManager(context, context.obtainStyledAttributes(n, attrs, a3, 0))
        }

        /** Replaces [destination] with [source], logging failures instead of throwing. */
        @JvmStatic
        fun moveFile(source: File, destination: File) {
            // Renaming onto a directory fails, so a directory at the destination is deleted first,
            // which only succeeds when it is empty.
            if (destination.isDirectory && !destination.delete()) {
                Log.e("AtomicFile", "Failed to delete file which is a directory $destination")
            }
            // Neither failure throws; callers go on as if the move worked and then read or write
            // whatever file is at the destination.
            if (!source.renameTo(destination)) {
                Log.e("AtomicFile", "Failed to rename $source to $destination")
            }
        }
    }

    /**
     * Reinitialises the heart and AI data state and resets the wave state. The bounds become
     * symmetric around zero, so a range of 5 gives -5 to 5. The lists in primary and secondary are
     * cleared, and target gets fresh wave defaults.
     */
    fun resetSdkState() {
        AIData.a().initHeart(250, false)
        AIData.a().initAIData()
        val range = WaveState.range
        WaveState.lowerBound = -range
        WaveState.upperBound = range
        WaveState.position = 0
        WaveState.samples.clear()
        WaveState.peaks.clear()
        WaveState.history.clear()
        (primary as ArrayList<*>).clear()
        (secondary as ArrayList<*>).clear()
        target = WaveDefaults.create()
    }

    /**
     * Searches the sorted event times in target and maps any index past the end to -1, so a time
     * after the last event yields -1.
     */
    override fun indexOfTime(l: Long): Int {
        val times = target as LongArray
        val index = SearchUtil.binarySearchCeil(times, l, false)
        return if (index >= times.size) -1 else index
    }

    /**
     * A cue is active when start <= l < end, so a cue spanning [2,5) shows at times 2 and 4 but
     * not at 5. Positioned cues keep their line, and the rest are renumbered below.
     */
    override fun getCuesAtTime(l: Long): List<Any?> {
        val list = ArrayList<Any?>()
        val defaultCues = ArrayList<TimedCue>()
        for (i in (primary as List<*>).indices) {
            val j = 2 * i
            val times = secondary as LongArray
            if (times[j] <= l && l < times[j + 1]) {
                val c = (primary as List<*>)[i] as TimedCue
                val cue = c.cue
                // Cues without an explicit line position are stacked below the positioned ones.
                if (cue.line == -3.4028235E38f) {
                    defaultCues.add(c)
                } else {
                    list.add(cue)
                }
            }
        }
        // Unpositioned cues are put in a fixed order, then rebuilt with lineType 1 and lines -1,
        // -2 and so on: the first sorted cue gets -1 and the second gets -2.
        Collections.sort(defaultCues, MultiComparator(3))
        for (i in 0 until defaultCues.size) {
            val builder = defaultCues[i].cue.buildUpon()
            builder.line = (-1 - i).toFloat()
            builder.lineType = 1
            list.add(builder.build())
        }
        return list
    }

    /**
     * Counts event times, not cues: three cues give six.
     */
    override fun getCount(): Int {
        return (target as LongArray).size
    }

    /**
     * Both bounds are checked before indexing, so any i outside 0 until getCount fails in Checks
     * rather than with an array error.
     */
    override fun getValueAt(i: Int): Long {
        Checks.checkArgument(i >= 0)
        val times = target as LongArray
        Checks.checkArgument(i < times.size)
        return times[i]
    }

    /** Reads the whole base file, restoring it from the backup first if one exists. */
    @Throws(IOException::class)
    fun readBytes(): ByteArray {
        val backupFile = target as File
        val baseFile = primary as File
        if (backupFile.exists()) {
            moveFile(backupFile, baseFile)
        }
        val newFile = secondary as File
        if (newFile.exists() && baseFile.exists() && !newFile.delete()) {
            Log.e("AtomicFile", "Failed to delete outdated new file $newFile")
        }
        FileInputStream(baseFile).use { fis ->
            var bytes = ByteArray(fis.available())
            var rd = 0
            while (true) {
                val count = bytes.size - rd
                val len = fis.read(bytes, rd, count)
                // The loop ends when read returns -1 or 0. A 0 comes back once the buffer is
                // exactly full, because count is then 0.
                if (len <= 0) {
                    return bytes
                }
                rd += len

                val avail = fis.available()
                // The buffer grows only when more bytes are reported than it has room for. With 10
                // bytes read into a 10-byte buffer and 4 more available, it grows to 14 and the
                // next read fills the last 4.
                if (avail > (bytes.size - rd)) {
                    val newData = ByteArray(rd + avail)
                    System.arraycopy(bytes, 0, newData, 0, rd)
                    bytes = newData
                }
            }
        }
    }

    /** Opens the ".new" file for writing, restoring the base file from the backup first. */
    @Throws(IOException::class)
    fun openForWrite(): FileOutputStream {
        // Writes always go to the .new file, never to the base file, and a leftover .bak is moved
        // back over the base file first.
        val newFile = secondary as File
        val backupFile = target as File
        if (backupFile.exists()) {
            moveFile(backupFile, primary as File)
        }
        try {
            return FileOutputStream(newFile)
        } catch (e: FileNotFoundException) {
            // A missing parent directory makes the first open fail, so the directories are created
            // and the open tried once more. A failed mkdirs or a second failure becomes an
            // IOException, and a path with no parent throws from the !!.
            if (!newFile.parentFile!!.mkdirs()) {
                throw IOException("Failed to create directory for $newFile")
            }
            try {
                return FileOutputStream(newFile)
            } catch (e2: FileNotFoundException) {
                throw IOException("Failed to create new file $newFile", e2)
            }
        }
    }

    override fun invoke() {
        // Dispatches on kind: 13 adds devices, 14 to 21 forward a device update to the bridge, and
        // every other kind runs the device-manager setup.
        when (kind) {
            13 -> {
                // The manager's sdkReady flag records that setup has finished. Without it, adding devices
                // only logs a warning.
                val ready = (target as cn.galvilio.icdevicemanager.DeviceManager).sdkReady
                val devices = primary as ArrayList<*>
                val callback = secondary as DeviceAddCallback?
                if (!ready) {
                    SdkLog.logDebug("ICDMGR", "add device failed, sdk not init")
                    for (item in devices) {
                        val device = item as Device
                        // A task is queued for each device only when a callback exists; its false
                        // argument goes with the device to the MultiCallback.
                        if (callback != null) {
                            cn.galvilio.icdevicemanager.DeviceManager.post(MultiCallback(this, false, device, 14))
                        }
                    }
                } else {
                    SdkLog.logInfo("ICDMGR", "add devices: %s", devices)
                    // The device list and callback travel as a kind-2 instance inside a type-1
                    // DeviceCommand posted on the event bus.
                    val task = AddressManager(2, '\u0000')
                    task.primary = devices
                    task.secondary = callback
                    val command = DeviceCommand()
                    command.type = 1
                    command.payload = task
                    EventBus.post(command)
                }
            }
            14 -> {
                // Kinds 14 to 21 each pass the value in target, cast to the type that kind
                // carries, to the matching bridge callback for the device in secondary.
                val unit = target as KitchenScaleUnit
                (primary as ICBleBridge).onReceiveKitchenScaleUnitChanged(secondary as Device, unit)
            }
            15 -> {
                val unit = target as WeightUnit
                (primary as ICBleBridge).onReceiveWeightUnitChanged(secondary as Device, unit)
            }
            16 -> {
                val unit = target as RulerUnit
                (primary as ICBleBridge).onReceiveRulerUnitChanged(secondary as Device, unit)
            }
            17 -> {
                val mode = target as RulerMeasureMode
                (primary as ICBleBridge).onReceiveRulerMeasureModeChanged(secondary as Device, mode)
            }
            18 -> {
                val result = target as ConfigWifiResult
                (primary as ICBleBridge).onReceiveConfigWifiResult(secondary as Device, result)
            }
            19 -> {
                val userInfo = target as UserInfo
                (primary as ICBleBridge).onReceiveUserInfo(secondary as Device, userInfo)
            }
            20 -> {
                val userInfoList = target as List<*>
                (primary as ICBleBridge).onReceiveUserInfoList(secondary as Device, userInfoList)
            }
            21 -> {
                val setting = target
                (primary as ICBleBridge).onReceiveDeviceLightSetting(secondary as Device, setting)
            }
            else -> {
                // Initialises the device manager SDK.
                val manager = target as cn.galvilio.icdevicemanager.DeviceManager
                // A null bridge here makes setup fall back to a SystemBluetooth built from the
                // config context.
                var bluetooth: cn.galvilio.icdevicemanager.BaseBleManager? = primary as ICBleBridge?
                val config = secondary as MultiCallbackHolder
                val context = config.c as Context?
                val zero: Int = 0
                // Setup stops on the first of three checks: no context, setup already running (started),
                // or setup already finished (sdkReady).
                if (context == null) {
                    SdkLog.logError("ICDMGR", "ERROR, no context")
                    Log.e("ICDMGR", "ERROR, no context")
                } else if (manager.started) {
                    SdkLog.logInfo("ICDMGR", "repeat init sdk")
                    Log.e("ICDMGR", "repeat init sdk")
                } else if (manager.sdkReady) {
                    SdkLog.logDebug("ICDMGR", "SDK already Init Finish!")
                } else {
                    // started is set before any work, so a second call arriving during this setup is
                    // rejected as a repeat.
                    manager.started = true
                    if (EventBus.handlers == null) {
                        EventBus.handlers = HashMap<Any?, Any?>()
                    }
                    val bridge = manager.bridge
                    BleSettings.getInstance().mode = 1
                    BleSettings.getInstance().context = config.c as Context?
                    @Suppress("UNCHECKED_CAST")
                    for (item in ArrayList((config.b as HashMap<*, *>).values)) {
                        val profile = item as DeviceProfile
                        (BleSettings.getInstance().profiles as HashMap<Any?, Any?>).put(profile.channel, profile)
                    }
                    val logContext = config.c as Context
                    // The cache folder name is built from the logDir value before it is reassigned
                    // below, and the full path is filesDir plus that folder.
                    val cacheDir = Concat.join(StringBuilder(), SdkLog.rootDir, "icblesdklogcache")
                    val logPath = logContext.filesDir.toString() + cacheDir
                    val prefsStore = PrefsStore.getInstance()
                    val editor = prefsStore.editor as SharedPreferences.Editor?
                    if (editor != null) {
                        editor.putString("log_path", logPath)
                        (prefsStore.editor as SharedPreferences.Editor).commit()
                    }
                    SdkLog.rootDir = cacheDir
                    val builder = Builders.of(logPath)
                    val logSubDir = SdkLog.logDir
                    val logDirPath = builder.append(logSubDir).toString()
                    val logDirFile = File(logDirPath)
                    if (!logDirFile.exists()) {
                        logDirFile.mkdirs()
                    }
                    val builder1 = Builders.of(logPath)
                    val crashSubDir = SdkLog.cacheDir
                    val crashDirPath = builder1.append(crashSubDir).toString()
                    val crashDirFile = File(crashDirPath)
                    if (!crashDirFile.exists()) {
                        crashDirFile.mkdirs()
                    }
                    ICLogger.a(com.baidu.mapapi.map.f_2.j(logPath, logSubDir), logPath + crashSubDir)
                    SdkLog.logInfo("ICDMGR", "SDK Version:1.2.1_build_1306_03517e75_20250507152457")
                    // Without the BLE hardware feature, a BridgeTask with code 20 is posted to the
                    // main thread and the rest of setup is skipped.
                    if (!(BleSettings.getInstance().context as Context).packageManager
                            .hasSystemFeature("android.hardware.bluetooth_le")
                    ) {
                        SdkLog.logError("ICDMGR", "don't support ble")
                        Log.e("ICDMGR", "don't support ble")
                        MainThread.getInstance().post(BridgeTask(bridge, 20))
                    } else {
                        val list = ArrayList<String>()
                        list.add("0000FFB0-0000-1000-8000-00805F9B34FB")
                        list.add("0000FEB0-0000-1000-8000-00805F9B34FB")
                        list.add("0000C0FF-0000-1000-8000-00805F9B34FB")
                        list.add("0000180D-0000-1000-8000-00805F9B34FB")
                        // This fixed service UUID list is handed to the BLE settings for scanning.
                        BleSettings.getInstance().serviceUuids = list
                        manager.connectedMacs = HashSet<Any?>()
                        if (manager.deviceSettings == null) {
                            // A default UserInfo is created only when none was set, so an earlier
                            // user is kept.
                            manager.deviceSettings = UserInfo()
                        }
                        // Platform notices and device events are routed back to the manager
                        // through handlers marked 0 and 1.
                        EventBus.register(SdkNotice::class.java, cn.galvilio.icdevicemanager.ManagerEventListener(manager, 0))
                        EventBus.register(DeviceEvent::class.java, cn.galvilio.icdevicemanager.ManagerEventListener(manager, 1))
                        // When the app gave no Bluetooth layer, the built-in one starts with no
                        // delegate and empty connection, callback and peripheral maps.
                        if (bluetooth == null) {
                            SdkLog.logInfo("ICDMGR", "use SDK Bluetooth System ")
                            val systemBluetooth = SystemBluetooth(config.c as Context?)
                            bluetooth = systemBluetooth
                            systemBluetooth.delegate = null
                            systemBluetooth.gatts = HashMap<Any?, Any?>()
                            systemBluetooth.pendingDisconnects = HashMap<Any?, Any?>()
                            systemBluetooth.timeouts = HashMap<Any?, Any?>()
                        } else {
                            SdkLog.logInfo("ICDMGR", "use App Bluetooth System")
                        }
                        // The state stays unknown until Bluetooth reports one, and the same value
                        // is given to the handler below.
                        val state = BleState.ICBleStateUnknown
                        manager.bleState = state
                        manager.sdkReady = false
                        if (EventBus.handlers == null) {
                            EventBus.handlers = HashMap<Any?, Any?>()
                        }
                        // Integer.valueOf(1) returns a cached Integer, so these three blocks lock
                        // the same object and each singleton is created at most once.
                        synchronized(Integer.valueOf(1)) {
                            if (EventRouter.instance == null) {
                                val router = EventRouter()
                                EventRouter.instance = router
                                HashMap<Any?, Any?>()
                                EventBus.register(ScanNotice::class.java, router)
                                EventBus.register(BleCommand::class.java, router)
                            }
                        }
                        synchronized(Integer.valueOf(1)) {
                            if (TaskQueue.instance == null) {
                                val queue = TaskQueue(7)
                                TaskQueue.instance = queue
                                // The queue is started as soon as it is created, before any work
                                // reaches it.
                                queue.start()
                            }
                        }
                        synchronized(Integer.valueOf(1)) {
                            if (BleHandler.singleton == null) {
                                BleHandler.singleton = BleHandler()
                            }
                        }
                        // Each setup resets the shared handler's queues, scan and connection
                        // state, device maps and protocol object.
                        val handler = BleHandler.singleton
                        handler.deviceManager = bluetooth
                        EventBus.register(ConnectionNotice::class.java, handler)
                        EventBus.register(BleCommand::class.java, handler)
                        handler.macRetryCounts = HashMap<Any?, Any?>()
                        handler.scanning = false
                        handler.scanRefCount = zero
                        handler.emptyScanCount = zero
                        handler.scanFilters = ArrayList<Any?>()
                        handler.searchingMacs = ArrayList<Any?>()
                        handler.deviceCache = HashMap<Any?, Any?>()
                        handler.connections = HashMap<Any?, Any?>()
                        handler.identifierMap = HashMap<Any?, Any?>()
                        handler.pendingRequests = ArrayList<Any?>()
                        handler.protocol = ICBleProtocol.b()
                        SdkLog.logInfo("BleHanlder", "BleHandler Init")
                        handler.bleState = state
                        val versionPrefs = PrefsStore.getInstance().prefs as SharedPreferences?
                        if ((if (versionPrefs != null) versionPrefs.getInt("ICBLE_VER", 0) else zero) != 16) {
                            SdkLog.logInfo("BleHanlder", "refresh ble cache")
                        } else {
                            val cachePrefs = PrefsStore.getInstance().prefs as SharedPreferences?
                            val cached: List<*>
                            if (cachePrefs == null) {
                                cached = ArrayList<Any?>()
                            } else {
                                // A missing cache reads as an empty array, and malformed JSON is
                                // logged and treated as empty.
                                val string = cachePrefs.getString("ICBLE", "[]")
                                cached = try {
                                    com.google.common.util.concurrent.a_2.toList(JSONArray(string))
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    ArrayList<Any?>()
                                }
                            }
                            for (item in cached) {
                                val map = item as Map<*, *>
                                // Each entry must have every key, or the !! throws. Enum fields
                                // are stored as ordinals, so an index outside the enum's range
                                // also throws.
                                val communicationIndex = Integer.parseInt(map["communicationType"]!!.toString())
                                val communicationType = CommunicationType.values()[communicationIndex]
                                val deviceTypeIndex = Integer.parseInt(map["deviceType"]!!.toString())
                                val device = CachedDevice()
                                device.name = map["name"]!!.toString()
                                device.address = map["macAddr"]!!.toString()
                                device.firmwareVersion = map["identifier"]!!.toString()
                                device.advertisementData = DeviceType.values()[deviceTypeIndex]
                                device.communicationType = communicationType
                                device.serviceUuids = map["services"] as List<*>?
                                device.rssi = Integer.parseInt(map["subType"]!!.toString())
                                device.txPowerLevel = Integer.parseInt(map["deviceSubType"]!!.toString())
                                device.connectionState = Integer.parseInt(map["deviceFlag"]!!.toString())
                                device.bondState = Integer.parseInt(map["protocolVer"]!!.toString())
                                // Devices are keyed by identifier, so a duplicate entry replaces
                                // the earlier one.
                                handler.deviceCache.put(device.firmwareVersion, device)
                            }
                        }
                        // Bluetooth is started only after the cache is loaded, so known devices
                        // are present from the start.
                        handler.deviceManager.initBluetooth(handler)
                        ICBleProtocol.b()
                        val userInfo = manager.deviceSettings
                        // The current user (type 5) and then the device list (type 8) are posted
                        // after Bluetooth starts.
                        val userCommand = BleCommand()
                        userCommand.type = 5
                        userCommand.payload = userInfo
                        EventBus.post(userCommand)
                        val devices = manager.pendingDevices
                        val devicesCommand = BleCommand()
                        devicesCommand.type = 8
                        devicesCommand.payload = devices
                        EventBus.post(devicesCommand)
                        SdkLog.logInfo("ICDMGR", "SDK Init Finish!")
                    }
                }
            }
        }
    }

    /**
     * Registers the shared listener on the animator and keeps the animator, with its segment
     * points, in the list.
     */
    fun addAnimator(outSegmentPoint: IntArray?, animator: ValueAnimator) {
        val animation = StateAnimation(outSegmentPoint, animator)
        animator.addListener(target as AnimationListener)
        @Suppress("UNCHECKED_CAST")
        (primary as ArrayList<Any?>).add(animation)
    }

    fun appendChar(string: Char) {
        (primary as StringBuilder).append((string.code and 0xff).toChar())
    }

    /**
     * Bytes collected so far are decoded with the old charset before switching. An ECI value with
     * no known charset throws FormatException and leaves the charset unchanged.
     */
    @Throws(FormatException::class)
    fun setCharsetById(eci: Int) {
        decodeBuffer()
        val charset = EciCharset.forValue(eci) ?: throw FormatException.getFormatInstance()
        target = Charset.forName(charset.name)
    }

    /** Moves the raw bytes collected so far into the decoded text using the current charset. */
    fun decodeBuffer() {
        // ISO-8859-1 maps each byte to the char of the same value, so the buffer can be moved into
        // the text as is.
        if ((target as Charset) == StandardCharsets.ISO_8859_1) {
            if ((primary as StringBuilder).isNotEmpty()) {
                if (secondary == null) {
                    secondary = (primary as StringBuilder)
                    primary = StringBuilder()
                } else {
                    (secondary as StringBuilder).append((primary as StringBuilder))
                    primary = StringBuilder()
                }
            }
        } else {
            if ((primary as StringBuilder).isNotEmpty()) {
                // Otherwise the chars are turned back into their byte values and decoded with the
                // current charset; under UTF-8 the bytes 0xC3 0xA9 become a single "é".
                val arr = (primary as StringBuilder).toString().toByteArray(StandardCharsets.ISO_8859_1)
                primary = StringBuilder()
                if (secondary == null) {
                    secondary = StringBuilder(String(arr, target as Charset))
                } else {
                    (secondary as StringBuilder).append(String(arr, target as Charset))
                }
            }
        }
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 12 decodes pending bytes before returning the text, and gives "" when nothing
            // was ever decoded.
            ISO_8859_1_OR_UTF_8 -> {
                decodeBuffer()
                (secondary as StringBuilder?)?.toString() ?: ""
            }
            else -> super.toString()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ClearableViewModel> getViewModel(modelClass: Class<T>, key: String): T {
        val store = (primary as ViewModelKeyStore).viewModels
        val viewModel = store[key]
        val result = secondary as ViewModelCreator?
        if (modelClass.isInstance(viewModel)) {
            val requeryFactory = if (result is RequeryFactory) result else null
            if (requeryFactory != null) {
                val lifecycle = requeryFactory.lifecycle
                if (lifecycle != null) {
                    LegacyHandleAttacher.attachHandleIfNeeded(viewModel!!, requeryFactory.savedStateRegistry!!, lifecycle)
                }
            }
            return viewModel as T
        }

        // Creation gets a copy of the extras with the key added, so the stored extras stay
        // unchanged.
        val factory = MutableExtras(target as Extras)

        factory.map[ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY] = key
        // When the factory lacks the extras-taking method, the AbstractMethodError leads to the
        // one-argument form.
        val viewModelNew: T = try {
            result!!.create(modelClass, factory) as T
        } catch (e: AbstractMethodError) {
            result!!.create(modelClass) as T
        }
        // A model already stored under the key, even one of another class, is replaced and has b
        // called on it.
        val oldViewModel = store.put(key, viewModelNew)
        oldViewModel?.b()
        return viewModelNew
    }

    /**
     * A non-zero resource id is loaded through a_2.n; without one the TypedArray's own drawable is
     * returned.
     */
    fun getDrawableAttr(at: Int): Drawable? {
        val a1 = secondary as TypedArray
        if (a1.hasValue(at)) {
            val resourceId = a1.getResourceId(at, 0)
            if (resourceId != 0) {
                return androidx.appcompat.content.res.AppCompatResources.getDrawable(primary as Context, resourceId)
            }
        }
        return a1.getDrawable(at)
    }

    /**
     * Only resource references are loaded, through the shared DrawableTintHelper instance while holding its lock;
     * anything else gives null.
     */
    fun getCachedDrawable(at: Int): Drawable? {
        val a1 = secondary as TypedArray
        if (a1.hasValue(at)) {
            val resourceId = a1.getResourceId(at, 0)
            if (resourceId != 0) {
                val an = DrawableTintHelper.get()
                val context = primary as Context?
                return synchronized(an) {
                    an.loader.getDrawable(context, resourceId, true)
                }
            }
        }
        return null
    }

    /**
     * Gives null for no resource or a restricted context. Otherwise the font is loaded through the
     * reused TypedValue with the given style and callback.
     */
    fun getFontAttr(at: Int, style: Int, fontCallback: androidx.core.content.res.ResourcesCompat.FontCallback?): Typeface? {
        val a1 = secondary as TypedArray
        val resourceId = a1.getResourceId(at, 0)
        if (resourceId == 0) return null
        if (target == null) {
            target = TypedValue()
        }
        val typedValue = target as TypedValue
        val context = primary as Context
        return if (!context.isRestricted) {
            FontResources.loadFont(context, resourceId, typedValue, style, fontCallback, true, false)
        } else {
            null
        }
    }

    /**
     * The TypedArray must not be used after this, so every attribute getter on this instance stops
     * working.
     */
    fun recycleAttributes() {
        (secondary as TypedArray).recycle()
    }

    /**
     * A resource-id list from the loader wins; if the loader returns null, the TypedArray's own
     * value is used.
     */
    fun getColorStateListAttr(at: Int): ColorStateList? {
        val a1 = secondary as TypedArray
        if (a1.hasValue(at)) {
            val resourceId = a1.getResourceId(at, 0)
            if (resourceId != 0) {
                val csl: ColorStateList? = ColorStateLoader.load(primary as Context?, resourceId)
                if (csl != null) {
                    return csl
                }
            }
        }
        return a1.getColorStateList(at)
    }

    /**
     * The message is ignored; a fixed UI task runs on the activity's UI thread.
     */
    override fun onError(s: String?) {
        val devicesActivity = target as CombinedResultActivity
        devicesActivity.runOnUiThread(UiTask(this, 9))
    }

    override fun onMessage(s: String?) {
        val devicesActivity = target as CombinedResultActivity
        // The message is passed to a task that runs on the activity's UI thread.
        devicesActivity.runOnUiThread(MessageTask(this, 24, s))
    }

    override fun onStatus(status: String?) {
        // The status is shown with the two strings kept in primary and secondary.
        val statusTask = StatusUpdateTask(this, status, primary as String?, secondary as String?)
        (target as CombinedResultActivity).runOnUiThread(statusTask)
    }

    override fun onFailure(call: Call, e: IOException) {
        // Network failures: express tracking shows error state 2, refund detail updates its
        // TextView, the wait-ship check just runs its completion task, and uploads report the
        // message to the callback.
        when (kind) {
            EXPRESS_TRACK_HTTP -> {
                Log.e("ExpressTrackActivity", "物流查询请求失败: ${e.message}")
                (target as ExpressTrackActivity).runOnUiThread(TrackTask(this, 2))
            }
            REFUND_DETAIL_ENRICH -> {
                val returnTrackTask = RefundTrackTask(this, primary as TextView?, 0)
                (target as RefundDetailActivity).runOnUiThread(returnTrackTask)
            }
            WAIT_SHIP_REFUND -> (primary as RefundCheckTask).run()
            else -> {
                Log.e("FileUploader", "上传失败: ${e.message}", e)
                val message = "上传失败: ${e.message}"
                (target as FileUploader).notifyFailure(primary as UploadCallback?, message)
            }
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Every branch reads the body at most once, since a response body can only be consumed
        // once.
        when (kind) {
            EXPRESS_TRACK_HTTP -> {
                val activity = target as ExpressTrackActivity
                // Non-success codes show tracking state 0; unparsable JSON shows state 1.
                if (!response.isSuccessful) {
                    Log.e("ExpressTrackActivity", "物流查询失败，状态码: ${response.code}")
                    response.close()
                    activity.runOnUiThread(TrackTask(this, 0))
                } else {
                    val json = response.body!!.string()
                    StringUtil.logWithPrefix("物流返回: ", json, "ExpressTrackActivity")
                    val cachePrefs = primary as SharedPreferences
                    val trackingNumber = secondary as String?
                    cachePrefs.edit()
                        .putString(trackingNumber, json)
                        .putLong(com.baidu.mapapi.map.f_2.j(trackingNumber, "_time"), System.currentTimeMillis())
                        .apply()
                    try {
                        val obj = JSONObject(json)
                        activity.runOnUiThread(PayloadTask(this, 11, obj))
                    } catch (t: JSONException) {
                        Log.e("ExpressTrackActivity", "解析物流数据失败", t)
                        activity.runOnUiThread(TrackTask(this, 1))
                    }
                }
            }
            REFUND_DETAIL_ENRICH -> {
                val statusOut = primary as TextView?
                val mainActivity = target as RefundDetailActivity
                // A missing body reads as "", which then fails parsing and shows the error state.
                val body = if (response.body != null) response.body!!.string() else ""
                Log.d("RefundDetail", "物流查询HTTP=${response.code}, 返回: $body")
                try {
                    val rootObj = JSONObject(body)
                    val code = rootObj.optInt("code", -1)
                    Log.d("RefundDetail", "物流查询code=$code")
                    // Only codes 0 and 1 count as success; an absent code reads as -1 and shows
                    // state 1.
                    if (code != 0 && code != 1) {
                        mainActivity.runOnUiThread(RefundTrackTask(this, statusOut, 1))
                    } else {
                        val dataObj = rootObj.optJSONObject("data")
                        // Missing data or fields become empty strings, and the traces array is
                        // passed on as its JSON text.
                        val expressCode = dataObj?.optString("expressCode", "") ?: ""
                        val expressName = dataObj?.optString("expressCompany", "") ?: ""
                        val expressTraces = dataObj?.optJSONArray("traces")
                        val expressContent = expressTraces?.toString() ?: ""
                        Log.d("RefundDetail", "解析物流: code=$expressCode, name=$expressName, traces=$expressTraces")
                        RefundDetailActivity.submitReturnExpress(
                            target as RefundDetailActivity,
                            secondary as String?,
                            expressCode,
                            expressName,
                            expressContent,
                            statusOut
                        )
                    }
                } catch (e: Exception) {
                    Log.e("RefundDetail", "物流解析异常", e)
                    mainActivity.runOnUiThread(UiTask(statusOut, 29))
                }
            }
            WAIT_SHIP_REFUND -> {
                val body = if (response.body != null) response.body!!.string() else ""
                val obj: JSONObject
                val refundStatus: String
                val refundNo: String
                val empty: Boolean
                // Unparsable bodies still run the completion task, so a waiting caller is never
                // left without a reply.
                try {
                    obj = JSONObject(JsonUtil.sanitizeJsonNulls(body))
                    refundStatus = JsonUtil.optStringOrEmpty(obj, "refund_status")
                    refundNo = JsonUtil.optStringOrEmpty(obj, "refund_no")
                    empty = refundStatus.isEmpty()
                } catch (e: Exception) {
                    (primary as RefundCheckTask).run()
                    return
                }
                val order = secondary as Order
                val activity = target as WaitShipActivity
                if (!empty) {
                    try {
                        // Only a non-empty status other than "0" updates the order and refreshes
                        // the list. For "0" or empty, the cached refund entry for the order is
                        // removed instead.
                        if ("0" != refundStatus) {
                            order.setRefundStatus(refundStatus)
                            order.setRefundNo(refundNo)
                            order.setRefundType(obj.optString("refund_type", ""))
                            activity.runOnUiThread(RefreshTask(this, 12))
                        }
                    } catch (e: Exception) {
                        (primary as RefundCheckTask).run()
                        return
                    }
                }
                try {
                    // Cache cleanup failures are ignored, and the completion task then runs once
                    // in every path that reaches here.
                    if (refundStatus.isEmpty() || "0" == refundStatus) {
                        activity.getSharedPreferences("refund_cache", 0).edit()
                            .remove("refund_" + order.getId()).apply()
                    }
                } catch (e: Exception) {
                    // A failed cache cleanup does not stop the completion callback.
                }
                (primary as RefundCheckTask).run()
            }
            else -> {
                val responseBody = if (response.body != null) response.body!!.string() else ""
                val statusCode = response.code
                Log.i("FileUploader", "上传响应状态码: $statusCode")
                val successful = response.isSuccessful
                val uploadCallback = primary as UploadCallback?
                val uploader = target as FileUploader
                // Success depends on the HTTP status alone; a 2xx with an unparsable body still
                // posts success.
                if (successful) {
                    com.baidu.mapapi.map.f_2.x(
                        StringBuilder("上传成功，服务器响应: "),
                        if (responseBody.length > 200) Concat.truncate(0, 200, responseBody, "...", StringBuilder()) else responseBody,
                        "FileUploader"
                    )
                    try {
                        val gson = uploader.gson
                        // The listener hears about the upload only when data.fileUrl is present.
                        // The file name comes from the File in secondary, and taskId is only
                        // logged.
                        val responseJson: JsonObject? = gson.fromJson(responseBody, JsonObject::class.java)
                        if (responseJson != null) {
                            if (responseJson.has("data")) {
                                val dataObj: JsonObject = responseJson.getAsJsonObject("data")
                                val fileUrl: String?
                                if (dataObj.has("fileUrl")) {
                                    val e3 = dataObj["fileUrl"]
                                    fileUrl = e3.asString
                                    Log.i("FileUploader", "解析到文件URL: $fileUrl")
                                } else {
                                    fileUrl = null
                                }
                                if (dataObj.has("taskId")) {
                                    val e2 = dataObj["taskId"]
                                    Log.i("FileUploader", "解析到Task ID: ${e2.asString}")
                                }
                                val resultListener = uploader.resultListener
                                if (resultListener != null) {
                                    if (fileUrl != null) {
                                        val fileName = (secondary as File).name
                                        resultListener.onFileUploaded(fileUrl, fileName, responseBody)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Parse failures are logged and do not stop the success callback below.
                        androidx.recyclerview.widget.TextHelpers.m(
                            e,
                            StringBuilder("解析上传响应失败: "),
                            "FileUploader"
                        )
                    }
                    // Success is delivered through the uploader's handler with the full body and
                    // status code.
                    uploader.handler.post(UploadSuccessTask(uploadCallback, responseBody, statusCode))
                } else {
                    Log.w("FileUploader", "上传失败，服务器返回错误: $statusCode")
                    uploader.notifyFailure(uploadCallback, "上传失败，服务器返回错误: $statusCode")
                }
            }
        }
    }

    /**
     * Does nothing if the activity is finishing or destroyed. Otherwise it stores the saved
     * settings, shows a toast naming the new name when one was given, and closes the screen.
     */
    override fun onSuccess(o: Any?) {
        val activity = target as RobotSettingsActivity
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        activity.setSaving(false)
        activity.robotSettings = primary as RobotSettings?
        val name = secondary as String?
        val msg = if (TextUtils.isEmpty(name)) {
            "已保存"
        } else {
            StringUtil.concat("已经叫你「", name, "」了")
        }

        Toast.makeText(
            activity,
            msg,
            Toast.LENGTH_SHORT
        ).show()

        activity.finish()
    }

    /**
     * Uses the same guard as onSuccess, stops loading and keeps the screen open, showing the
     * described error so the user can save again.
     */
    override fun onError2(s: String?) {
        val activity = target as RobotSettingsActivity
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        activity.setSaving(false)
        activity.showError(
            "名字和标签已经存上了，但自动回复开关没存上" + RobotSettingsActivity.parenthesize(activity, s) + "。再点一次可重试。"
        )
    }
}
