/*
 * Holds one of several unrelated roles in a single object. The constructor that builds it picks
 * the role and records it in kind, and the five untyped fields store, owner, target, entries and
 * data are read differently per role. Each method casts those fields to the types its own role put
 * there, so calling a method meant for another role fails with a ClassCastException or
 * NullPointerException. The roles are: a subtitle track that turns event times into cues, a
 * room-join callback, a robot-settings save callback, a font request, a BLE device registry fed
 * through EventBus, a request builder, and a client builder set up with setBaseUrl and then build.
 */
package app.room;

import http.ClientBuilder;
import http.HttpClient;
import http.HttpRequest;
import http.ParsedUrl;
import okhttp3.RequestBody;
import http.TranscriptResult;
import http.UrlBuilder;

import captions.SubtitleCueBuilder;
import devices.BleDevice;
import events.EventBus;
import registry.DeviceEntry;
import app.core.TaskHolder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.pelverex.ai.RobotSettingsActivity;
import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.RobotSettings;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.ProfileSync;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.RoomCallback;
import com.pelverex.ai.service.RoomHttpClient;
import com.pelverex.ai.service.UserProfileService;
import com.pelverex.ai.util.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import sytafen.retrofit2.Platform;
import sytafen.retrofit2.MultiCallbackHolder;
import sytafen.retrofit2.OptionalConverterFactory;

import okhttp3.MediaType;

import com.google.android.exoplayer2.util.Util;

public final class RoomManager implements captions.SubtitleOutput, ResultListener, RoomCallback {
    public static RoomManager instance;
    /**
     * Role selector, set once by each constructor: 0 font request, 1 subtitle track, 2 nothing
     * stored, 3 settings save callback, 4 room join, 6 camera values, 8 connection state, or the
     * value passed to the int constructor. Only toString reads it, and init replaces the fields
     * without touching it.
     */
    public final int kind;
    /**
     * Untyped slots whose meaning depends on the role. Each constructor, and init, fixes the type
     * left in every slot, and later methods cast to those types. A slot the constructor does not
     * set stays null.
     */
    public Object store, owner, target, entries, data;
    /**
     * Subtitle role: owner is the index, target a read-only view of the span map, entries the
     * style map keyed by region, store the map from image id to Base64 image text, and data the
     * sorted event times.
     */
    public RoomManager(subtitles.SubtitleIndex subs, HashMap spans, HashMap styles, HashMap bitmaps) {
        this.kind = 1;
        this.owner = subs;
        this.entries = styles;
        this.store = bitmaps;
        this.target = Collections.unmodifiableMap(spans);
        // The TreeSet sorts the times and drops duplicates, so data is strictly increasing; for
        // example, collected times 2000, 0, 2000 become [0, 2000].
        TreeSet<Long> timesUs = new TreeSet<>();
        subs.collectEventTimes(timesUs,  false);
        long[] cuesTimesUs = new long[timesUs.size()];
        int i = 0;
        for (Long cueTimeUs : timesUs) {
            cuesTimesUs[i++] = cueTimeUs;
        }
        this.data = cuesTimesUs;
    }
    /**
     * Wraps msg in a BusEvent tagged with type and posts it. refreshStates uses type 1 for device
     * requests and type 3 for device reports.
     */
    public static void postEvent(int type, hub.EventHub msg) {
        requests.BusEvent msgEvent = new requests.BusEvent();
        msgEvent.code = type;
        msgEvent.payload = msg;
        EventBus.post(msgEvent);
    }
    /**
     * Room-join role: store is the HTTP client used to leave a room, entries the callback that
     * receives forwarded results, and owner the room id checked by onError. data and target keep
     * the user name and join key.
     */
    public RoomManager(RoomHttpClient roomHttpClient, RoomCallback callback,
                       String roomId, String userName, String joinKey) {
        this.kind     = 4;
        this.store    = roomHttpClient;
        this.entries  = callback;
        this.owner = roomId;
        this.data    = userName;
        this.target  = joinKey;
    }
    /**
     * Case 5 prepares the client builder used by setBaseUrl and build, with empty lists in entries
     * and store. Case 7 leaves every slot null. Any other value gives the request builder: GET in
     * owner, an empty tag map in store and a TranscriptResult in target.
     */
    public RoomManager(int mType) {
        this.kind = mType;
        switch (mType) {
            case 5: {
                Platform mResultHandler = Platform.ANDROID;
                this.entries = new ArrayList<>();
                this.store = new ArrayList<>();
                this.owner = mResultHandler;
                return;
            }
            case 7:
                return;
            default: {
                // Collections.emptyMap rejects put, which is why putTag swaps in a LinkedHashMap
                // before its first insertion.
                this.store = Collections.emptyMap();
                this.owner = "GET";
                this.target = new TranscriptResult();
                return;
            }
        }
    }

