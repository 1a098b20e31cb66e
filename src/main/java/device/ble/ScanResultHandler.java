/*
 * Holds four unrelated roles in one class, and which role an instance plays depends on the
 * constructor that built it, because the six Object fields carry different data in each role. The
 * registry constructor supports building a service interface: createApi returns a dynamic proxy
 * whose handler receives this instance, and the nextCallAdapter and next…Converter methods search
 * the stored factory lists. The no-argument constructor holds drawable id tables for getTintList,
 * next to static helpers that build tinted and layered drawables. The period constructor tracks
 * queued media periods against a timeline. The BLE constructor captures one scan result that
 * invoke filters, classifies, caches in the handler and announces on the event bus.
 */
package device.ble;

import com.pelverex.ai.R;
import receiver.ByteReader;
import app.receiver.PlaybackController;

import app.speech.RecognitionManager;
import app.speech.Util2;

import http.ConverterRegistry;
import http.TypeRegistry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeColors;
import androidx.appcompat.widget.DrawableTintHelper;

import com.baidu.mapapi.map.f_2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ArrayImmutableMap;
import com.google.common.util.concurrent.a_2;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.google.android.exoplayer2.Timeline;


import sytafen.retrofit2.ServiceMethodHandler;
import sytafen.retrofit2.CallAdapter;
import sytafen.retrofit2.ConverterFactory;
import sytafen.retrofit2.Converter;

import source.MediaPeriodHandle;

import collection.MapBuilder;
import color.ColorMath;
import compat.PermissionChecker;
import event.EventBus;
import app.ble.handler.BleHandler;
import app.ble.handler.DeviceRecord;
import icdevice.DeviceCommunicationType;
import icdevice.DeviceConnectState;
import icdevice.DeviceDescriptor;
import icdevice.DeviceFunction;
import icdevice.DeviceType;
import app.logging.Callback2;
import app.logging.LogUtil;
import subtitle.model.SegmentState;
import network.NetworkApi;
import payload.DisconnectPayload;
import protocol.ProtocolFrame;
import util.TextTruncator;

/**
 * The fields are typed Object so each constructor can put its own kind of data in them. Every
 * method casts them back to the type its role expects, so calling a method on an instance built
 * for another role fails with ClassCastException.
 */
public final class ScanResultHandler implements Callback2 {
    /**
     * Final, so it is fixed by the constructor. It holds an empty concurrent map in the registry
     * role, three drawable ids in the tint role, the reusable timeline period in the period role,
     * and the advertised local name that invoke reads in the BLE role.
     */
    public final Object values;
    /**
     * Holds the type registry in the registry role and an empty id array in the tint role. In the
     * period role it is the ImmutableList of queued period handles. In the BLE role it is the
     * service list handed to the constructor, which invoke uses unless one of its rules replaces
     * it.
     */
    public Object typeList;
    /**
     * Holds the converter registry in the registry role. In the period role it is the
     * ArrayImmutableMap from handle to timeline, replaced wholesale by updateSelectedPeriods. In
     * the BLE role it is the MAC address used as the retry key and cache lookup key.
     */
    public Object names;
    /**
     * Holds the ConverterFactory list in the registry role; both converter lookups search it from
     * just after its first null entry. In the period role it is a handle that
     * updateSelectedPeriods always considers. In the BLE role it is the raw advertisement bytes
     * that invoke parses.
     */
    public Object converters;
    /**
     * Holds the CallAdapterFactory list in the registry role. In the tint role it is the two ids
     * tinted with abc_tint_default. In the period role it is a handle checked first when the queue
     * is empty. In the BLE role it is the Integer RSSI copied into the payload.
     */
    public Object adapters;
    /**
     * Holds the executor in the registry role and an empty id array in the tint role. In the
     * period role it is a handle. In the BLE role it is the BleHandler whose retry map, device
     * cache and search list invoke reads and changes.
     */
    public Object filters;

    /**
     * Registry role: values starts as an empty ConcurrentHashMap, and the registries, both factory
     * lists and the executor are stored as passed, without copying in this constructor.
     */
    public ScanResultHandler(TypeRegistry typeRegistry, ConverterRegistry converterRegistry, List list, List list2, Executor executor) {
        this.values = new ConcurrentHashMap<>();
        this.typeList = typeRegistry;
        this.names = converterRegistry;
        this.converters = list;
        this.adapters = list2;
        this.filters = executor;
    }

    /** Retrofit role: the built instance wraps no other object, so it has no delegate. */
    public Object getDelegate() {
        return null;
    }

    /**
     * Tint role: only values and adapters contain ids. typeList and filters are empty arrays, so
     * the containsInt checks on them in getTintList cannot match for an instance built here.
     */
    public ScanResultHandler() {
        this.values = new int[]{R.drawable.abc_textfield_search_default_mtrl_alpha, R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha};
        this.typeList = new int[0];
        this.names = new int[0];
        this.converters = new int[0];
        this.adapters = new int[]{R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material};
        this.filters = new int[0];
    }

    /**
     * BLE role: takes the handler, the advertised name, the service list, the MAC address, the
     * advertisement bytes and the RSSI. invoke later reads each of these back by casting.
     */
    public ScanResultHandler(BleHandler bleHandler, String str, ArrayList arrayList, String str2, byte[] bArr, Integer num) {
        this.filters = bleHandler;
        this.values = str;
        this.typeList = arrayList;
        this.names = str2;
        this.converters = bArr;
        this.adapters = num;
    }

    /**
     * Period role: starts with an empty queue and an empty period-to-timeline map. converters,
     * adapters and filters are not set here, so they stay null until assigned from outside;
     * addPeriodIfPresent ignores null handles.
     */
    public ScanResultHandler(Timeline.Period timelinePeriod) {
        this.values = timelinePeriod;
        this.typeList = ImmutableList.of();
        this.names = ArrayImmutableMap.EMPTY;
    }