    /**
     * Settings-save role: target is the Context, owner the name, data the description, entries the
     * tag list, and store the MultiCallbackHolder whose c field onSuccess and onFailure cast to the settings
     * activity.
     */
    public RoomManager(Context context, String name, String personalDesc, ArrayList tags, MultiCallbackHolder callback) {
        this.kind = 3;
        this.target = context;
        this.owner = name;
        this.data = personalDesc;
        this.entries = tags;
        this.store = callback;
    }

    public RoomManager(com.pelverex.ai.service.TtsDeviceSession connection) {
        this.kind = 8;
        this.owner = connection;
        this.data = new HashMap();
        this.target = new HashSet();
        this.entries = new HashMap();
    }

    public RoomManager(camera.focus.CameraSettings controls) {
        this.kind = 6;
        this.owner = controls.focusMode;
        this.data = controls.whiteBalance;
        this.target = controls.pictureSize;
        this.entries = controls.previewSize;
        this.store = controls.jpegQuality;
    }

    /**
     * Font-request role: authority, package and certificates must be non-null, while query may be
     * null. entries gets an identifier joined with dashes; for example, authority a, package p and
     * query q give a-p-q, and a null query is written as the text null.
     */
    public RoomManager(String authority, String packageName, List certificates, String query) {
        this.kind = 0;
        if (authority == null) { throw new NullPointerException(); }
        this.owner = authority;
        if (packageName == null) { throw new NullPointerException(); }
        this.data = packageName;
        this.target = query;
        if (certificates == null) { throw new NullPointerException(); }
        this.store = certificates;
        this.entries = new StringBuilder(authority).append("-").append(packageName).append("-").append(query).toString();
    }

    /**
     * Leaves all five slots null; isStreaming is not stored.
     */
    public RoomManager(boolean isStreaming) {
        this.kind = 2;
    }

    /**
     * Image cues are collected first and text cues after them, so images always come before text
     * in the returned list. Text cues follow the ascending key order of the TreeMap.
     */
    @Override
    public List buildSubtitles(long timeUs) {
        subtitles.SubtitleIndex subtitleData = (subtitles.SubtitleIndex) this.owner;
        ArrayList durations = new ArrayList<>();
        // Fills durations with pairs whose first element is used below as a style key and whose
        // second as the key for the Base64 image in store.
        subtitleData.collectImages(timeUs, subtitleData.regionId, durations);

        TreeMap cueBuilders = new TreeMap<>();
        subtitleData.collectText(timeUs,  false, subtitleData.regionId, cueBuilders);

        HashMap styles = (HashMap) this.entries;
        // Applies spans and styles to the text builders in place, before any of them is turned
        // into a cue.
        subtitleData.applyStyles(timeUs, (Map) this.target, styles, subtitleData.regionId, cueBuilders);

        ArrayList<C1.SubtitleCue> cues = new ArrayList<>();
        for (Object patternObj : durations) {
            Pair pattern = (Pair) patternObj;
            String base64Data = (String) ((HashMap) this.store).get(pattern.second);

            // An image id with no stored data yields no cue rather than an error.
            if (base64Data == null) {
                continue;
            }

            byte[] imageData = Base64.decode(base64Data, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            subtitles.SubtitleStyle style = (subtitles.SubtitleStyle) styles.get(pattern.first);
            // getClass acts as a null check: a region with no style throws NullPointerException
            // here instead of producing a cue.
            style.getClass();
            cues.add(new C1.SubtitleCue(null, null, null, bitmap, style.line, 0, style.lineAnchor, style.position, 0, Integer.MIN_VALUE, -3.4028235E38f, style.width, style.height, false, -16777216, style.verticalType, 0.0f));
        }

        for (Object entryObj : cueBuilders.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            subtitles.SubtitleStyle style2 = (subtitles.SubtitleStyle) styles.get(entry.getKey());
            style2.getClass();

            SubtitleCueBuilder cueBuilder = (SubtitleCueBuilder) entry.getValue();

            CharSequence text = cueBuilder.text;
            // The text must be non-null and a SpannableStringBuilder, because all the cleanup
            // below edits it in place.
            text.getClass();
            SpannableStringBuilder ssb = (SpannableStringBuilder) text;

            // The text covered by each SubtitleSpan is deleted before whitespace is normalised.
            for (subtitles.SubtitleSpan span : ssb.getSpans(0, ssb.length(), subtitles.SubtitleSpan.class)) {
                ssb.replace(ssb.getSpanStart(span), ssb.getSpanEnd(span), "");
            }

            // Collapse runs of spaces into a single space
            for (int i = 0; i < ssb.length(); i++) {
                // For a run of spaces starting at i, all but the last space are deleted, so the
                // loop then moves past the one that remains.
                if (ssb.charAt(i) == ' ') {
                    int j = i + 1;
                    while (j < ssb.length() && ssb.charAt(j) == ' ') { j++; }
                    int spacesCount = j - (i + 1);
                    if (spacesCount > 0) {
                        ssb.delete(i, i + spacesCount);
                    }
                }
            }

            // Next the edges and line breaks are trimmed in order. For example, "  a   b \n c "
            // collapses to " a b \n c ", then loses the leading space, the space after the line
            // break, the trailing space and the space before the break, ending as "a b\nc".
            if (ssb.length() > 0 && ssb.charAt(0) == ' ') {
                ssb.delete(0, 1);
            }

            // Only one space after each line break is removed, which is enough because runs of
            // spaces were already collapsed.
            for (int i2 = 0; i2 < ssb.length() - 1; i2++) {
                if (ssb.charAt(i2) == '\n' && ssb.charAt(i2 + 1) == ' ') {
                    ssb.delete(i2 + 1, i2 + 2);
                }
            }

            if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) == ' ') {
                ssb.delete(ssb.length() - 1, ssb.length());
            }

            for (int i3 = 0; i3 < ssb.length() - 1; i3++) {
                if (ssb.charAt(i3) == ' ' && ssb.charAt(i3 + 1) == '\n') {
                    ssb.delete(i3, i3 + 1);
                }
            }

            // Only a single trailing line break is removed.
            if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) == '\n') {
                ssb.delete(ssb.length() - 1, ssb.length());
            }

            // The region's style overrides any placement the builder already held.
            cueBuilder.line = style2.line;
            cueBuilder.lineType = style2.lineType;
            cueBuilder.lineAnchor = style2.lineAnchor;
            cueBuilder.position = style2.position;
            cueBuilder.size = style2.width;
            cueBuilder.textSize = style2.textSize;
            cueBuilder.textSizeType = style2.textSizeType;
            cueBuilder.verticalType = style2.verticalType;

            cues.add(cueBuilder.build());
        }

        return cues;
    }

    /**
     * Returns the index given by the ceiling search over the sorted times, with any index at or
     * past the end mapped to -1; for example, with times [0, 1000] a search result of 2 becomes
     * -1.
     */
    @Override
    public int findIndex(long timeUs) {
        long[] cuesTimesUs = (long[]) this.data;
        int index = Util.binarySearchCeil(cuesTimesUs,  timeUs,  false, false);
        return index >= cuesTimesUs.length ? -1 : index;
    }

    @Override
    public int eventTimeCount() {
        return ((long[]) this.data).length;
    }

    /**
     * There is no bounds check, so i must be below eventTimeCount.
     */
    @Override
    public long valueAt(int i) {
        return ((long[]) this.data)[i];
    }

    /**
     * Room-join role: text results are forwarded unchanged to the callback in entries.
     */
    @Override
    public void onText(String result) {
        ((RoomCallback) this.entries).onText(result);
    }

    /**
     * Settings-save role: if the activity is still alive, its saving state is cleared and it shows
     * an error saying the name and tags were not saved, with the error text in parentheses and a
     * prompt to tap again. A finishing or destroyed activity is left alone.
     */
    @Override
    public void onError2(String error) {
        RobotSettingsActivity activity = (RobotSettingsActivity) ((MultiCallbackHolder) this.store).c;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            int i = RobotSettingsActivity.INITIAL_STATE;
            activity.setSaving( false);
            activity.showError("名字/标签没存上" + RobotSettingsActivity.parenthesize(activity, error) + "。再点一次可重试。");
        }
    }

    /**
     * Only kind 0 has its own text: each certificate group is listed in brackets, with every byte
     * array Base64-encoded in quotes. Other kinds use the default Object text.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 0: {
                StringBuilder sb = new StringBuilder();
                sb.append("FontRequest {mProviderAuthority: " + ((String) this.owner) + ", mProviderPackage: " + ((String) this.data) + ", mQuery: " + ((String) this.target) + ", mCertificates:");
                int i = 0;
                while (true) {
                    List list = (List) this.store;
                    if (i <list.size()) {
                        sb.append(" [");
                        List list2 = (List) list.get(i);
                        for (int j = 0; j <list2.size(); j++) {
                            sb.append(" \"");
                            sb.append(Base64.encodeToString((byte[]) list2.get(j), 0));
                            sb.append("\"");
                        }
                        sb.append(" ]");
                        i++;
                    } else {
                        sb.append("}");
                        sb.append("mCertificatesArray: 0");
                        return sb.toString();
                    }
                }
            }
            default:
                return super.toString();
        }
    }

    // Matches two MAC addresses written in the same or reversed byte order,
    // also allowing the last compared byte to differ by one.
    public static boolean macAddressMatches(String mac1, String mac2) {
        // Colons are removed first, so the colon-separated and bare hex forms compare alike. A
        // non-hex character in the first twelve digits makes parseInt throw NumberFormatException.
        String m1 = mac1.replace(":", "");
        String m2 = mac2.replace(":", "");
        // Fewer than twelve digits never match. Beyond twelve, only the exact comparison looks at
        // the extra characters.
        if (m1 == null || m2 == null || m1.length() < 12 || m2.length() < 12) {
            return false;
        }
        if (m1.toLowerCase().equalsIgnoreCase(m2)) {
            return true;
        }
        boolean isReverse = true;
        // Byte i of m1 is compared with byte 5 - i of m2; for example, 112233445566 matches
        // 665544332211.
        for (int i = 0; i < 6; i++) {
            if (Integer.parseInt(m1.substring(i * 2, (i * 2) + 2), 16) != Integer.parseInt(m2.substring(10 - (i * 2), 12 - (i * 2)), 16)) {
                isReverse = false;
            }
        }
        if (isReverse) {
            return true;
        }
        // Same byte order, with the first five bytes equal and the last differing by exactly one:
        // 1122334455A0 matches 1122334455A1 and 11223344559F but not 1122334455A2.
        boolean isNear = true;
        for (int i2 = 0; i2 < 6; i2++) {
            int i3 = i2 * 2;
            int int1 = Integer.parseInt(m1.substring(i3, i3 + 2), 16);
            int int2 = Integer.parseInt(m2.substring(i3, i3 + 2), 16);
            if (i2 == 5) {
                if (isNear && int1 - 1 != int2 && (int1 = int1 + 1) != int2) {
                    isNear = false;
                }
            } else if (int1 != int2) {
                isNear = false;
            }
        }
        if (isNear) {
            return true;
        }
        // Reversed order with the same tolerance on the last pair, byte 5 of m1 against byte 0 of
        // m2; for example, 1122334455A0 matches A15544332211.
        boolean isNearReverse = true;
        for (int i5 = 0; i5 < 6; i5++) {
            int i6 = i5 * 2;
            int i7 = (5 - i5) * 2;
            int int11 = Integer.parseInt(m1.substring(i6, i6 + 2), 16);
            int int22 = Integer.parseInt(m2.substring(i7, i7 + 2), 16);
            if (i5 == 5) {
                if (isNearReverse && int11 - 1 != int22) {
                    if ((int11 + 1) != int22) {
                        isNearReverse = false;
                    }
                }
            } else if (int11 != int22) {
                isNearReverse = false;
            }
        }
        return isNearReverse;
    }

    /**
     * Queues a new entry for refreshStates. Only the MAC is copied from connectedDevice into a
     * fresh BleDevice, and the mac argument is kept as the label. The entry starts unprocessed
     * with firstReport set. Duplicates are allowed because refreshStates keeps one entry per
     * device.
     */
    public void addPendingEntry(BleDevice connectedDevice, int type, String mac, icdevice.OtaMode state) {
        BleDevice newDevice = new BleDevice();
        newDevice.mac = connectedDevice.mac;
        DeviceEntry entry = new DeviceEntry();
        entry.processed = false;
        entry.firstReport = true;
        entry.type = type;
        entry.device = newDevice;
        entry.label = mac;
        entry.mode = state;
        ((ArrayList) this.entries).add(entry);
    }

    /**
     * Request-builder role: stores value under its class, or removes the key when value is null.
     * type.cast throws ClassCastException when value is not an instance of type.
     */
    public void putTag(Class type, Object value) {
        if (type == null) {
            throw new NullPointerException("type == null");
        }
        if (value == null) {
            ((Map) this.store).remove(type);
            return;
        }
        // An empty store may still be the immutable map set by the constructor, so it is replaced
        // with an insertion-ordered map before the first put.
        if (((Map) this.store).isEmpty()) {
            this.store = new LinkedHashMap();
        }
        ((Map) this.store).put(type, type.cast(value));
    }

    public void checkExists(int type, String mac) {
        Iterator it = ((ArrayList) this.entries).iterator();
        while (it.hasNext()) {
            DeviceEntry entry = (DeviceEntry) it.next();
            if (com.google.common.util.concurrent.a_2.sameAddress(mac, entry.device.mac)) {
                if (type == entry.type) {
                    return;
                }
            }
        }
    }

    /**
     * Does nothing unless owner holds the powered-on state. It works on a filtered copy, and only
     * handled type 3 entries are removed from entries. The processed flag set on the shared entry
     * objects is what stops an entry from being handled again on the next call.
     */
    public void refreshStates() {
        if (((icdevice.BleState2) this.owner) != icdevice.BleState2.ICBleStatePoweredOn) {
            return;
        }
        // Keep one entry per device, preferring the higher-ranked type
        ArrayList arrayList = new ArrayList();
        Iterator it = ((ArrayList) this.entries).iterator();
        while (it.hasNext()) {
            DeviceEntry entry = (DeviceEntry) it.next();
            Iterator it2 = arrayList.iterator();
            while (true) {
                if (it2.hasNext()) {
                    DeviceEntry entry2 = (DeviceEntry) it2.next();
                    if (!entry.device.equals(entry2.device)) {
                        continue;
                    }
                    // A new entry replaces the kept one for the same device only when its rank is
                    // strictly higher; on a tie or a lower rank the earlier entry stays and the
                    // new one is dropped. The loop breaks right after the replacement, so it2 is
                    // never used once the list has changed.
                    if (refreshReviews.MessageCodeMapper.ordinal(entry.type) <= refreshReviews.MessageCodeMapper.ordinal(entry2.type)) {
                        break;
                    }
                    arrayList.remove(entry2);
                }
                arrayList.add(entry);
                break;
            }
        }
        // Entries already handled by an earlier call are removed from the copy.
        ArrayList namebuf = new ArrayList();
        Iterator<DeviceEntry> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            DeviceEntry entry = iterator.next();
            if (entry.processed) {
                namebuf.add(entry);
            }
        }
        if (namebuf.size() > 0) {
            arrayList.removeAll(namebuf);
        }
        Iterator it3 = arrayList.iterator();
        while (it3.hasNext()) {
            DeviceEntry entry3 = (DeviceEntry) it3.next();
            // A type 3 entry is marked handled and announced once, as a type 1 event carrying an
            // empty item list.
            if (entry3.type == 3) {
                removeEntry(entry3.device, 3);
                removeEntry(entry3.device, 3);
                entry3.processed = true;
                requestdata.DeviceRequest current = new requestdata.DeviceRequest();
                current.setItems(new ArrayList());
                postEvent(1, current);
            } else {
                // A type 2 entry posts a type 3 report with the device MAC; both branches post the
                // same report, and the first one also clears firstReport. Entries of any other
                // type stay unprocessed.
                if (entry3.type == 2) {
                    entry3.processed = true;
                    if (entry3.firstReport) {
                        entry3.firstReport = false;
                        BleDevice device = entry3.device;
                        requestdata.DeviceReport report = new requestdata.DeviceReport();
                        report.address = device.mac;
                        postEvent(3, report);
                    } else {
                        BleDevice device2 = entry3.device;
                        requestdata.DeviceReport report2 = new requestdata.DeviceReport();
                        report2.address = device2.mac;
                        postEvent(3, report2);
                    }
                }
            }
        }
    }

    /**
     * Returns the first entry whose device equals the given one and whose type matches exactly, or
     * null if there is none.
     */
    public DeviceEntry findEntry(BleDevice device, int filter) {
        Iterator it = ((ArrayList) this.entries).iterator();
        while (it.hasNext()) {
            DeviceEntry entry = (DeviceEntry) it.next();
            if (entry.device.equals(device) && filter == entry.type) {
                return entry;
            }
        }
        return null;
    }

    public void removeEntry(BleDevice device, int type) {
        DeviceEntry device3 = findEntry(device, type);
        if (device3 == null) {
            return;
        }
        ((ArrayList) this.entries).remove(device3);
        Iterator it = ((ArrayList) this.store).iterator();
        if (!it.hasNext()) {
            return;
        }
        throw common.AppLogger.toError(it);
    }
    /**
     * For type 3, name is matched with the tolerant macAddressMatches, for example byte-reversed
     * or with the last byte off by one. Other types go through a_2.sameAddress. In both cases the entry type
     * must equal type, and the first hit wins.
     */
    public BleDevice findMatching(int type, String name) {
        Iterator<DeviceEntry> iterator = ((ArrayList<DeviceEntry>) this.entries).iterator();
        while (iterator.hasNext()) {
            DeviceEntry entry = iterator.next();

            if (type == 3) {
                if (macAddressMatches(name, entry.device.mac)) {
                    if (type == entry.type) {
                        return entry.device;
                    }
                }
            } else if (com.google.common.util.concurrent.a_2.sameAddress(name, entry.device.mac)) {
                if (type == entry.type) {
                    return entry.device;
                }
            }
        }
        return null;
    }

    /**
     * Turns any instance into the device registry. It registers with EventBus four
     * DeviceEventHandler instances (modes 0 to 3) and a scan handler, all bound to this. It then
     * resets owner to the unknown BLE state and store and entries to empty lists. It must run
     * before addPendingEntry, findEntry or refreshStates, which need those fields as lists.
     */
    public void init() {
        this.target = new HashMap();
        EventBus.register(subtitle.model.SegmentState.class, new registry.DeviceEventHandler(this, 0));
        EventBus.register(messages.DeviceMessage.class, new registry.DeviceEventHandler(this, 1));
        EventBus.register(scanning.ScanEvent.class, new registry.DeviceEventHandler(this, 2));
        EventBus.register(app.model.TaggedValue.class, new registry.DeviceEventHandler(this, 3));
        EventBus.register(rssi.RssiEvent.class, new scan.ScanEventHandler(this));
        this.owner = icdevice.BleState2.ICBleStateUnknown;
        this.store = new ArrayList();
        this.entries = new ArrayList();
        new ArrayList();
    }

    /**
     * Settings-save role: data is the saved Robot. A null Robot, or one without an external user
     * id, is replaced by one built from the stored token and this object's name, description and
     * tag list.
     */
    @Override
    public void onSuccess(Object data) {
        Robot settingToSave;
        Context context = (Context) this.target;
        List<String> list = (ArrayList) this.entries;
        settingToSave = (Robot) data;
        if (settingToSave == null || TextUtils.isEmpty(settingToSave.getExternalUserId())) {
            settingToSave = new Robot();
            MediaType mediaType = RobotApi.JSON_MEDIA_TYPE;
            settingToSave.setExternalUserId(RelayHttp.getStoredToken(context));
            settingToSave.setName((String) this.owner);
            settingToSave.setPersonalDesc((String) this.data);
            settingToSave.setTags(new ArrayList<>(list));
        }

        // Local tags win only when the Robot has none. For example, local [a] with Robot tags null
        // saves [a], while Robot tags [b] are saved even if the local tags differ.
        List<String> tags = settingToSave.getTags() == null ? new ArrayList<>() : settingToSave.getTags();
        ProfileSync.saveTags(context, !list.isEmpty() && tags.isEmpty() ? new ArrayList<>(list) : new ArrayList<>(tags));
        ProfileSync.syncBasicProfile(context);

        // The phone comes from the configured key, falling back to the phone_number key when that
        // is empty, before the stored user info is rewritten.
        SharedPreferences sp = context.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
        String phone = sp.getString(AppConstants.userPhoneKey, "");
        if (TextUtils.isEmpty(phone)) {
            phone = sp.getString("phone_number", "");
        }
        UserProfileService.saveProfile(context, phone, sp.getString(AppConstants.userGenderKey, ""), UserProfileService.parseTags(sp.getString(AppConstants.userTagsKey, "")), sp.getString(AppConstants.userCityKey, ""));
        MultiCallbackHolder wrap = (MultiCallbackHolder) this.store;
        RobotSettingsActivity activity = (RobotSettingsActivity) wrap.c;
        // The local profile data above is written whatever the activity state; only the settings
        // update below is skipped when the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The current settings are rebuilt from JSON, the auto-reply flag is taken from the
        // switch, and the result is sent with a TaskHolder of mode 27 that carries wrap.b.
        RobotSettings settings = RobotSettings.fromJson(activity.robotSettings.toJson());
        settings.setAutoReplyEnabled(activity.enableSwitch.isChecked());
        TaskHolder holder = new TaskHolder(27, activity, settings, (String) wrap.b);
        RobotApi.updateSettings(activity, settings, holder);
    }

    /**
     * Default request-builder role: passes content to remove on the TranscriptResult in target.
     */
    public void publish(String content) {
        ((TranscriptResult) this.target).remove(content);
    }

    /**
     * Client-builder role: parses baseUrl and keeps the parsed form in target, which build
     * requires. The last path segment must be empty, meaning the URL ends with a slash: a path
     * api/ gives segments [api, empty] and passes, while api gives [api] and throws.
     */
    public void setBaseUrl(String baseUrl) {
        Objects.requireNonNull(baseUrl, "baseUrl == null");
        UrlBuilder parsed = new UrlBuilder();
        parsed.parse(null, baseUrl);
        ParsedUrl built = parsed.build();
        List pathSegments = built.pathSegments;
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + built);
        }
        this.target = built;
    }

    /**
     * Request-builder role: the method name must be non-empty. A body is refused for names that
     * a_2.permitsRequestBody rejects, and POST, PUT, PATCH, PROPPATCH and REPORT must have one. For example, GET
     * with a null body is stored, while POST with a null body throws.
     */
    public void setMethod(String name, RequestBody body) {
        if (name == null) {
            throw new NullPointerException("method == null");
        }
        if (name.length() == 0) {
            throw new IllegalArgumentException("method.length() == 0");
        }
        if (body != null && !com.google.common.util.concurrent.a_2.permitsRequestBody(name)) {
            throw new IllegalArgumentException(common.AppLogger.concat("method ", name, " must not have a request body."));
        }
        if (body != null || !(name.equals("POST") || name.equals("PUT") || name.equals("PATCH") || name.equals("PROPPATCH") || name.equals("REPORT"))) {
            this.owner = name;
            this.entries = body;
            return;
        }
        throw new IllegalArgumentException(common.AppLogger.concat("method ", name, " must have a request body."));
    }

    /**
     * Room-join role: an error whose text contains 20010, when a room id is known, makes the
     * client leave that room with a CallbackDispatcher of mode 4 bound to this, instead of
     * reporting the error. With no room id, or for any other error, the message goes straight to
     * the callback.
     */
    @Override
    public void onError(String message) {
        if (message.contains("20010")) {
            String roomId = (String) this.owner;
            if (roomId == null || roomId.isEmpty()) {
                ((RoomCallback) this.entries).onError(message);
                return;
            }
            Log.d("RoomManager", "检测到用户已在房间中，先退出原房间再重新加入");
            CallbackDispatcher3 dispatcher = new CallbackDispatcher3(this, 4);
            ((RoomHttpClient) this.store).leaveRoom(roomId, dispatcher);
        } else {
            ((RoomCallback) this.entries).onError(message);
        }
    }

    /**
     * Requires a ParsedUrl in data and hands this builder to HttpRequest.
     */
    public HttpRequest newCall() {
        if (((ParsedUrl) this.data) == null) {
            throw new IllegalStateException("url == null");
        }
        return new HttpRequest(this);
    }

    /**
     * Client-builder role, used after setBaseUrl: throws IllegalStateException when target holds
     * no ParsedUrl.
     */
    public device.ble.ScanResultHandler build() {
        if (((ParsedUrl) this.target) == null) { throw new IllegalStateException("Base URL required."); }
        HttpClient client = (HttpClient) this.data;
        // A client already placed in data is reused; otherwise a new one is made from a fresh
        // ClientBuilder.
        HttpClient callFactory = client == null ? new HttpClient(new ClientBuilder()) : client;
        Executor mCallbackExecutor = ((Platform) this.owner).defaultCallbackExecutor();
        // Copies store so that caller-added items come first, with the two fixed entries appended
        // after them; the second of those is bound to the callback executor.
        ArrayList arrayList = new ArrayList((ArrayList) this.store);
        sytafen.retrofit2.DefaultCallAdapterFactory executorAdapter = new sytafen.retrofit2.DefaultCallAdapterFactory(mCallbackExecutor);
        arrayList.addAll(Arrays.asList(new sytafen.retrofit2.CallAdapterFactory[]{sytafen.retrofit2.FutureCallAdapterFactory.INSTANCE, executorAdapter}));
        ArrayList arrayList3 = (ArrayList) this.entries;
        // The BuiltInConverters instance goes first, then the items from entries, then OptionalConverterFactory.INSTANCE last; the list is
        // sized for those two extras.
        ArrayList arrayList2 = new ArrayList(arrayList3.size() + 2);
        sytafen.retrofit2.BuiltInConverters builtInConverter = new sytafen.retrofit2.BuiltInConverters();
        builtInConverter.checkForKotlinUnit = true;
        arrayList2.add(builtInConverter);
        arrayList2.addAll(arrayList3);
        arrayList2.addAll(Collections.singletonList(OptionalConverterFactory.INSTANCE));
        // Both lists are copies passed read-only, so later changes to this builder's lists do not
        // reach the built object.
        return new device.ble.ScanResultHandler(callFactory, (ParsedUrl) this.target, Collections.unmodifiableList(arrayList2), Collections.unmodifiableList(arrayList), mCallbackExecutor);
    }
}