    /**
     * Linear scan that returns true on the first equal element. An empty array gives false, and a
     * null array throws NullPointerException when the loop reads it.
     */
    public static boolean containsInt(int i, int[] iArr) {
        for (int value : iArr) {
            if (value == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a four-entry list. Disabled uses the disabled colorButtonNormal color, pressed and
     * focused combine colorControlHighlight with the base color i through ColorMath.withAlpha, and
     * every other state gets i itself. ColorStateList takes the first state set that matches, so
     * EMPTY_STATE_SET must stay last or it would shadow the others.
     */
    public static ColorStateList createColorStateList(Context context, int i) {
        int[][] iArr = new int[4][];
        int[] iArr2 = new int[4];
        int resolveAttrColor = ThemeColors.getThemeAttrColor(context, R.attr.colorControlHighlight);
        int resolveColor = ThemeColors.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal);
        iArr[0] = ThemeColors.DISABLED_STATE_SET;
        iArr2[0] = resolveColor;
        iArr[1] = ThemeColors.PRESSED_STATE_SET;
        iArr2[1] = ColorMath.withAlpha(resolveAttrColor, i);
        iArr[2] = ThemeColors.FOCUSED_STATE_SET;
        iArr2[2] = ColorMath.withAlpha(resolveAttrColor, i);
        iArr[3] = ThemeColors.EMPTY_STATE_SET;
        iArr2[3] = i;
        return new ColorStateList(iArr, iArr2);
    }

    /**
     * Returns the queued handle that describes what the player is on now. A handle is chosen only
     * if isMatchingPeriod accepts it against the current period uid and either the playing ad's
     * group and index or, for content, the ad group found at the playback position. The first
     * match in queue order wins. The handle passed in is a fallback only when the queue is empty;
     * a non-empty queue with no match returns null.
     */
    public static MediaPeriodHandle findCurrentPeriod(PlaybackController playbackController, ImmutableList periodQueue, MediaPeriodHandle mediaPeriodHandle, Timeline.Period timelinePeriod) {
        int adGroupIndex;
        Timeline currentTimeline = playbackController.getCurrentTimeline();
        int currentPeriodIndex = playbackController.getCurrentPeriodIndex();
        // An empty timeline has no period to ask for, so uid becomes null. No handle can then
        // match, because isMatchingPeriod compares with periodUid.equals(null).
        Object uid = currentTimeline.isEmpty() ? null : currentTimeline.getUidOfPeriod(currentPeriodIndex);
        // During an ad, or with no timeline, there is no content position to place in an ad group,
        // so -1 is used.
        if (playbackController.isPlayingAd() || currentTimeline.isEmpty()) {
            adGroupIndex = -1;
        } else {
            // getPeriod fills timelinePeriod before the argument is evaluated, so
            // positionInWindowUs is read from the current period. The player position is converted
            // by Util2.msToUs and shifted by that offset to get a position within the period, then
            // looked up as an ad group index.
            adGroupIndex = currentTimeline.getPeriod(currentPeriodIndex, timelinePeriod, false).getAdGroupIndexForPositionUs(Util2.msToUs(playbackController.getCurrentPosition()) - timelinePeriod.positionInWindowUs);
        }
        for (int i = 0; i < periodQueue.size(); i++) {
            MediaPeriodHandle candidate = (MediaPeriodHandle) periodQueue.get(i);
            if (isMatchingPeriod(candidate, uid, playbackController.isPlayingAd(), playbackController.getCurrentAdGroupIndex(), playbackController.getCurrentAdIndexInAdGroup(), adGroupIndex)) {
                return candidate;
            }
        }
        // This reaches the fallback handle only when the queue is empty, the handle is not null
        // and it matches the same current-period data used in the loop.
        if (!periodQueue.isEmpty() || mediaPeriodHandle == null || !isMatchingPeriod(mediaPeriodHandle, uid, playbackController.isPlayingAd(), playbackController.getCurrentAdGroupIndex(), playbackController.getCurrentAdIndexInAdGroup(), adGroupIndex)) {
            return null;
        }
        return mediaPeriodHandle;
    }

    /**
     * Builds a three-layer rating-bar drawable from the full-star and half-star icons, sized to
     * the dimension resource i. A BitmapDrawable whose size is already exactly right is reused.
     * Any other drawable is drawn into a new ARGB_8888 square bitmap of that size first, so every
     * layer ends up as a bitmap of equal size.
     */
    public static LayerDrawable createProgressDrawable(ResourceManagerInternal resourceManager, Context context, int i) {
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(i);
        Drawable drawable = resourceManager.getDrawable(context, R.drawable.abc_star_black_48dp);
        Drawable secondaryDrawable = resourceManager.getDrawable(context, R.drawable.abc_star_half_black_48dp);
        BitmapDrawable backgroundDrawable;
        BitmapDrawable progressDrawable;
        if (drawable instanceof BitmapDrawable && drawable.getIntrinsicWidth() == dimensionPixelSize
                && drawable.getIntrinsicHeight() == dimensionPixelSize) {
            backgroundDrawable = (BitmapDrawable) drawable;
            // The progress layer wraps the same bitmap in a separate BitmapDrawable, so the
            // repeating tile mode set below changes only that layer and not the background.
            progressDrawable = new BitmapDrawable(backgroundDrawable.getBitmap());
        } else {
            Bitmap createBitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(createBitmap);
            // Bounds must be set before draw, or the drawable would paint at its previous bounds
            // instead of filling the new square bitmap.
            drawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            drawable.draw(canvas);
            backgroundDrawable = new BitmapDrawable(createBitmap);
            progressDrawable = new BitmapDrawable(createBitmap);
        }
        // Only the progress layer repeats horizontally, which lets one star bitmap fill the width
        // shown for the current rating.
        progressDrawable.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable secondaryProgressDrawable;
        if (secondaryDrawable instanceof BitmapDrawable && secondaryDrawable.getIntrinsicWidth() == dimensionPixelSize
                && secondaryDrawable.getIntrinsicHeight() == dimensionPixelSize) {
            secondaryProgressDrawable = (BitmapDrawable) secondaryDrawable;
        } else {
            Bitmap createBitmap2 = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(createBitmap2);
            secondaryDrawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            secondaryDrawable.draw(canvas2);
            secondaryProgressDrawable = new BitmapDrawable(createBitmap2);
        }
        // Layer order is background, secondary progress, progress. The standard android ids set
        // below let a progress bar find each layer by id, not by position.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable, secondaryProgressDrawable, progressDrawable});
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * Requires the handle's periodUid to equal obj, and throws NullPointerException if periodUid
     * is null. While an ad plays (z), the ad group i and index i2 must both match. For content,
     * the handle must carry no ad group (-1), and its timelineIndex must equal i3. Example:
     * content with computed index 2 matches a handle with adGroupIndex -1 and timelineIndex 2, and
     * fails for timelineIndex 1.
     */
    public static boolean isMatchingPeriod(MediaPeriodHandle mediaPeriodHandle, Object obj, boolean z, int i, int i2, int i3) {
        if (!mediaPeriodHandle.periodUid.equals(obj)) {
            return false;
        }
        int adGroupIndex = mediaPeriodHandle.adGroupIndex;
        if (z && adGroupIndex == i && mediaPeriodHandle.adIndexInAdGroup == i2) {
            return true;
        }
        return !z && adGroupIndex == -1 && mediaPeriodHandle.timelineIndex == i3;
    }

    /**
     * mutate is called first so the color filter lands on this drawable's own state and not on
     * other drawables that share the same resource state. A null mode falls back to
     * DrawableTintHelper.DEFAULT_MODE.
     */
    public static void tintDrawable(Drawable drawable, int i, PorterDuff.Mode mode) {
        drawable.mutate().setColorFilter(DrawableTintHelper.getPorterDuffColorFilter(i, mode == null ? DrawableTintHelper.DEFAULT_MODE : mode));
    }

    /**
     * Null handles are ignored. A handle whose period uid still exists in the new timeline is
     * mapped to that timeline. Otherwise it keeps the timeline recorded for it in the current
     * names map. If it has neither, it is left out of the new map.
     */
    public void addPeriodIfPresent(MapBuilder builder, MediaPeriodHandle mediaPeriodHandle, Timeline timeline) {
        if (mediaPeriodHandle == null) {
            return;
        }
        if (timeline.getIndexOfPeriod(mediaPeriodHandle.periodUid) != -1) {
            builder.putEntry(mediaPeriodHandle, timeline);
        } else {
            // This reads the map that was in place before the current rebuild, because
            // updateSelectedPeriods replaces names only after every handle has been added.
            Timeline knownTimeline = (Timeline) ((ArrayImmutableMap) this.names).get(mediaPeriodHandle);
            if (knownTimeline != null) {
                builder.putEntry(mediaPeriodHandle, knownTimeline);
            }
        }
    }

    /**
     * Searches the adapter factories for one that accepts the return type. Each factory gets this
     * instance so it can call back for further lookups. The first non-null adapter wins. If
     * nothing accepts the type, an IllegalArgumentException names the type and every factory
     * tried.
     */
    public CallAdapter nextCallAdapter(Type type, Annotation[] annotationArr) {
        Objects.requireNonNull(type, "returnType == null");
        Objects.requireNonNull(annotationArr, "annotations == null");
        List list = (List) this.adapters;
        // A null entry in the list acts as a marker, and the search begins just after the first
        // one. With no null entry, indexOf gives -1 and the search starts at 0. Example: [A, null,
        // B] gives start 2, so only B is asked.
        int start = list.indexOf(null) + 1;
        int size = list.size();
        for (int i = start; i < size; i++) {
            CallAdapter createAdapter = ((sytafen.retrofit2.CallAdapterFactory) list.get(i)).get(type, annotationArr, this);
            if (createAdapter != null) {
                return createAdapter;
            }
        }
        StringBuilder sb = new StringBuilder("Could not locate call adapter for ");
        sb.append(type);
        sb.append(".\n");
        sb.append("  Tried:");
        int size2 = list.size();
        // The error message lists the same range the search used, starting after any null marker.
        for (int i2 = start; i2 < size2; i2++) {
            sb.append("\n   * ");
            sb.append(((sytafen.retrofit2.CallAdapterFactory) list.get(i2)).getClass().getName());
        }
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Creates the NetworkApi implementation as a java.lang.reflect.Proxy backed by a
     * ServiceMethodHandler that holds this instance. Before that it walks the interface and,
     * breadth-first, all its super-interfaces, and throws IllegalArgumentException as soon as one
     * declares type parameters. A non-interface NetworkApi is rejected at once.
     */
    public Object createApi() {
        if (NetworkApi.class.isInterface()) {
            ArrayDeque arrayDeque = new ArrayDeque<>(1);
            arrayDeque.add(NetworkApi.class);
            while (!arrayDeque.isEmpty()) {
                Class cls = (Class) arrayDeque.removeFirst();
                if (cls.getTypeParameters().length != 0) {
                    StringBuilder sb = new StringBuilder("Type parameters are unsupported on ");
                    sb.append(cls.getName());
                    // When the generic type is an inherited interface and not NetworkApi itself,
                    // the message also names NetworkApi, so the caller can see which declaration
                    // pulled it in.
                    if (cls != NetworkApi.class) {
                        sb.append(" which is an interface of ");
                        sb.append(NetworkApi.class.getName());
                    }
                    throw new IllegalArgumentException(sb.toString());
                }
                // Adding each interface's parents to the queue extends the type-parameter check to
                // the whole hierarchy, not just the top interface.
                Collections.addAll(arrayDeque, cls.getInterfaces());
            }
            return Proxy.newProxyInstance(NetworkApi.class.getClassLoader(), new Class[]{NetworkApi.class}, new ServiceMethodHandler(this));
        }
        throw new IllegalArgumentException("API declarations must be interfaces.");
    }

    /**
     * Maps a drawable id to its tint list, and the first matching rule wins. Fixed ids are checked
     * before the lookup tables, and the seek-bar thumb last. Ids with no rule return null, which
     * leaves the drawable untinted. The tables come from the fields set by the no-argument
     * constructor.
     */
    public ColorStateList getTintList(Context context, int i) {
        if (i == R.drawable.abc_edit_text_material) {
            return PermissionChecker.getColorStateList(context, R.color.abc_tint_edittext);
        }
        if (i == R.drawable.abc_switch_track_mtrl_alpha) {
            return PermissionChecker.getColorStateList(context, R.color.abc_tint_switch_track);
        }
        if (i == R.drawable.abc_switch_thumb_material) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList thumbColors = ThemeColors.getThemeAttrColorStateList(context, R.attr.colorSwitchThumbNormal);
            // A stateful thumb color list from the theme supplies the disabled color directly;
            // getColorForState returns 0 if no entry matches. Without such a list, the disabled
            // color is derived with getDisabledThemeAttrColor instead. Checked uses
            // colorControlActivated in both cases.
            if (thumbColors != null && thumbColors.isStateful()) {
                states[0] = ThemeColors.DISABLED_STATE_SET;
                colors[0] = thumbColors.getColorForState(states[0], 0);
                states[1] = ThemeColors.CHECKED_STATE_SET;
                colors[1] = ThemeColors.getThemeAttrColor(context, R.attr.colorControlActivated);
                states[2] = ThemeColors.EMPTY_STATE_SET;
                colors[2] = thumbColors.getDefaultColor();
            } else {
                states[0] = ThemeColors.DISABLED_STATE_SET;
                colors[0] = ThemeColors.getDisabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
                states[1] = ThemeColors.CHECKED_STATE_SET;
                colors[1] = ThemeColors.getThemeAttrColor(context, R.attr.colorControlActivated);
                states[2] = ThemeColors.EMPTY_STATE_SET;
                colors[2] = ThemeColors.getThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
            }
            return new ColorStateList(states, colors);
        }
        if (i == R.drawable.abc_btn_default_mtrl_shape) {
            return createColorStateList(context, ThemeColors.getThemeAttrColor(context, R.attr.colorButtonNormal));
        }
        if (i == R.drawable.abc_btn_borderless_material) {
            // Borderless buttons pass base color 0, which is fully transparent in ARGB, so the
            // disabled, pressed and focused entries are the only colors that come from the theme.
            return createColorStateList(context, 0);
        }
        if (i == R.drawable.abc_btn_colored_material) {
            return createColorStateList(context, ThemeColors.getThemeAttrColor(context, R.attr.colorAccent));
        }
        if (i == R.drawable.abc_spinner_mtrl_am_alpha || i == R.drawable.abc_spinner_textfield_background_material) {
            return PermissionChecker.getColorStateList(context, R.color.abc_tint_spinner);
        }
        // typeList, adapters and filters are int arrays only for instances built by the
        // no-argument constructor. There only adapters holds ids, so the other two checks fall
        // through.
        if (containsInt(i, (int[]) this.typeList)) {
            return ThemeColors.getThemeAttrColorStateList(context, R.attr.colorControlNormal);
        }
        if (containsInt(i, (int[]) this.adapters)) {
            return PermissionChecker.getColorStateList(context, R.color.abc_tint_default);
        }
        if (containsInt(i, (int[]) this.filters)) {
            return PermissionChecker.getColorStateList(context, R.color.abc_tint_btn_checkable);
        }
        if (i == R.drawable.abc_seekbar_thumb_material) {
            return PermissionChecker.getColorStateList(context, R.color.abc_tint_seek_thumb);
        }
        return null;
    }

    /**
     * Finds the first converter factory, after any null marker, that returns a request-body
     * converter for the type. Only the method annotations are null-checked. Neither annotation
     * array is passed to the factories, which receive the type alone. On failure it throws
     * IllegalArgumentException listing the factories tried.
     */
    public Converter nextRequestBodyConverter(Type type, Annotation[] annotationArr, Annotation[] annotationArr2) {
        Objects.requireNonNull(type, "type == null");
        Objects.requireNonNull(annotationArr2, "methodAnnotations == null");
        List list = (List) this.converters;
        int start = list.indexOf(null) + 1;
        int size = list.size();
        for (int i = start; i < size; i++) {
            Converter createRequestBodyConverter = ((ConverterFactory) list.get(i)).requestBodyConverter(type);
            if (createRequestBodyConverter != null) {
                return createRequestBodyConverter;
            }
        }
        StringBuilder sb = new StringBuilder("Could not locate RequestBody converter for ");
        sb.append(type);
        sb.append(".\n");
        sb.append("  Tried:");
        int size2 = list.size();
        for (int i2 = start; i2 < size2; i2++) {
            sb.append("\n   * ");
            sb.append(((ConverterFactory) list.get(i2)).getClass().getName());
        }
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Same search rule as for request bodies, but each factory also gets the annotations and this
     * instance, so it can look up other converters in turn. The first non-null result wins.
     */
    public Converter nextResponseBodyConverter(Type type, Annotation[] annotationArr) {
        Objects.requireNonNull(type, "type == null");
        Objects.requireNonNull(annotationArr, "annotations == null");
        List list = (List) this.converters;
        int start = list.indexOf(null) + 1;
        int size = list.size();
        for (int i = start; i < size; i++) {
            Converter createResponseBodyConverter = ((ConverterFactory) list.get(i)).responseBodyConverter(type, annotationArr, this);
            if (createResponseBodyConverter != null) {
                return createResponseBodyConverter;
            }
        }
        StringBuilder sb = new StringBuilder("Could not locate ResponseBody converter for ");
        sb.append(type);
        sb.append(".\n");
        sb.append("  Tried:");
        int size2 = list.size();
        for (int i2 = start; i2 < size2; i2++) {
            sb.append("\n   * ");
            sb.append(((ConverterFactory) list.get(i2)).getClass().getName());
        }
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Requires a non-null type, then calls getClass on every factory in the whole list, including
     * any before a null marker. It returns nothing, and because of the getClass calls every entry
     * must be non-null.
     */
    public void checkConverters(Type type, Annotation[] annotationArr) {
        Objects.requireNonNull(type, "type == null");
        List list = (List) this.converters;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((ConverterFactory) list.get(i)).getClass();
        }
    }

    /**
     * Rebuilds the period-to-timeline map after a timeline change. With an empty queue it
     * considers the handles in adapters, filters and converters, in that order. With a queued list
     * it takes every queued handle, then converters if the queue does not already hold it. Each
     * handle is kept through addPeriodIfPresent, so periods no longer in the new timeline keep
     * their last known timeline.
     */
    public void updateSelectedPeriods(Timeline timeline) {
        MapBuilder builder = new MapBuilder(4);
        if (((ImmutableList) this.typeList).isEmpty()) {
            addPeriodIfPresent(builder, (MediaPeriodHandle) this.adapters, timeline);
            // The equality checks stop the same handle from being put into the builder twice when
            // two of these fields refer to equal handles.
            if (!Objects.equals((MediaPeriodHandle) this.filters, (MediaPeriodHandle) this.adapters)) {
                addPeriodIfPresent(builder, (MediaPeriodHandle) this.filters, timeline);
            }
            if (!Objects.equals((MediaPeriodHandle) this.converters, (MediaPeriodHandle) this.adapters) && !Objects.equals((MediaPeriodHandle) this.converters, (MediaPeriodHandle) this.filters)) {
                addPeriodIfPresent(builder, (MediaPeriodHandle) this.converters, timeline);
            }
        } else {
            for (int i = 0; i < ((ImmutableList) this.typeList).size(); i++) {
                addPeriodIfPresent(builder, (MediaPeriodHandle) ((ImmutableList) this.typeList).get(i), timeline);
            }
            if (!((ImmutableList) this.typeList).contains((MediaPeriodHandle) this.converters)) {
                addPeriodIfPresent(builder, (MediaPeriodHandle) this.converters, timeline);
            }
        }
        // names is assigned only after building, so every addPeriodIfPresent call above reads the
        // previous map.
        this.names = builder.build();
    }

    /**
     * Turns one scan result into a device event. Results are rate-limited per MAC, and nameless
     * results are dropped. The advertisement records are parsed, and name and byte-prefix rules
     * set the service list and a route code. The result must then match the whitelist or a byte
     * pattern. Matched results are classified into a payload, and each result of a known type is
     * cached, logged and posted; unknown types are only logged. Every return before the end drops
     * the result without an event.
     */
    @Override
    public void invoke() {
        // In this role the handler comes from filters, the name from values, the MAC from names,
        // the advertisement bytes from converters and the RSSI from adapters.
        BleHandler bleHandler = (BleHandler) this.filters;
        HashMap retryCounts = bleHandler.macRetryCounts;
        String mac = (String) this.names;
        boolean containsKey = retryCounts.containsKey(mac);
        // headerWord is computed before any early return and is used only when the replacement
        // manufacturer payload is built further down.
        int headerWord = a_2.swapBytes(0);
        if (containsKey) {
            int intValue = (Integer) bleHandler.macRetryCounts.get(mac);
            // A MAC already in macRetryCounts is ignored while its count is below 3. The count and
            // a step of 1 go to TextTruncator.updateRetryCount. Once the stored count reaches 3,
            // the entry is removed and this scan is processed normally.
            if (intValue < 3) {
                LogUtil.logInfo("BleHanlder", f_2.h(intValue, "filter ota device ,count="));
                TextTruncator.updateRetryCount(intValue, 1, bleHandler.macRetryCounts, mac);
                return;
            }
            bleHandler.macRetryCounts.remove(mac);
        }
        String name = (String) this.values;
        // A missing or empty local name ends processing here; it is logged at debug level together
        // with the MAC.
        if (name == null || name.length() == 0) {
            LogUtil.logDebug("BleHanlder", "no local name ,filter, ", mac);
            return;
        }
        // The upper-case MAC becomes the payload display name and the address compared against
        // searchingMacs near the end.
        String upperMac = mac.toUpperCase();
        name.startsWith("wliot.");
        ArrayList serviceUuids = new ArrayList<>();
        ArrayList manufacturerData = new ArrayList<>();
        HashMap serviceData = new HashMap<>();
        String deviceId = null;
        byte[] advertData = (byte[]) this.converters;
        byte[] scanData;
        // Empty or missing advertisement bytes skip parsing, which leaves no parsed UUIDs, no
        // manufacturer data and no service data.
        if (advertData != null && advertData.length > 0) {
            // Advertisement records: length byte, type byte, then the data.
            ByteReader reader = ByteReader.wrap(Arrays.copyOf(advertData, advertData.length));
            int total = advertData.length;
            scanData = null;
            while (true) {
                if (reader.position.intValue() >= total) {
                    break;
                }
                int length = reader.readByte();
                // The stored length counts the type byte plus the data, so each branch below
                // subtracts one to get the data size. A zero length, or a record that would run
                // past the end, stops parsing and ignores the rest. Example: bytes 05 FF 01 02 03
                // 04 give length 5 and four manufacturer data bytes.
                if (length <= 0 || reader.position.intValue() + length > total) {
                    break;
                }
                int adType = reader.readByte();
                // Types 2 and 3, the incomplete and complete 16-bit service UUID lists in the
                // Bluetooth advertising format, are handled in the final else branch. All other
                // types are dispatched here.
                if (adType != 3 && adType != 2) {
                    // Type 254 records are skipped by moving the position past their data.
                    if (adType == 254) {
                        length--;
                        reader.position = reader.position.intValue() + length;
                    } else if (adType == 255) {
                        // Manufacturer-specific records (type 255) are collected in order.
                        // scanData ends up holding the last one read, which later rules treat as
                        // the main payload.
                        if (--length > 0) {
                            scanData = new byte[length];
                            reader.readBytes(scanData, length);
                            manufacturerData.add(scanData);
                        }
                    } else if (adType == 9) {
                        // Complete local name records (type 9) are read, so the position moves
                        // past them, but the decoded text is not stored.
                        if (--length > 0) {
                            byte[] nameBytes = new byte[length];
                            reader.readBytes(nameBytes, length);
                            try {
                                new String(nameBytes, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (adType == 22) {
                        // A service data record needs at least two data bytes. Its 16-bit UUID
                        // arrives least significant byte first and is swapped before being turned
                        // into the hex map key. The remaining length - 3 bytes are the value.
                        // Example: length 6 gives a 2-byte UUID and a 3-byte value.
                        if (length - 1 >= 2) {
                            byte[] uuid = new byte[2];
                            reader.readBytes(uuid, 2);
                            byte swap = uuid[1];
                            uuid[1] = uuid[0];
                            uuid[0] = swap;
                            length -= 3;
                            if (length > 0) {
                                byte[] value = new byte[length];
                                reader.readBytes(value, length);
                                serviceData.put(a_2.toHexPairs(uuid), value);
                            }
                        }
                    } else if (adType == 1) {
                        // Flags records (type 1) have their single data byte consumed and
                        // discarded.
                        reader.readByte();
                    } else {
                        // Any other type is skipped. The type byte is already read, so only length
                        // - 1 bytes remain.
                        reader.position = reader.position.intValue() + length - 1;
                    }
                } else {
                    length--;
                    // Each 16-bit UUID takes two bytes, so a record of length 5 has 4 data bytes
                    // and adds two entries to serviceUuids.
                    int count = length / 2;
                    for (int i = 0; i < count; i++) {
                        serviceUuids.add(String.format("", Integer.valueOf(reader.readShort())));
                    }
                }
            }
        } else {
            scanData = null;
        }
        ArrayList services;
        // When exactly two manufacturer records are present, the second becomes scanData and the
        // service list becomes a single fixed entry. The first record is kept for the prefix check
        // further down.
        if (manufacturerData.size() == 2) {
            scanData = (byte[]) manufacturerData.get(1);
            services = new ArrayList<>();
            services.add("");
        } else {
            services = (ArrayList) this.typeList;
        }
        int category;
        // For the fixed name compared here, a 10-byte payload starting 4, 5 has its first two
        // bytes rewritten to -84, 96. That lead byte later passes the -84 check used for generic
        // scale classification. The service list is replaced, and category 2 is set.
        if (name.equalsIgnoreCase("") && scanData != null && scanData.length == 10 && scanData[0] == 4 && scanData[1] == 5) {
            scanData[0] = -84;
            scanData[1] = 96;
            services = new ArrayList<>();
            services.add("");
            category = 2;
        } else {
            category = 0;
        }
        int deviceKind;
        // For names with the prefix tested here, service data must hold the required UUID key or
        // the result is dropped. Route code 243 then sends it to the model lookup below.
        if (name.startsWith("wliot.") && serviceData.size() > 0) {
            if (!serviceData.containsKey("")) {
                return;
            }
            services = new ArrayList<>();
            services.add("");
            deviceKind = 243;
        } else {
            // For names with the prefix tested here, the payload must be longer than 6 bytes. Its
            // first six bytes are reversed and a replacement manufacturer payload is built. Any
            // other name leaves scanData as parsed.
            if (name.startsWith("")) {
                if (scanData == null || scanData.length <= 6) {
                    return;
                }
                ByteReader macReader = ByteReader.wrap(scanData);
                byte[] macBytes = new byte[6];
                macReader.readBytes(macBytes, 6);
                byte[] reversedMac = new byte[6];
                for (int i = 0; i < 6; i++) {
                    // Reverses the six address bytes, so bytes 01 02 03 04 05 06 become 06 05 04
                    // 03 02 01.
                    reversedMac[i] = macBytes[5 - i];
                }
                services = new ArrayList<>();
                services.add("");
                HashMap weightScaleNames = new HashMap<>();
                HashMap skipNames = new HashMap<>();
                weightScaleNames.put("", "ICWeightScaleV3Worker");
                weightScaleNames.put("", "ICWeightScaleV3Worker");
                weightScaleNames.put("", "ICWeightScaleV3Worker");
                weightScaleNames.put("", "ICWeightScaleV3Worker");
                skipNames.put("", "ICSkipWorker");
                skipNames.put("", "ICSkipWorker");
                skipNames.put("", "ICSkipWorker");
                skipNames.put("", "ICSkipWorker");
                // Builds a replacement manufacturer payload around the reversed MAC.
                Integer capacity = 40;
                ByteReader writer = new ByteReader();
                writer.limit = writer.position = 0;
                writer.bigEndian = false;
                writer.autoExpand = true;
                writer.capacity = capacity;
                writer.buffer = new byte[40];
                writer.writeByte((byte) -84);
                // The writer starts with lead byte -84. The first weight-scale key found in the
                // name appends 40, the reversed address and a 4-byte word built from headerWord.
                // Then the first skip key found appends 96 and the reversed address. Each loop
                // stops after its first match.
                for (String key : (Set<String>) weightScaleNames.keySet()) {
                    if (!name.contains(key)) {
                        continue;
                    }
                    writer.writeByte((byte) 40);
                    writer.writeBytes(reversedMac);
                    // If fewer than five bytes remain in the buffer, it grows by 128 when
                    // auto-expansion is on. After the lead byte, marker and address the position
                    // is 8, and 8 + 4 is far below the 40-byte capacity.
                    if (writer.position.intValue() + 4 >= writer.capacity.intValue()) {
                        if (!writer.autoExpand) {
                            break;
                        }
                        writer.expand(128);
                    }
                    int packed;
                    if (!writer.bigEndian) {
                        // With bigEndian set false above, the word repeats headerWord in its upper
                        // and lower 16 bits.
                        packed = headerWord << 16 | headerWord;
                    } else {
                        packed = 0;
                    }
                    // The four bytes are stored directly into the buffer, most significant first,
                    // bypassing the writer's own methods. That is why the position is advanced by
                    // hand and updateLength is called before limit is read below.
                    writer.buffer[writer.position.intValue()] = (byte) ((~0xffffff & packed) >> 24);
                    writer.buffer[writer.position.intValue() + 1] = (byte) ((0xff0000 & packed) >> 16);
                    writer.buffer[writer.position.intValue() + 2] = (byte) ((0xff00 & packed) >> 8);
                    writer.buffer[writer.position.intValue() + 3] = (byte) (packed & 0xff);
                    writer.position = writer.position.intValue() + 4;
                    writer.updateLength();
                    break;
                }
                for (String key : (Set<String>) skipNames.keySet()) {
                    if (name.contains(key)) {
                        writer.writeByte((byte) 96);
                        writer.writeBytes(reversedMac);
                        break;
                    }
                }
                // A payload below 8 bytes is dropped. A weight-scale match alone writes 1 + 1 + 6
                // + 4 = 12 bytes, a skip match alone writes 1 + 1 + 6 = 8, and no match writes
                // only the lead byte.
                if (writer.limit.intValue() < 8) {
                    return;
                }
                // The first limit bytes of the buffer become the new scanData that classification
                // below uses.
                int size = writer.limit;
                if (size > writer.limit.intValue()) {
                    scanData = null;
                } else {
                    scanData = new byte[size];
                    System.arraycopy(writer.buffer, 0, scanData, 0, size);
                }
                serviceUuids = services;
            }
            // Every path outside the first prefix branch starts with route code 0; the rules that
            // follow can still change it.
            deviceKind = 0;
        }
        // For the fixed name compared here, a 20-byte payload starting -3, -3 gets route code 6,
        // which later becomes a connecting fat scale.
        if (name.equalsIgnoreCase("Shouba") && scanData != null && scanData.length == 20 && scanData[0] == -3 && scanData[1] == -3) {
            services = new ArrayList<>();
            services.add("");
            deviceKind = 6;
        }
        // Names with this prefix get a fixed one-entry service list. Names containing the same
        // text are later forced to match with route code 100.
        if (name.startsWith("InBody")) {
            services = new ArrayList<>();
            services.add("");
        }
        // A null list is possible only if the constructor passed null and no rule above replaced
        // it; the UUIDs parsed from the advertisement are used instead.
        if (services == null) {
            services = serviceUuids;
        }
        if (name.startsWith("Mi Smart Band") || name.startsWith("Amazfit")) {
            services.add("");
        }
        // Only payloads of at least 7 bytes are checked. With two manufacturer records the first
        // record is checked, and it must itself have at least 7 bytes or the result is dropped.
        // Its first 7 bytes, as hex without spaces, select route code 241 or 242, or add a service
        // when the list already contains a given entry.
        if (scanData != null && scanData.length >= 7) {
            byte[] header;
            if (manufacturerData.size() == 2) {
                header = (byte[]) manufacturerData.get(0);
            } else {
                header = scanData;
            }
            if (header.length < 7) {
                return;
            }
            byte[] prefix = new byte[7];
            System.arraycopy(header, 0, prefix, 0, 7);
            String prefixHex = a_2.toHexPairs(prefix).replace(" ", "");
            if (prefixHex.equalsIgnoreCase("")) {
                services.add("");
                deviceKind = 241;
            } else if (prefixHex.equalsIgnoreCase("")) {
                services.add("");
                deviceKind = 242;
            } else if (prefixHex.startsWith("") && services.contains("")) {
                services.add("");
            }
        }
        boolean matched;
        boolean connectScale;
        boolean broadcastScale;
        boolean withTemperature;
        // With a non-empty service list, the result matches when any entry in the shared whitelist
        // equals a service, ignoring case. The first hit ends both loops. For one whitelisted
        // entry, a 16-byte payload ending -84, 38 is reordered to bytes 14–15, then 8–13, then
        // 0–7.
        if (services.size() > 0) {
            matched = false;
            for (String allowed : (ArrayList<String>) RecognitionManager.getSharedInstance().whiteList) {
                Iterator iterator = services.iterator();
                while (iterator.hasNext()) {
                    if (!allowed.equalsIgnoreCase((String) iterator.next())) {
                        continue;
                    }
                    if (allowed.equalsIgnoreCase("") && scanData != null && scanData.length == 16) {
                        byte[] reordered = new byte[16];
                        if (scanData[14] == -84 && scanData[15] == 38) {
                            System.arraycopy(scanData, 14, reordered, 0, 2);
                            System.arraycopy(scanData, 8, reordered, 2, 6);
                            System.arraycopy(scanData, 0, reordered, 8, 8);
                            scanData = reordered;
                        }
                    }
                    matched = true;
                    break;
                }
                if (matched) {
                    break;
                }
            }
            // Names containing this text are accepted even without a whitelist hit, and get route
            // code 100.
            if (name.contains("InBody")) {
                deviceKind = 100;
                matched = true;
            }
            connectScale = false;
            broadcastScale = false;
            withTemperature = true;
        } else if (scanData != null && scanData.length > 5) {
            if (scanData[0] == -68 && scanData[1] == 1 && (name.equalsIgnoreCase("") || name.equalsIgnoreCase(""))) {
                matched = true;
                connectScale = true;
                broadcastScale = false;
                withTemperature = true;
            } else if (scanData[0] == -68 && services.size() == 0) {
                ProtocolFrame frame = bleHandler.protocol.parseFrame(scanData);
                List records;
                if (frame.type == 2 && (records = bleHandler.protocol.extractRecords(frame.payload)) != null && records.size() > 0) {
                    // The first decoded record's temp value decides whether the broadcast scale is
                    // later typed with or without temperature.
                    withTemperature = ((Integer) ((Map) records.get(0)).get("temp")).intValue() != 0;
                    matched = true;
                    broadcastScale = true;
                } else {
                    matched = false;
                    broadcastScale = false;
                    withTemperature = true;
                }
                connectScale = false;
            } else {
                byte first = scanData[0];
                if (first == -84 || first == -54) {
                    // Isolates bit 6 of the second byte. Example: 0x40 gives 1, so the result
                    // matches; 0x80 gives 0, so it does not.
                    int connectBit = (scanData[1] & 0x40) >> 6;
                    matched = (connectBit < 0 ? -connectBit : connectBit) == 1;
                } else {
                    matched = false;
                }
                connectScale = false;
                broadcastScale = false;
                withTemperature = true;
            }
        } else {
            matched = false;
            connectScale = false;
            broadcastScale = false;
            withTemperature = true;
        }
        // A result that matched neither the whitelist nor a byte rule ends here without any log or
        // event.
        if (!matched) {
            return;
        }
        DisconnectPayload payload = new DisconnectPayload();
        payload.rssi = (Integer) this.adapters;
        // Every service in the list is checked, so a later entry can override an earlier one. One
        // fixed entry sets category 1, and another sets route code 6157, which later becomes a
        // heart-rate device.
        for (String service : (ArrayList<String>) services) {
            if (service.equalsIgnoreCase("")) {
                category = 1;
            } else if (service.equalsIgnoreCase("")) {
                deviceKind = 6157;
            }
        }
        DeviceType unknownType = DeviceType.ICDeviceTypeUnKnown;
        // Route code 243 reads the service data little-endian: it skips 2 bytes, takes a 16-bit
        // model id and skips one more byte, so at least 5 bytes are needed. The model id must be
        // present in the shared model table. Otherwise the result is dropped.
        if (deviceKind == 243) {
            byte[] serviceBytes = (byte[]) serviceData.get("");
            if (serviceBytes == null || serviceBytes.length < 5) {
                return;
            }
            ByteReader reader = ByteReader.wrap(serviceBytes);
            reader.bigEndian = false;
            reader.readShort();
            int modelId = reader.readShort();
            reader.readByte();
            HashMap models = (HashMap) RecognitionManager.getSharedInstance().handler;
            DeviceDescriptor descriptor;
            if (!models.containsKey(modelId)) {
                descriptor = null;
            } else {
                descriptor = (DeviceDescriptor) models.get(modelId);
            }
            if (descriptor == null) {
                return;
            }
            payload.type = descriptor.deviceType;
            payload.communicationType = descriptor.communicationType;
            payload.sequence = descriptor.sequence;
            payload.flags = 0;
        } else {
            DeviceCommunicationType connectType = DeviceCommunicationType.ICDeviceCommunicationTypeConnect;
            DeviceType skipType = DeviceType.ICDeviceTypeSkip;
            // Route code 242 needs a name of exactly three dash-separated parts that also starts
            // with the prefix checked here; anything else is dropped. The result becomes a
            // connecting skip device.
            if (deviceKind == 242) {
                if (name.split("-").length != 3) {
                    return;
                }
                payload.flags = -268435457;
                if (!name.startsWith("galviLio-S2P-")) {
                    return;
                }
                payload.communicationType = connectType;
                payload.type = skipType;
            } else {
                int maxSubtype = 65535;
                // Route code 241 also needs a three-part dash name. Names without the prefix
                // checked next still become a connecting skip device, with only the default flags
                // and subtype.
                if (deviceKind == 241) {
                    if (name.split("-").length != 3) {
                        return;
                    }
                    payload.flags = -268435457;
                    if (name.startsWith("galviLio-S2S-")) {
                        if (RecognitionManager.getSharedInstance().state == 2) {
                            payload.flags = -268435459;
                        }
                        byte[] firstData = (byte[]) manufacturerData.get(0);
                        // The subtype is taken from byte 10 of the first manufacturer record, read
                        // as 0–255, only when a second record starts -84, 102. In that case the
                        // first record must be longer than 10 bytes or the result is dropped.
                        // Without that second record the subtype is 65535.
                        if (manufacturerData.size() >= 2) {
                            byte[] secondData = (byte[]) manufacturerData.get(1);
                            if (secondData.length > 1 && secondData[0] == -84 && secondData[1] == 102) {
                                if (firstData.length <= 10) {
                                    return;
                                }
                                byte byte7 = firstData[7];
                                byte byte8 = firstData[8];
                                byte byte9 = firstData[9];
                                int subtypeValue = firstData[10] & 0xff;
                                payload.subtype = subtypeValue != -1 ? subtypeValue : maxSubtype;
                                // In shared state 2 this route also overrides sequence with 6,
                                // after flags were already changed above for the same state.
                                if (RecognitionManager.getSharedInstance().state == 2) {
                                    payload.sequence = 6;
                                }
                            } else {
                                payload.subtype = 65535;
                            }
                        } else {
                            payload.subtype = 65535;
                        }
                    }
                    payload.communicationType = connectType;
                    payload.type = skipType;
                } else {
                    DeviceType fatScaleType = DeviceType.ICDeviceTypeFatScale;
                    if (deviceKind == 6) {
                        payload.flags = 6;
                        payload.communicationType = connectType;
                        payload.type = fatScaleType;
                    } else if (deviceKind == 6157) {
                        payload.flags = 6157;
                        payload.communicationType = connectType;
                        payload.type = DeviceType.ICDeviceTypeHR;
                        payload.sequence = 6157;
                        payload.displayName = upperMac;
                    } else if (deviceKind == 100) {
                        payload.flags = 100;
                        payload.communicationType = connectType;
                        payload.type = fatScaleType;
                        payload.sequence = 4;
                    } else if (connectScale) {
                        payload.flags = 3;
                        payload.communicationType = connectType;
                        payload.type = fatScaleType;
                    } else {
                        DeviceType temperatureType = DeviceType.ICDeviceTypeFatScaleWithTemperature;
                        DeviceCommunicationType broadcastType = DeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
                        // Results that did not come from a protocol frame are decoded from their
                        // own bytes. The lead byte must be 172 or 202, or the result is dropped.
                        if (!broadcastScale) {
                            if (scanData == null || scanData.length == 0) {
                                return;
                            }
                            ByteReader reader = ByteReader.wrap(scanData);
                            int head = reader.readByte();
                            if (head != 172 && head != 202) {
                                return;
                            }
                            // Info byte: broadcast bit, device class and protocol version.
                            int info = reader.readByte();
                            // Bit 7 of the info byte selects broadcast, bits 4–6 give the device
                            // class, and bits 0–3 the version. Example: 0x21 gives broadcast bit
                            // 0, class 2, version 1, which becomes a connecting fat scale with
                            // temperature and sequence 1.
                            int protocolType = info & 0xff;
                            int broadcastBit = (info & 0x80) >> 7;
                            if (broadcastBit < 0) {
                                broadcastBit = -broadcastBit;
                            }
                            int deviceClass = (info & 0x70) >> 4;
                            int version = info & 0xf;
                            // For class 0 the whole info byte, 0–15 or 128–143, picks the
                            // protocol. Values 0 and 1 broadcast with flags 2, and every other
                            // value connects. Values 0 and 2 mean fat scale, 1 and 3 fat scale
                            // with temperature, 10 a ruler (three extra bytes skipped), 4 a
                            // kitchen scale, and anything else unknown.
                            if (deviceClass == 0) {
                                payload.flags = 0;
                                if (protocolType == 10) {
                                    reader.position = reader.position.intValue() + 3;
                                }
                                if (protocolType != 0 && protocolType != 1) {
                                    if (protocolType != 2 && protocolType != 3) {
                                        payload.communicationType = connectType;
                                    } else {
                                        payload.communicationType = connectType;
                                    }
                                } else {
                                    payload.communicationType = broadcastType;
                                    payload.flags = 2;
                                }
                                if (protocolType != 0 && protocolType != 2) {
                                    if (protocolType != 1 && protocolType != 3) {
                                        if (protocolType == 10) {
                                            payload.type = DeviceType.ICDeviceTypeRuler;
                                        } else if (protocolType == 4) {
                                            payload.type = DeviceType.ICDeviceTypeKitchenScale;
                                        } else {
                                            payload.type = unknownType;
                                        }
                                    } else {
                                        payload.type = temperatureType;
                                    }
                                } else {
                                    payload.type = fatScaleType;
                                }
                            } else {
                                reader.seek(1, 8);
                                // For classes 1 and up, the broadcast bit alone chooses broadcast
                                // or connect, and the version is stored as the sequence.
                                if (broadcastBit == 0) {
                                    payload.communicationType = connectType;
                                } else {
                                    payload.communicationType = broadcastType;
                                }
                                payload.sequence = version;
                                if (version == 0 && deviceClass == 2) {
                                    payload.flags = 4;
                                }
                                switch (deviceClass) {
                                    case 1:
                                        payload.type = DeviceType.ICDeviceTypeWeightScale;
                                        break;
                                    // Class 2 is a fat scale. Version 1 adds temperature. Version
                                    // 7 reads one extra byte when the payload is exactly 9 bytes.
                                    // Versions 8, 11 and 12 read a 32-bit big-endian flag word.
                                    // Every other version keeps the plain type.
                                    case 2:
                                        {
                                            payload.type = fatScaleType;
                                            if (version == 1) {
                                                payload.type = temperatureType;
                                                break;
                                            }
                                            if (version != 8 && version != 11 && version != 12) {
                                                if (version == 7) {
                                                    payload.extra = 0;
                                                    if (scanData.length == 9) {
                                                        ByteReader extraReader = ByteReader.wrap(scanData);
                                                        extraReader.bigEndian = true;
                                                        extraReader.seek(1, 8);
                                                        payload.extra = extraReader.readByte();
                                                    }
                                                }
                                                break;
                                            }
                                            ByteReader extraReader = ByteReader.wrap(scanData);
                                            extraReader.bigEndian = true;
                                            extraReader.seek(1, 8);
                                            int scaleFlags = extraReader.readInt();
                                            ArrayList functions = new ArrayList<>();
                                            // Versions 11 and 12 with a 19-byte payload also read
                                            // a second 32-bit word as a feature mask. Each set bit
                                            // from 0 to 16 maps to a named function, and higher
                                            // bits map to ICDeviceFunctionRev. Example: mask 0x5
                                            // yields WiFi and SoundEffect.
                                            if ((version == 11 || version == 12) && scanData.length == 19) {
                                                extraReader.seek(3, -4);
                                                int functionBits = extraReader.readInt();
                                                for (int bit = 0; bit < 32; bit++) {
                                                    int bitSet = (1 << bit & functionBits) >> bit;
                                                    if (bitSet < 0) {
                                                        bitSet = -bitSet;
                                                    }
                                                    if (bitSet == 1) {
                                                        DeviceFunction function;
                                                        if (bit != 32) {
                                                            switch (bit) {
                                                                case 0:
                                                                    function = DeviceFunction.ICDeviceFunctionWiFi;
                                                                    break;
                                                                case 1:
                                                                    function = DeviceFunction.ICDeviceFunctionVoiceAssistant;
                                                                    break;
                                                                case 2:
                                                                    function = DeviceFunction.ICDeviceFunctionSoundEffect;
                                                                    break;
                                                                case 3:
                                                                    function = DeviceFunction.ICDeviceFunctionVolume;
                                                                    break;
                                                                case 4:
                                                                    function = DeviceFunction.ICDeviceFunctionVoiceLanguage;
                                                                    break;
                                                                case 5:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportUploadBodyfat;
                                                                    break;
                                                                case 6:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportWeather;
                                                                    break;
                                                                case 7:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportRestart;
                                                                    break;
                                                                case 8:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportFactory;
                                                                    break;
                                                                case 9:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportServerUrl;
                                                                    break;
                                                                case 10:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportNickName;
                                                                    break;
                                                                case 11:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportNickNameImg;
                                                                    break;
                                                                case 12:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportSetUIItem;
                                                                    break;
                                                                case 13:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportScaleLightSetting;
                                                                    break;
                                                                case 14:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportBabyMode;
                                                                    break;
                                                                case 15:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportHeightUnit;
                                                                    break;
                                                                case 16:
                                                                    function = DeviceFunction.ICDeviceFunctionSupportImpedance;
                                                                    break;
                                                                default:
                                                                    function = DeviceFunction.ICDeviceFunctionRev;
                                                                    break;
                                                            }
                                                        } else {
                                                            function = DeviceFunction.ICDeviceFunctionEightElectrode;
                                                        }
                                                        functions.add(function);
                                                    }
                                                }
                                            }
                                            // Bit 24 of the flag word selects eight electrodes.
                                            // Bit 31 goes into payload.extra. Masking bit 31
                                            // leaves a negative int, and the shift gives -1, which
                                            // is why the sign is flipped. Example: 0x81000000 adds
                                            // the eight-electrode function and sets extra to 1.
                                            int electrodeBit = (0x1000000 & scaleFlags) >> 24;
                                            if (electrodeBit < 0) {
                                                electrodeBit = -electrodeBit;
                                            }
                                            int extraBit = (0x80000000 & scaleFlags) >> 31;
                                            if (extraBit < 0) {
                                                extraBit = -extraBit;
                                            }
                                            if ((electrodeBit == 0 ? 4 : 8) == 8) {
                                                functions.add(DeviceFunction.ICDeviceFunctionEightElectrode);
                                            }
                                            payload.extra = extraBit;
                                            break;
                                        }
                                    case 3:
                                        payload.type = DeviceType.ICDeviceTypeBalance;
                                        break;
                                    // Kitchen scales set flags 2 only for version 0.
                                    case 4:
                                        if (version == 0) {
                                            payload.flags = 2;
                                        }
                                        payload.type = DeviceType.ICDeviceTypeKitchenScale;
                                        break;
                                    case 5:
                                        payload.type = DeviceType.ICDeviceTypeRuler;
                                        break;
                                    // Class 6 is a skip device. Versions 5 and 6 skip three bytes
                                    // and need a name of exactly two underscore-separated parts
                                    // whose second part is 4 characters. That part is parsed as
                                    // hex, which throws NumberFormatException for non-hex text.
                                    // Example: "FFFF" gives subtype 65535 and flags -1, while
                                    // "00FF" gives 255 and flags -2.
                                    case 6:
                                        payload.type = skipType;
                                        if (version == 5 || version == 6) {
                                            reader.readByte();
                                            reader.readByte();
                                            reader.readByte();
                                            String[] parts = name.split("_");
                                            if (parts.length != 2) {
                                                LogUtil.logDebug("BleHanlder", "base station rope broadcast name error, %s",
                                                        name);
                                                return;
                                            }
                                            String hexPart = parts[1];
                                            if (hexPart.length() != 4) {
                                                return;
                                            }
                                            if ((payload.subtype = Integer.parseInt(hexPart, 16)) == 65535) {
                                                payload.flags = -1;
                                            } else {
                                                payload.flags = -2;
                                            }
                                        }
                                        // Version 6 sets sequence 6 in shared state 2, and
                                        // otherwise overrides the flags chosen just above.
                                        if (version == 6) {
                                            if (RecognitionManager.getSharedInstance().state == 2) {
                                                payload.sequence = 6;
                                            } else {
                                                payload.flags = -268435457;
                                            }
                                        }
                                        // A skip device defaults to category 2 unless an earlier
                                        // rule already chose a category.
                                        if (category == 0) {
                                            category = 2;
                                        }
                                        // A 12-byte payload also carries a 32-bit big-endian value
                                        // that is stored as weightRange.
                                        if (scanData.length == 12) {
                                            ByteReader rangeReader = ByteReader.wrap(scanData);
                                            rangeReader.bigEndian = true;
                                            rangeReader.seek(1, 8);
                                            payload.weightRange = rangeReader.readInt();
                                        }
                                        break;
                                    default:
                                        payload.type = unknownType;
                                        break;
                                }
                            }
                        } else {
                            // Broadcast scales found through a protocol frame use flags 1. The
                            // temp value read earlier picks the variant with or without
                            // temperature.
                            payload.flags = 1;
                            payload.communicationType = broadcastType;
                            if (withTemperature) {
                                payload.type = temperatureType;
                            } else {
                                payload.type = fatScaleType;
                            }
                        }
                    }
                }
            }
        }
        // Only a known type is cached and announced. Null and the unknown type fall through to the
        // debug log at the end. The display name is set to the upper-case MAC and the category is
        // copied in before logging.
        DeviceType resolvedType = payload.type;
        if (resolvedType != null && resolvedType != unknownType) {
            String displayName = payload.displayName = upperMac;
            payload.category = category;
            Object[] objArr = new Object[8];
            DeviceCommunicationType communicationType = payload.communicationType;
            Integer rssi = payload.rssi;
            String advertHex = a_2.toHexPairs(advertData);
            String servicesText = a_2.joinWithCommas(services);
            Integer flags = payload.flags;
            objArr[0] = name;
            objArr[1] = mac;
            objArr[2] = resolvedType;
            objArr[3] = communicationType;
            objArr[4] = rssi;
            objArr[5] = advertHex;
            objArr[6] = servicesText;
            objArr[7] = flags;
            LogUtil.logInfo("BleHanlder",
                    "scan result, name=%s,mac=%s,type=%s,com_type=%s,rssi=%d, manfacture=%s, services=%s, bm15=%d",
                    objArr);
            DeviceType deviceType = payload.type;
            DeviceCommunicationType deviceCommunicationType = payload.communicationType;
            int flagValue = payload.flags;
            int sequence = payload.sequence;
            int weightRange = payload.weightRange;
            int extra = payload.extra;
            int subtype = payload.subtype;
            // Scans the device cache for the first record whose address matches the MAC. Its key
            // becomes deviceId. With no match, deviceRecord ends as null and deviceId stays null.
            Iterator iterator = bleHandler.deviceCache.keySet().iterator();
            DeviceRecord deviceRecord;
            while (true) {
                if (!iterator.hasNext()) {
                    deviceRecord = null;
                    break;
                }
                String key = (String) iterator.next();
                deviceRecord = (DeviceRecord) bleHandler.deviceCache.get(key);
                if (a_2.sameAddress(deviceRecord.address, mac)) {
                    deviceId = key;
                    break;
                }
            }
            // The cache is written, and saveDevices called, only for a new address or when any
            // classified field differs. The record fields compared here are the same ones assigned
            // below, for example rssi holding the flags and scanCount holding the subtype. A new
            // address gets a random UUID with its dashes removed and letters upper-cased as its
            // key.
            if (deviceRecord == null || deviceRecord.bondState != extra || deviceRecord.connectionState != weightRange || deviceRecord.advertisementData != deviceType || deviceRecord.scanCount != subtype || deviceRecord.rssi != flagValue || deviceRecord.txPowerLevel != sequence) {
                // A known address keeps its id, so its changed record replaces the stale one.
                deviceId = deviceRecord != null ? deviceId : UUID.randomUUID().toString().replace("-", "").toUpperCase();
                DeviceRecord newRecord = new DeviceRecord();
                newRecord.name = name;
                newRecord.address = mac;
                newRecord.firmwareVersion = deviceId;
                newRecord.serviceUuids = services;
                newRecord.advertisementData = deviceType;
                newRecord.rssi = flagValue;
                newRecord.communicationType = deviceCommunicationType;
                newRecord.txPowerLevel = sequence;
                newRecord.connectionState = weightRange;
                newRecord.bondState = extra;
                newRecord.connectState = DeviceConnectState.ICDeviceConnectStateDisconnected;
                newRecord.scanCount = subtype;
                bleHandler.deviceCache.put(deviceId, newRecord);
                bleHandler.saveDevices();
            }
            payload.deviceId = deviceId;
            // A device this handler is searching for is removed from searchingMacs, scanning is
            // stopped, and an event with code 3 is posted. The loop breaks straight after the
            // removal, since continuing to iterate an ArrayList after removing from it would throw
            // ConcurrentModificationException.
            for (String searching : (ArrayList<String>) bleHandler.searchingMacs) {
                if (!a_2.sameAddress(displayName, searching)) {
                    continue;
                }
                bleHandler.searchingMacs.remove(searching);
                LogUtil.logInfo("BleHanlder", "already search device:%s", mac);
                bleHandler.stopScanning(RecognitionManager.getSharedInstance().whiteList);
                EventBus.post(SegmentState.create(3, payload.deviceId, payload));
                break;
            }
            // Every result of a known type posts an event with code 2, after the code-3 event when
            // that one was sent.
            EventBus.post(SegmentState.create(2, deviceId, payload));
            return;
        }
        // Results classified as unknown are logged at debug level with their hex advertisement and
        // service list, and are neither cached nor posted.
        LogUtil.logDebug("BleHanlder", "scan result[unknown], name=%s, manfacture=%s, services=%s", name,
                a_2.toHexPairs(advertData), a_2.joinWithCommas(services));
    }
}
