/*
 * Bundles many unrelated roles into one class: the int kind, fixed by each constructor, decides
 * what the four untyped slots primary, secondary, tertiary and quaternary hold and which methods
 * apply. Each method casts the slots to the types its role needs, so calling a method on an
 * instance built for another role fails with a ClassCastException or NullPointerException. The
 * roles include a queue that promotes ready calls to running ones, an exchange that records IO
 * failures on its connection, a media event forwarder that remaps ids and times, and a weighted
 * picker with expiring exclusions. Others are action-mode and menu wrappers, a tree renderer
 * writing into a text buffer, a dependency sorter and several UI callbacks. Only r() switches on
 * kind at run time; every other method relies on the caller to use the right role.
 */
package L4;

import K.FlatBufferTable;
import K.PagerAccessibility;


import T4.RealCall;
import T4.ResponseBuilder;
import T4.o_2;
import T4.AsyncCall;

import W4.ExchangeFinder;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;
import androidx.emoji2.text.EmojiTrieNode;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.util.Pools;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.viewpager2.widget.ViewPager2;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;
import com.google.common.collect.Iterables;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.ActionRunnable2;
import com.pelverex.ai.FriendListActivity;
import com.pelverex.ai.TaskRunnable;
import com.pelverex.ai.RobotMemoryActivity;
import com.pelverex.ai.model.RobotMemory;
import com.pelverex.ai.service.PayloadHolder;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.service.StringCallback;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.RoomCallback;
import com.pelverex.ai.service.PlaybackListener;

import app.audio.ui.BleAudioFragment;
import app.logging.LogUtil;
import app.protocol.MessageBean;
import devevents.DeviceCommand;
import events.EventBus;
import sorting.SortComparator;

import j.ActionModeWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.EventListener;
import okhttp3.internal.Util;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.StreamResetException;
import sytafen.retrofit2.MultiCallbackHolder;

import s1.CompositeMediaSource;
import s1.LoadEventInfo;
import s1.MediaSourceEventDispatcher;
import s1.MediaSourceEventListener;

import u5.ActionHandlerHolder;

/**
 * Implements several callback interfaces at once; each interface's methods read the slots laid out
 * by the constructor of the matching kind.
 */
public final class ComponentHolder implements p0.PostedTask, RoomCallback, ResultListener, StringCallback, j.ActionModeCallback, MediaSourceEventListener, T0.FailureCallback {
    /**
     * Role selector fixed at construction; r() uses 7 for the device-removal path and treats every
     * other value as the debug-data forwarder.
     */
    public final int kind;
    /**
     * The four slots are untyped and their meaning per kind is set by the constructors below; a
     * slot a constructor does not assign stays null until a method fills it, as promoteAndExecute
     * does with primary.
     */
    public Object primary;
    public Object secondary;
    public Object tertiary;
    public Object quaternary;

    /**
     * Allocates empty containers for kinds 14, 20, 21 and 22; any other kind gets three
     * ArrayDeques in secondary, tertiary and quaternary with primary left null, the layout
     * promoteAndExecute, findCallByHost and finishCall expect.
     */
    public ComponentHolder(int i) {
        this.kind = i;
        switch (i) {
            case 14:
                this.primary = new ArrayMap();
                this.secondary = new SparseArray<>();
                this.tertiary = new LongSparseArray();
                this.quaternary = new ArrayMap();
                return;
            // Kind 20 is the layout selectEntry and filterExcluded read: primary and secondary map
            // excluded keys to expiry times, tertiary caches picks per group, and quaternary is
            // the random source.
            case 20:
                Random rand = new Random();
                this.primary = new HashMap<>();
                this.secondary = new HashMap<>();
                this.tertiary = new HashMap<>();
                this.quaternary = rand;
                return;
            // Kind 21's secondary SimpleArrayMap is the dependency map that topologicalVisit reads with get.
            case 21:
                this.primary = new Pools.SimplePool(10);
                this.secondary = new SimpleArrayMap();
                this.tertiary = new ArrayList();
                this.quaternary = new HashSet();
                return;
            // Kind 22 collects the lists and type set that the copying constructor reads from a
            // builder; quaternary starts as the shared u5.TypeRegistry.defaultTypes set itself, not a
            // new set.
            case 22:
                this.primary = new ArrayList();
                this.secondary = new ArrayList();
                this.tertiary = new ArrayList();
                this.quaternary = u5.TypeRegistry.defaultTypes;
                return;
            default:
                this.secondary = new ArrayDeque();
                this.tertiary = new ArrayDeque();
                this.quaternary = new ArrayDeque();
                return;
        }
    }

    /**
     * Sets only kind; all four slots stay null, so the caller must assign them before any method
     * reads them.
     */
    public ComponentHolder(int i, boolean z) {
        this.kind = i;
    }

    /**
     * Kind 3 layout: primary receives completion in finishExchange, secondary is the listener,
     * tertiary the finder flagged by trackFailure, and quaternary the codec that reads headers and
     * supplies the connection.
     */
    public ComponentHolder(W4.Transmitter transmitter, RealCall call, EventListener eventListener, ExchangeFinder finder, X4.ExchangeCodec codec) {
        this.kind = 3;
        this.primary = transmitter;
        this.secondary = eventListener;
        this.tertiary = finder;
        this.quaternary = codec;
    }

    /**
     * Stores the four values in slot order, primary through quaternary.
     */
    public ComponentHolder(Object first, Object second, Object third, Object fourth, int i) {
        this.kind = i;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
        this.quaternary = fourth;
    }

    /**
     * Same as the previous constructor but rotated: first goes to quaternary and the rest fill
     * primary, secondary and tertiary, so swapping the two overloads silently misplaces every
     * value.
     */
    public ComponentHolder(Object first, Object second, Object third, Object fourth, int i, boolean z) {
        this.kind = i;
        this.quaternary = first;
        this.primary = second;
        this.secondary = third;
        this.tertiary = fourth;
    }

    /**
     * Builds kind 23 from a kind-22 builder: primary becomes a new list holding the builder's
     * primary entries followed by one u5.TypeRegistry.entries lookup per type in the builder's
     * quaternary set, in that set's insertion order. Example: builder entries [F1] and types {A, B}
     * give [F1, lookup of A, lookup of B].
     */
    public ComponentHolder(ComponentHolder builder) {
        this.kind = 23;
        ArrayList factories = (ArrayList) builder.primary;
        Set types = (LinkedHashSet) builder.quaternary;
        ArrayList list = new ArrayList<>();
        list.addAll(factories);
        for (Class type : (Set<Class>) types) {
            list.add(u5.TypeRegistry.entries.get(type));
        }
        this.primary = list;
        this.tertiary = new S4.ConcurrentMapOrQueueConstructor(16);
        // quaternary and secondary take the builder's own list objects by reference, so later
        // changes to the builder's lists show through here.
        this.quaternary = (ArrayList) builder.tertiary;
        ArrayList entries = (ArrayList) (this.secondary = (ArrayList) builder.secondary);
        ActionHandler handler = new ActionHandler(entries, false, Collections.emptyMap(), 24);
        new ActionHandlerHolder(handler);
    }

    /**
     * Kind 16 renderer: primary supplies the span factories for writeNode, secondary the render
     * props passed to them, tertiary the output buffer, and quaternary the per-class visitor map
     * for visitNode.
     */
    public ComponentHolder(config.RenderConfiguration configuration, render.RenderProps renderProps, render.SpanTextBuilder builder, Map visitors, W2.LinkedTreeMapConstructor blockHandler) {
        this.kind = 16;
        this.primary = configuration;
        this.secondary = renderProps;
        this.tertiary = builder;
        this.quaternary = visitors;
    }

    /**
     * Kind 15 wraps a platform ActionMode.Callback: tertiary caches mode wrappers and quaternary
     * caches menu wrappers, so repeated callbacks for the same mode or menu reuse one wrapper.
     */
    public ComponentHolder(Context context, ActionMode.Callback callback) {
        this.kind = 15;
        this.secondary = context;
        this.primary = callback;
        this.tertiary = new ArrayList();
        this.quaternary = new SimpleArrayMap();
    }

    /**
     * Kind 5: indexes every metadata entry of the flatbuffer in easVars into the tertiary EmojiTrieNode and
     * writes each entry's code point into the secondary char array.
     */
    public ComponentHolder(Typeface typeface, androidx.emoji2.text.flatbuffer.EmojiMetadataList easVars) {
        this.kind = 5;
        this.quaternary = typeface;
        this.primary = easVars;
        this.tertiary = new EmojiTrieNode(1024);
        // Field 6 is the metadata vector; a zero offset is treated as an empty list. Otherwise the
        // offset is made absolute by adding easVars.tablePos, the vector start is the relative int stored
        // there plus that position, and the first int at the vector start is its element count.
        int unicodeList = easVars.fieldOffset(6);
        int listLength;
        if (unicodeList != 0) {
            int position = unicodeList + easVars.tablePos;
            int vector = easVars.buffer.getInt(position) + position;
            listLength = easVars.buffer.getInt(vector);
        } else {
            listLength = 0;
        }
        // Two chars per entry leave room for a surrogate pair, since Character.toChars writes two
        // chars for code points above U+FFFF; entry i always starts at index i*2. Example: 3
        // entries give a 6-char array.
        this.secondary = new char[listLength * 2];
        // Reads the same vector length again in the same way to bound the loop.
        int index = easVars.fieldOffset(6);
        int getUnicodeValue;
        if (index != 0) {
            int position = index + easVars.tablePos;
            int vector = easVars.buffer.getInt(position) + position;
            getUnicodeValue = easVars.buffer.getInt(vector);
        } else {
            getUnicodeValue = 0;
        }
        for (int index2 = 0; index2 < getUnicodeValue; index2++) {
            androidx.emoji2.text.EmojiMetadataItem metadata = new androidx.emoji2.text.EmojiMetadataItem(this, index2);
            FlatBufferTable metadata2 = metadata.metadataItem();
            // Field 4 holds the entry's code point, read as 0 when its offset is zero.
            int unicodeValue = metadata2.fieldOffset(4);
            int unicodeValue2 = unicodeValue != 0 ? metadata2.buffer.getInt(unicodeValue + metadata2.tablePos) : 0;
            Character.toChars(unicodeValue2, (char[]) this.secondary, index2 * 2);
            // codepointsLength() must be positive here, because the insertion below uses it less 1
            // as its last index and a zero length would pass -1.
            androidx.core.util.Preconditions.checkArgument(metadata.codepointsLength() > 0, "invalid metadata codepoint length");
            int unicodeValue3 = metadata.codepointsLength();
            ((EmojiTrieNode) this.tertiary).put(metadata, 0, unicodeValue3 - 1);
        }
    }

    /**
     * Kind 18 event forwarder: quaternary is the source used to remap ids, window indices and
     * times, primary is the id passed to it, and secondary and tertiary start built for window 0
     * with no period id until prepareConnection replaces them.
     */
    public ComponentHolder(CompositeMediaSource source, Object id) {
        this.kind = 18;
        this.quaternary = source;
        this.secondary = source.createEventDispatcher(null);
        this.tertiary = new B.d_2((CopyOnWriteArrayList) source.drmEventDispatcher.d, 0, null, 2);
        this.primary = id;
    }

    public ComponentHolder(String key, o_2 value, String type, String tag) {
        this.kind = 12;
        this.primary = key;
        this.secondary = value;
        this.tertiary = type;
        System.currentTimeMillis();
        this.quaternary = tag;
    }

    /**
     * Kind 19: tertiary and quaternary are fresh boolean arrays with one slot per group.length,
     * all false at first; secondary keeps the caller's array.
     */
    public ComponentHolder(TrackGroup group, boolean[] supported) {
        this.kind = 19;
        this.primary = group;
        this.secondary = supported;
        int length = group.length;
        this.tertiary = new boolean[length];
        this.quaternary = new boolean[length];
    }

    /**
     * Kind 6: primary and secondary hold the commands updateAccessibilityActions attaches to the
     * next and previous page actions; both capture this holder.
     */
    public ComponentHolder(ViewPager2 pager) {
        this.kind = 6;
        this.quaternary = pager;
        this.primary = new adapter.TargetAdapter(this, 19);
        this.secondary = new PayloadHolder(this, 22);
    }

    /**
     * Removes every entry whose expiry time is at or before j. Keys are collected first and
     * removed in a second pass, because removing while iterating entrySet would throw
     * ConcurrentModificationException. Example: {a=100, b=200} with j=150 leaves {b=200}; j=200
     * empties the map.
     */
    public static void evictExpired(long j, HashMap map) {
        ArrayList arrayList = new ArrayList();

        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (((Long) entry.getValue()) <= j) {
                arrayList.add(entry.getKey());
            }
        }

        for (int i = 0; i < arrayList.size(); i++) {
            map.remove(arrayList.get(i));
        }
    }

    /**
     * Maps the media start and end times through source.getMediaTimeForChildMediaTime for this
     * id; if neither changes, the same object is returned and nothing is allocated, otherwise a
     * copy is built with the two adjusted times and every other field carried over.
     */
    public MediaLoadData resolveSnapshot(MediaLoadData data) {
        CompositeMediaSource source = (CompositeMediaSource) this.quaternary;
        Object id = this.primary;
        long start = data.mediaStartTimeMs;
        long adjustedStart = source.getMediaTimeForChildMediaTime(id, start);
        long end = data.mediaEndTimeMs;
        long adjustedEnd = source.getMediaTimeForChildMediaTime(id, end);
        if (adjustedStart == start && adjustedEnd == end) {
            return data;
        }
        int type = data.trackType;
        Format format = data.trackFormat;
        int dataType = data.dataType;
        int selectionReason = data.trackSelectionReason;
        Object selectionData = data.trackSelectionData;
        return new MediaLoadData(dataType, type, format, selectionReason, selectionData, adjustedStart, adjustedEnd);
    }

    /**
     * Moves calls from the ready deque (secondary) to the running deque (tertiary) and submits
     * them. Selection happens under the lock and submission outside it, so execute() never runs
     * while this monitor is held.
     */
    public void promoteAndExecute() {
        ArrayList arrayList = new ArrayList();
        synchronized (this) {
            Iterator iterator = ((ArrayDeque) this.secondary).iterator();
            while (iterator.hasNext()) {
                AsyncCall u = (AsyncCall) iterator.next();
                // Caps running calls at 64; once reached, the remaining ready calls wait until
                // finishCall frees a slot and promotes again.
                if (((ArrayDeque) this.tertiary).size() >= 64) {
                    break;
                }
                // A call whose counter callsPerHost is already 5 or more stays in the ready deque and is
                // passed over. The counter is raised on promotion and lowered in finishCall, so
                // each counter allows at most 5 outstanding promotions.
                if (u.callsPerHost.get() >= 5) {
                    continue;
                }
                iterator.remove();
                u.callsPerHost.incrementAndGet();
                arrayList.add(u);
                ((ArrayDeque) this.tertiary).add(u);
            }
            synchronized (this) {
                ((ArrayDeque) this.tertiary).size();
                ((ArrayDeque) this.quaternary).size();
            }
        }
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            AsyncCall u2 = (AsyncCall) arrayList.get(i);
            ThreadPoolExecutor executor;
            synchronized (this) {
                // The executor is created lazily on first use: no core threads, no thread limit,
                // idle threads expire after 60 seconds, and the SynchronousQueue hands each call
                // straight to a thread instead of queueing it.
                if ((ThreadPoolExecutor) this.primary == null) {
                    TimeUnit unit = TimeUnit.SECONDS;
                    SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
                    ThreadFactory threadFactory = Util.threadFactory("OkHttp Dispatcher", false);
                    this.primary = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, unit, queue, threadFactory);
                }
                executor = (ThreadPoolExecutor) this.primary;
            }
            RealCall a_2 = u2.call;
            try {
                try {
                    // After a successful submit, continue skips the a_2.client.dispatcher.finishCall call below; that
                    // step runs here only for a rejected call.
                    executor.execute(u2);
                    continue;
                } catch (RejectedExecutionException e) {
                    InterruptedIOException interruptedIOException = new InterruptedIOException("executor rejected");
                    interruptedIOException.initCause(e);
                    a_2.transmitter.noMoreExchanges(interruptedIOException);
                    u2.responseCallback.onFailure(interruptedIOException);
                }
            } catch (Throwable th) {
                a_2.client.dispatcher.finishCall(u2);
                throw th;
            }
            a_2.client.dispatcher.finishCall(u2);
        }
    }

    /**
     * Searches running calls before ready ones and returns the first whose call.originalRequest.url().host() equals str, or
     * null if none does, including when str is null. Both deques are read without taking this
     * monitor.
     */
    public AsyncCall findCallByHost(String str) {
        for (AsyncCall pVar : (ArrayDeque<AsyncCall>) this.tertiary) {
            if (pVar.call.originalRequest.url().host().equals(str)) {
                return pVar;
            }
        }
        for (AsyncCall pVar2 : (ArrayDeque<AsyncCall>) this.secondary) {
            if (pVar2.call.originalRequest.url().host().equals(str)) {
                return pVar2;
            }
        }
        return null;
    }

    /**
     * Lowers the counter first, then removes the call from the running deque under the lock; a
     * call that was not running raises AssertionError after its counter was already lowered.
     * Promoting afterwards lets a waiting call take the freed slot.
     */
    public void finishCall(AsyncCall pVar) {
        pVar.callsPerHost.decrementAndGet();
        ArrayDeque running = (ArrayDeque) this.tertiary;
        synchronized (this) {
            if (!running.remove(pVar)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        promoteAndExecute();
    }

    /**
     * A non-null exception is recorded on the finder and connection before completion is reported;
     * the flags reach the transmitter's exchangeMessageDone in the order z2 then z, and its result is returned.
     */
    public IOException finishExchange(boolean z, boolean z2, IOException iOException) {
        if (iOException != null) {
            trackFailure(iOException);
        }
        EventListener listener = (EventListener) this.secondary;
        if (z2) {
            listener.getClass();
        }
        if (z) {
            listener.getClass();
        }
        return ((W4.Transmitter) this.primary).exchangeMessageDone(this, z2, z, iOException);
    }

    /**
     * Marks the finder's hasStreamFailure flag under its connectionPool lock, then under the
     * connection's connectionPool lock decides whether to set noNewExchanges and whether to raise
     * the count routeFailureCount.
     */
    public void trackFailure(IOException iOException) {
        ExchangeFinder finder = (ExchangeFinder) this.tertiary;
        synchronized (finder.connectionPool) {
            finder.hasStreamFailure = true;
        }
        W4.RealConnection connection = ((X4.ExchangeCodec) this.quaternary).connection();
        synchronized (connection.connectionPool) {
            // For a stream reset, REFUSED_STREAM is tolerated once: the first occurrence only
            // increments refusedStreamCount, and every later one sets noNewExchanges and raises
            // routeFailureCount. CANCEL changes nothing; any other code sets noNewExchanges and raises
            // routeFailureCount at once. Example: three REFUSED_STREAM resets leave refusedStreamCount
            // at 3 and raise routeFailureCount twice.
            if (iOException instanceof StreamResetException) {
                ErrorCode code = ((StreamResetException) iOException).errorCode;
                if (code == ErrorCode.REFUSED_STREAM) {
                    int i2 = connection.refusedStreamCount + 1;
                    connection.refusedStreamCount = i2;
                    if (i2 > 1) {
                        connection.noNewExchanges = true;
                        connection.routeFailureCount++;
                    }
                } else if (code != ErrorCode.CANCEL) {
                    connection.noNewExchanges = true;
                    connection.routeFailureCount++;
                }
            } else if (connection.http2Connection == null || iOException instanceof ConnectionShutdownException) {
                connection.noNewExchanges = true;
                if (connection.successCount == 0) {
                    if (iOException != null) {
                        connection.connectionPool.connectFailed(connection.route, iOException);
                    }
                    connection.routeFailureCount++;
                }
            }
        }
    }

    /**
     * A returned builder is linked back to this holder through exchange, and a null builder is returned
     * as is. Read failures are recorded with trackFailure and rethrown unchanged.
     */
    public ResponseBuilder readResponse(boolean z) throws IOException {
        try {
            ResponseBuilder responseBuilder = ((X4.ExchangeCodec) this.quaternary).readResponseHeaders(z);
            if (responseBuilder != null) {
                EventListener.NONE.getClass();
                responseBuilder.exchange = this;
            }
            return responseBuilder;
        } catch (IOException iOException) {
            ((EventListener) this.secondary).getClass();
            trackFailure(iOException);
            throw iOException;
        }
    }

    /**
     * Picks one entry after dropping excluded ones. With fewer than two candidates there is no
     * sorting or caching. Otherwise candidates are sorted and the leading run sharing the first
     * entry's priority forms the group: a group of one returns directly, while a larger group gets a
     * weighted random pick that is cached per group.
     */
    public BaseUrl selectEntry(List entries) {
        ArrayList candidates = filterExcluded(entries);
        if (candidates.size() < 2) {
            return (BaseUrl) Iterables.getFirst(candidates, null);
        }
        Collections.sort(candidates, new y1.BaseUrlComparator(1));
        // Keys of the leading entries that share the first entry's priority
        ArrayList keys = new ArrayList<>();
        int i = 0;
        int priority = ((BaseUrl) candidates.get(0)).priority;
        int index = 0;
        // Stops at the first entry whose priority differs; if only one entry led, it wins without
        // drawing. If every candidate shares the priority, the loop ends on its own and the whole list is the
        // group.
        while (index < candidates.size()) {
            BaseUrl entry = (BaseUrl) candidates.get(index);
            if (priority == entry.priority) {
                Integer weight = entry.weight;
                String name = entry.serviceLocation;
                keys.add(new Pair(name, weight));
                index++;
                continue;
            }
            if (keys.size() == 1) {
                return (BaseUrl) candidates.get(0);
            }
            break;
        }
        // The cache key is the list of (serviceLocation, weight) pairs; ArrayList and Pair compare by contents, so a
        // later call with the same names and weights in the group reuses the first pick instead of
        // drawing again.
        HashMap selections = (HashMap) this.tertiary;
        BaseUrl selected = (BaseUrl) selections.get(keys);
        if (selected == null) {
            // Weighted random pick among the top-priority group, remembered per group
            List group = candidates.subList(0, keys.size());
            // Weights are summed as ints. Random.nextInt needs a positive bound, so a group whose
            // weights sum to zero or less makes the draw throw IllegalArgumentException.
            int totalWeight = 0;
            for (int j = 0; j < group.size(); j++) {
                totalWeight += ((BaseUrl) group.get(j)).weight;
            }
            // Walks the group adding weights until the running sum exceeds the draw. Example:
            // weights 1 and 3 give a total of 4; a draw of 0 picks the first (sum 1), and draws 1
            // to 3 pick the second (sum 4).
            int nextInt = ((Random) this.quaternary).nextInt(totalWeight);
            int sum = 0;
            while (true) {
                if (i >= group.size()) {
                    selected = (BaseUrl) Iterables.getLast(group);
                    break;
                }
                selected = (BaseUrl) group.get(i);
                sum += selected.weight;
                if (nextInt < sum) {
                    break;
                }
                i++;
            }
            selections.put(keys, selected);
            return selected;
        }
        return selected;
    }

    /**
     * Expired exclusions are purged first against elapsedRealtime, which counts from boot and is
     * not moved by wall-clock changes. An entry is kept only if its serviceLocation is not a key in
     * primary and its priority is not a key in secondary; input order is kept.
     */
    public ArrayList filterExcluded(List entries) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        HashMap excludedByName = (HashMap) this.primary;
        evictExpired(elapsedRealtime, excludedByName);
        HashMap excludedByPriority = (HashMap) this.secondary;
        evictExpired(elapsedRealtime, excludedByPriority);
        ArrayList result = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            BaseUrl entry = (BaseUrl) entries.get(i);
            if (!excludedByName.containsKey(entry.serviceLocation) && !excludedByPriority.containsKey(entry.priority)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Rebuilds the pager's page accessibility actions: all four page action ids go through
     * PagerAccessibility.removeAction and notifyStateChanged first, then next and previous actions are
     * added only where a move is possible.
     */
    public void updateAccessibilityActions() {
        ViewPager2 pager = (ViewPager2) this.quaternary;
        int previousAction = android.R.id.accessibilityActionPageLeft;
        PagerAccessibility.removeAction(pager, android.R.id.accessibilityActionPageLeft);
        boolean rtl = false;
        PagerAccessibility.notifyStateChanged(pager, 0);
        PagerAccessibility.removeAction(pager, android.R.id.accessibilityActionPageRight);
        PagerAccessibility.notifyStateChanged(pager, 0);
        PagerAccessibility.removeAction(pager, android.R.id.accessibilityActionPageUp);
        PagerAccessibility.notifyStateChanged(pager, 0);
        PagerAccessibility.removeAction(pager, android.R.id.accessibilityActionPageDown);
        PagerAccessibility.notifyStateChanged(pager, 0);
        // Nothing is added when there is no adapter, the adapter reports zero items, or user input
        // is disabled.
        if (pager.getAdapter() == null) {
            return;
        }
        int itemCount = pager.getAdapter().getItemCount();
        if (itemCount == 0) {
            return;
        }
        if (!pager.isUserInputEnabled()) {
            return;
        }
        int orientation = pager.getOrientation();
        PayloadHolder previousCommand = (PayloadHolder) this.secondary;
        adapter.TargetAdapter nextCommand = (adapter.TargetAdapter) this.primary;
        // Horizontal pagers swap directions when the layout direction is RTL (1): next becomes page-left and
        // previous becomes page-right.
        if (orientation == 0) {
            if (pager.getLayoutDirection() == 1) {
                rtl = true;
            }
            int nextAction = rtl ? android.R.id.accessibilityActionPageLeft : android.R.id.accessibilityActionPageRight;
            if (rtl) {
                previousAction = android.R.id.accessibilityActionPageRight;
            }
            // Next is offered only before the last item and previous only after the first, with the
            // current item. Example: with 3 items, d=0 offers next only, d=2 previous only,
            // and d=1 both.
            if (pager.getCurrentItem() < itemCount - 1) {
                PagerAccessibility.replaceAction(pager, new AccessibilityNodeInfoCompat.AccessibilityActionCompat(nextAction, null), nextCommand);
            }
            if (pager.getCurrentItem() > 0) {
                PagerAccessibility.replaceAction(pager, new AccessibilityNodeInfoCompat.AccessibilityActionCompat(previousAction, null), previousCommand);
            }
        } else {
            // Vertical pagers use page-down for next and page-up for previous, with the same
            // bounds.
            if (pager.getCurrentItem() < itemCount - 1) {
                PagerAccessibility.replaceAction(pager, new AccessibilityNodeInfoCompat.AccessibilityActionCompat(android.R.id.accessibilityActionPageDown, null), nextCommand);
            }
            if (pager.getCurrentItem() > 0) {
                PagerAccessibility.replaceAction(pager, new AccessibilityNodeInfoCompat.AccessibilityActionCompat(android.R.id.accessibilityActionPageUp, null), previousCommand);
            }
        }
    }

    /**
     * Translates the period id through source.getMediaPeriodIdForChildMediaPeriodId; a null result
     * means the event is dropped, signalled by returning false, while a null period id skips
     * translation. The window index goes through source.getWindowIndexForChildWindowIndex, and the
     * two dispatchers are rebuilt only when the window index or Util.areEqual's id comparison
     * differs, so events for the same period reuse them.
     */
    public boolean prepareConnection(int mediaWindowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        CompositeMediaSource source = (CompositeMediaSource) this.quaternary;
        Object id = this.primary;
        MediaSource.MediaPeriodId tracked;
        if (mediaPeriodId != null) {
            tracked = source.getMediaPeriodIdForChildMediaPeriodId(id, mediaPeriodId);
            if (tracked == null) {
                return false;
            }
        } else {
            tracked = null;
        }

        int windowIndex = source.getWindowIndexForChildWindowIndex(mediaWindowIndex, id);
        MediaSourceEventDispatcher listenersHolder = (MediaSourceEventDispatcher) this.secondary;
        if (listenersHolder.windowIndex != windowIndex || !com.google.android.exoplayer2.util.Util.areEqual(listenersHolder.mediaPeriodId, tracked)) {
            this.secondary = new MediaSourceEventDispatcher(source.eventDispatcher.listenerAndHandlers, windowIndex, tracked, 0L);
        }
        B.d_2 drmListeners = (B.d_2) this.tertiary;
        if (drmListeners.b != windowIndex || !com.google.android.exoplayer2.util.Util.areEqual(drmListeners.c, tracked)) {
            this.tertiary = new B.d_2((CopyOnWriteArrayList) source.drmEventDispatcher.d, windowIndex, tracked, 2);
        }
        return true;
    }

    /**
     * Each event callback below follows the same pattern: prepareConnection may drop the event or
     * replace secondary, then the event's times are remapped by resolveSnapshot before being
     * handed to the matching MediaSourceEventDispatcher method.
     */
    @Override
    public void onLoadStarted(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (prepareConnection(i, mediaPeriodId)) {
            ((MediaSourceEventDispatcher) this.secondary).loadStarted(loadEventInfo, resolveSnapshot(mediaLoadData));
        }
    }

    @Override
    public void onLoadCompleted(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (prepareConnection(i, mediaPeriodId)) {
            ((MediaSourceEventDispatcher) this.secondary).loadCompleted(loadEventInfo, resolveSnapshot(mediaLoadData));
        }
    }

    @Override
    public void onLoadCanceled(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (prepareConnection(i, mediaPeriodId)) {
            ((MediaSourceEventDispatcher) this.secondary).loadCanceled(loadEventInfo, resolveSnapshot(mediaLoadData));
        }
    }

    /**
     * The exception and flag pass through unchanged; only the event's times are remapped.
     */
    @Override
    public void onLoadError(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException iOException, boolean z) {
        if (prepareConnection(i, mediaPeriodId)) {
            ((MediaSourceEventDispatcher) this.secondary).loadError(loadEventInfo, resolveSnapshot(mediaLoadData), iOException, z);
        }
    }

    @Override
    public void onUpstreamDiscarded(int i, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        if (prepareConnection(i, mediaPeriodId)) {
            ((MediaSourceEventDispatcher) this.secondary).upstreamDiscarded(resolveSnapshot(mediaLoadData));
        }
    }

    @Override
    public void onDownstreamFormatChanged(int i, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        if (prepareConnection(i, mediaPeriodId)) {
            ((MediaSourceEventDispatcher) this.secondary).downstreamFormatChanged(resolveSnapshot(mediaLoadData));
        }
    }

    /**
     * Kind 7 removes the devices in primary; every other kind forwards debug data to the
     * ICBleBridge in primary.
     */
    @Override
    public void r() {
        switch (this.kind) {
            case 7: {
                cn.galvilio.icdevicemanager.DeviceManager deviceManager = (cn.galvilio.icdevicemanager.DeviceManager) this.quaternary;
                boolean initialized = deviceManager.sdkReady;
                ArrayList bleDevices = (ArrayList) this.primary;
                icdevice.RemoveDeviceCallback callback = (icdevice.RemoveDeviceCallback) this.secondary;
                // When deviceManager.sdkReady is false nothing is removed; for each device a MultiCallback task
                // carrying false goes through DeviceManager.post, but only when a callback exists, so a
                // null callback leaves only the log line.
                if (!initialized) {
                    LogUtil.logDebug("ICDMGR", "remove device failed, sdk not init");
                    for (icinfo.BleDevice2 device : (ArrayList<icinfo.BleDevice2>) bleDevices) {
                        if (callback != null) {
                            cn.galvilio.icdevicemanager.DeviceManager.post(new app.dispatch2.MultiCallback(this, false, device, 15));
                        }
                    }
                } else {
                    // The devices are dropped from deviceManager.connectedMacs by their macAddress first; then a
                    // type-2 DeviceCommand wrapping the device list and callback is posted on the event bus.
                    LogUtil.logInfo("ICDMGR", "remove devices: %s", (ArrayList) this.tertiary);
                    for (icinfo.BleDevice2 device : (ArrayList<icinfo.BleDevice2>) bleDevices) {
                        deviceManager.connectedMacs.remove(device.macAddress);
                    }
                    core.AddressManager task = new core.AddressManager(2, '\0');
                    task.primary = bleDevices;
                    task.secondary = callback;
                    DeviceCommand event = new DeviceCommand();
                    event.type = 2;
                    event.payload = task;
                    EventBus.post(event);
                }
                return;
            }
            default: {
                // tertiary must hold a boxed Integer; a null there throws NullPointerException on
                // unboxing.
                int intValue = (Integer) this.tertiary;
                ((ICBleBridge) this.primary)
                        .onReceiveDebugData((icinfo.BleDevice2) this.secondary, intValue, this.quaternary);
                return;
            }
        }
    }

    /**
     * Clicks reuse the cached mode wrapper but build a new item wrapper on every call; only modes
     * and menus are cached.
     */
    @Override
    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem menuItem) {
        ActionModeWrapper wrapActionMode = wrapActionMode(mode);
        MenuItemWrapperICS itemWrapper = new MenuItemWrapperICS((Context) this.secondary, (SupportMenuItem) menuItem);
        return ((ActionMode.Callback) this.primary).onActionItemClicked(wrapActionMode, itemWrapper);
    }

    /**
     * Menus are wrapped once per MenuBuilder and kept in quaternary, so create and prepare hand the same
     * Menu object to the callback.
     */
    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, MenuBuilder menuBuilder) {
        ActionModeWrapper wrapActionMode = wrapActionMode(mode);
        SimpleArrayMap menus = (SimpleArrayMap) this.quaternary;
        Menu menu = (Menu) menus.get(menuBuilder);
        if (menu == null) {
            menu = new MenuWrapperICS((Context) this.secondary, menuBuilder);
            menus.put(menuBuilder, menu);
        }
        return ((ActionMode.Callback) this.primary).onCreateActionMode(wrapActionMode, menu);
    }

    @Override
    public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, MenuBuilder menuBuilder) {
        ActionModeWrapper wrapper = wrapActionMode(mode);
        SimpleArrayMap menus = (SimpleArrayMap) this.quaternary;
        Menu menu = (Menu) menus.get(menuBuilder);
        if (menu == null) {
            menu = new MenuWrapperICS((Context) this.secondary, menuBuilder);
            menus.put(menuBuilder, menu);
        }
        return ((ActionMode.Callback) this.primary).onPrepareActionMode(wrapper, menu);
    }

    /**
     * The platform callback gets the same mode wrapper that create and prepare received.
     */
    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        ActionModeWrapper wrapper = wrapActionMode(mode);
        ((ActionMode.Callback) this.primary).onDestroyActionMode(wrapper);
    }

    /**
     * Returns the wrapper of this exact mode by identity, not equals, creating and keeping
     * one on a miss; the list is scanned linearly and grows by one for every new mode.
     */
    public ActionModeWrapper wrapActionMode(androidx.appcompat.view.ActionMode mode) {
        ArrayList arrayList = (ArrayList) this.tertiary;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            ActionModeWrapper wrapper = (ActionModeWrapper) arrayList.get(i);
            if (wrapper != null && wrapper.wrapped == mode) {
                return wrapper;
            }
        }
        ActionModeWrapper newWrapper = new ActionModeWrapper((Context) this.secondary, mode);
        arrayList.add(newWrapper);
        return newWrapper;
    }

    /**
     * Unlike onResult2, this sends the transcript in primary unchanged: after logging the error,
     * the fixed prompt text is joined with it and passed to fragment.summaryCache.summarize, with a kind-17
     * WorkerHolder carrying the fragment, the tertiary string and the secondary holder.
     */
    @Override
    public void onError3(String error) {
        C.PrefixLog.error("\u4eba\u540d\u63d0\u53d6\u5931\u8d25\uff0c\u9000\u56de\u672a\u8131\u654f\u539f\u6587\u751f\u6210\u6458\u8981: ",
                error, "BLEAudioFragment");
        String transcript = (String) this.primary;
        ComponentHolder redactor = (ComponentHolder) this.secondary;
        BleAudioFragment fragment = (BleAudioFragment) this.quaternary;
        fragment.getClass();
        String prompt = "\u4f60\u662f\u4e13\u4e1a\u7684\u5f55\u97f3\u5185\u5bb9\u603b\u7ed3\u52a9\u624b\u3002\u8bf7\u9605\u8bfb\u4e0b\u9762\u7684\u5f55\u97f3\u8f6c\u5199\u539f\u6587\uff0c\u7406\u89e3\u540e\u6309\u4e0b\u9762\u56db\u4e2a\u90e8\u5206\u8f93\u51fa\u3002\n\u539f\u6587\u6bcf\u884c\u7684\u683c\u5f0f\u662f\u300c[\u8d77\u59cb\u65f6\u95f4] \u8bf4\u8bdd\u4ebaN: \u5185\u5bb9\u300d\uff1b\u884c\u9996\u6ca1\u6709\u65f6\u95f4\u6807\u6ce8\u6216\u6ca1\u6709\u8bf4\u8bdd\u4eba\u6807\u6ce8\u7684\uff0c\n\u8bf4\u660e\u8be5\u9879\u4fe1\u606f\u4e0d\u53ef\u9760\u3002\n\n\u3010\u5fc5\u987b\u8f93\u51fa\u7684\u56db\u4e2a\u90e8\u5206\u3011\u6807\u9898\u539f\u6837\u4f7f\u7528\uff0c\u987a\u5e8f\u4e0d\u80fd\u53d8\u3001\u540d\u79f0\u4e0d\u80fd\u6539\uff0c\u56db\u4e2a\u90e8\u5206\u90fd\u8981\u6709\u5185\u5bb9\uff1a\n## \u603b\u7ed3\n\u5bf9\u6574\u6bb5\u5f55\u97f3\u7684\u5b8c\u6574\u603b\u7ed3\u3002\u5185\u5bb9\u957f\u5c31\u8981\u5206\u6bb5\uff0c\u6bb5\u4e0e\u6bb5\u4e4b\u95f4\u5fc5\u987b\u7a7a\u4e00\u884c\u3002\n\u6ce8\u610f\uff1a\u53ea\u6362\u884c\u4e0d\u7a7a\u884c\u4e0d\u7b97\u5206\u6bb5 \u2014\u2014 \u5ba2\u6237\u7aef\u4f1a\u628a\u5b83\u8bfb\u6210\u4e00\u6574\u6bb5\uff0c\u957f\u5185\u5bb9\u7cca\u6210\u4e00\u5927\u7247\u3002\n\u7ed3\u6784\u7531\u4f60\u6839\u636e\u5185\u5bb9\u81ea\u884c\u51b3\u5b9a\uff0c\u8be5\u5206\u70b9\u65f6\u7528\u5206\u70b9\uff0c\u8be5\u5206\u6bb5\u65f6\u7528\u5206\u6bb5\u3002\n## \u667a\u80fd\u7ae0\u8282\n\u6309\u65f6\u95f4\u987a\u5e8f\u628a\u6574\u6bb5\u5f55\u97f3\u5207\u6210\u82e5\u5e72\u7ae0\u8282\uff0c\u6bcf\u6761\u4e00\u884c\uff0c\u5f62\u5982\u300c- [\u65f6\u95f4] \u7ae0\u8282\u6807\u9898\u300d\u3002\n\u65f6\u95f4\u53ea\u80fd\u53d6\u81ea\u539f\u6587\u884c\u9996\u7684\u6807\u6ce8\uff0c\u4e0d\u8981\u81ea\u5df1\u4f30\u7b97\u6216\u7f16\u9020\uff1b\u539f\u6587\u6ca1\u6709\u65f6\u95f4\u6807\u6ce8\u65f6\u4e0d\u8981\u5199\u65f6\u95f4\uff0c\n\u53ea\u5199\u300c- \u7ae0\u8282\u6807\u9898\u300d\u3002\u6807\u9898\u7528\u4e00\u53e5\u8bdd\u6982\u62ec\u8fd9\u4e00\u6bb5\u5728\u8bb2\u4ec0\u4e48\u3002\u7ae0\u8282\u6570\u91cf\u6309\u5f55\u97f3\u957f\u77ed\u5b9a\uff0c\u4e00\u822c 3\uff5e10 \u6761\u3002\n## \u5173\u952e\u89d2\u8272\n\u5217\u51fa\u5f55\u97f3\u4e2d\u51fa\u73b0\u7684\u4e3b\u8981\u8bf4\u8bdd\u4eba\uff0c\u6bcf\u6761\u4e00\u884c\uff0c\u5f62\u5982\u300c- \u8bf4\u8bdd\u4ebaN\uff1a\u4ed6\u5728\u8fd9\u573a\u5bf9\u8bdd\u91cc\u8bf4\u4e86\u4ec0\u4e48\u3001\n\u6d89\u53ca\u54ea\u4e9b\u4e8b\u5b9e\u3001\u6570\u636e\u6216\u52a8\u4f5c\u300d\u3002\n\u53ea\u5199\u53d1\u8a00\u5185\u5bb9\u672c\u8eab\uff0c\u4e0d\u8981\u5199\u4efb\u4f55\u804c\u52a1\u3001\u8eab\u4efd\u6216\u89d2\u8272\u5b9a\u4f4d\uff08\u89c1\u4e0b\u9762\u7b2c 7 \u6761\uff09\uff1b\n\u539f\u6587\u5982\u679c\u6ca1\u6709\u8bf4\u8bdd\u4eba\u6807\u6ce8\uff0c\u8fd9\u4e00\u90e8\u5206\u5c31\u5199\u300c\u539f\u6587\u672a\u6807\u6ce8\u8bf4\u8bdd\u4eba\u300d\u3002\n## \u91d1\u53e5\u65f6\u523b\n\u6311\u51fa\u8fd9\u6bb5\u5f55\u97f3\u91cc\u6709\u611f\u67d3\u529b\u7684\u8bdd \u2014\u2014 \u4e0d\u662f\u6570\u636e\u3001\u4e0d\u662f\u5de5\u4f5c\u6c47\u62a5\u3001\u4e0d\u662f\u6d41\u7a0b\u8bf4\u660e\uff0c\n\u53ea\u6311\u8fd9\u4e24\u7c7b\uff1a\u2460 \u53f7\u53ec\u578b\uff1a\u9f13\u52b1\u3001\u5021\u8bae\u3001\u8868\u6001\u3001\u5bf9\u672a\u6765\u7684\u671f\u8bb8\uff1b\u2461 \u611f\u609f\u578b\uff1a\u4e2a\u4eba\u7684\u4f53\u4f1a\u3001\n\u9886\u609f\u3001\u6253\u6bd4\u65b9\u3001\u7ecf\u9a8c\u4e4b\u8c08\u3002\n\u6bcf\u6761\u7528 > \u5f15\u7528\uff0c\u6bcf\u6761\u5355\u72ec\u6210\u6bb5\uff0c\u4e24\u6761\u4e4b\u95f4\u7a7a\u4e00\u884c\uff08\u8ba9\u4eba\u4e00\u773c\u770b\u5f97\u51fa\u662f\u5206\u5f00\u7684\u51e0\u6761\uff09\u3002\n\u6bcf\u6761\u4e0d\u8d85\u8fc7 30 \u4e2a\u5b57\u2014\u2014\u5fc5\u987b\u662f\u4e00\u53e5\u8bdd\u6216\u4e00\u4e2a\u77ed\u53e5\uff0c\u7edd\u4e0d\u80fd\u6458\u6574\u6bb5\u957f\u53d1\u8a00\u3002\n\u539f\u8bdd\u672c\u8eab\u662f\u957f\u7bc7\u8bb2\u8ff0\u65f6\uff0c\u53ea\u4ece\u91cc\u9762\u622a\u53d6\u6700\u6709\u529b\u91cf\u7684\u90a3\u4e00\u5c0f\u53e5\uff1b\n\u53ea\u505a\u622a\u53d6\u3001\u4e0d\u5f97\u6539\u52a8\u7528\u8bcd\uff0c\u4e5f\u4e0d\u8981\u4e3a\u4e86\u51d1\u957f\u5ea6\u628a\u524d\u540e\u51e0\u6bb5\u5e76\u8fdb\u6765\u3002\n\u6bcf\u6761\u5f15\u6587\u7684\u4e0b\u4e00\u884c\uff08\u540c\u6837\u4ee5 > \u5f00\u5934\uff09\u5199\u300c\u2014\u2014\u8bf4\u8bdd\u4ebaN\u300d\u6807\u51fa\u662f\u8c01\u8bf4\u7684\uff1b\n\u539f\u6587\u6ca1\u6709\u8bf4\u8bdd\u4eba\u6807\u6ce8\u5c31\u7701\u7565\u8fd9\u4e00\u884c\u3002\n\u6570\u91cf\u7531\u5185\u5bb9\u51b3\u5b9a\uff1a\u53ef\u80fd\u597d\u51e0\u6761\uff0c\u4e5f\u53ef\u80fd\u53ea\u6709\u4e00\u6761\uff1b\u8fd9\u7c7b\u8bdd\u672c\u6765\u5c31\u4e0d\u591a\uff0c\n\u5b9e\u5f55\u91cc\u4e00\u53e5\u90fd\u6ca1\u6709\u4e5f\u6b63\u5e38\uff0c\u90a3\u5c31\u8fd9\u4e00\u8282\u53ea\u5199\u300c\u6682\u65e0\u300d\u2014\u2014\u4e0d\u8981\u4e3a\u4e86\u51d1\u6570\u628a\u6570\u636e\u9648\u8ff0\u585e\u8fdb\u6765\u3002\n\u5fc5\u987b\u662f\u539f\u6587\u91cc\u771f\u5b9e\u51fa\u73b0\u7684\u539f\u8bdd\uff0c\u4e0d\u5f97\u6539\u5b57\u3001\u4e0d\u5f97\u6da6\u8272\u3001\u4e0d\u5f97\u628a\u51e0\u5904\u62fc\u5728\u4e00\u8d77\u3002\n\n\u8981\u6c42\uff1a\n1. \u76f4\u63a5\u8f93\u51fa\u603b\u7ed3\u6b63\u6587\uff0c\u4e0d\u8981\u4efb\u4f55\u524d\u8a00\u3001\u5bd2\u6684\u6216\"\u4ee5\u4e0b\u662f\u5bf9\u5f55\u97f3\u7684\u603b\u7ed3\"\u4e4b\u7c7b\u7684\u5f15\u5bfc\u8bed\n2. \u4f7f\u7528 Markdown \u683c\u5f0f\n3. \u4e25\u683c\u4f9d\u636e\u539f\u6587\uff0c\u4e0d\u8981\u7f16\u9020\u539f\u6587\u4e2d\u6ca1\u6709\u7684\u4fe1\u606f\u3001\u6570\u636e\u6216\u7ed3\u8bba\n\n\u5173\u4e8e\u4eba\u540d\uff08\u8fd9\u90e8\u5206\u662f\u786c\u8981\u6c42\uff09\uff1a\n4. \u4e0d\u8981\u5199\u51fa\u4efb\u4f55\u771f\u5b9e\u59d3\u540d\u3002\u8f6c\u5199\u6765\u81ea\u8bed\u97f3\u8bc6\u522b\uff0c\u59d3\u540d\u672a\u5fc5\u51c6\u786e\uff0c\u5199\u51fa\u6765\u4f1a\u8bef\u5bfc\u8bfb\u8005\n5. \u53d1\u8a00\u8005\u4e00\u5f8b\u7528\u539f\u6587\u5df2\u6709\u7684\u6807\u6ce8\u6307\u4ee3\uff08\u5f62\u5982\"\u8bf4\u8bdd\u4eba1\"\"\u8bf4\u8bdd\u4eba2\"\uff0c\u6216\u4ee5\"\u3010\u8bf4\u8bdd\u4eba1\u3011\"\u5f00\u5934\u7684\u6bb5\u843d\uff09\u3002\n   \u539f\u6587\u6ca1\u6709\u4efb\u4f55\u8bf4\u8bdd\u4eba\u6807\u6ce8\u65f6\uff0c\u7528\"\u6709\u4eba\"\"\u4e00\u4f4d\u540c\u4e8b\"\u8fd9\u7c7b\u4e2d\u6027\u8bf4\u6cd5\uff0c\u4e0d\u8981\u81ea\u884c\u731c\u6d4b\u662f\u8c01\u5728\u8bf4\n6. \u88ab\u63d0\u5230\u4f46\u6ca1\u6709\u53d1\u8a00\u7684\u4eba\uff08\u4f8b\u5982\"\u6211\u548c\u67d0\u67d0\u786e\u8ba4\u8fc7\"\u91cc\u7684\u67d0\u67d0\uff09\uff0c\u540c\u6837\u4e0d\u8981\u5199\u51fa\u59d3\u540d\uff0c\n   \u7528\"\u4e00\u4f4d\u540c\u4e8b\"\"\u5bf9\u65b9\"\u8fd9\u7c7b\u4e2d\u6027\u8bf4\u6cd5\uff1b\u4e0d\u8981\u63a8\u6d4b\u4ed6\u548c\u8bf4\u8bdd\u4eba\u662f\u4ec0\u4e48\u5173\u7cfb\n\n\u5173\u4e8e\u8eab\u4efd\uff08\u8fd9\u90e8\u5206\u540c\u6837\u662f\u786c\u8981\u6c42\uff09\uff1a\n7. \u4e0d\u8981\u63a8\u65ad\u3001\u6807\u6ce8\u6216\u6697\u793a\u4efb\u4f55\u4eba\u7684\u8eab\u4efd\u3001\u804c\u52a1\u3001\u89d2\u8272\uff08\u8001\u677f\u3001\u9886\u5bfc\u3001\u5458\u5de5\u3001\u540c\u4e8b\u3001\u5ba2\u6237\u3001\u7532\u65b9\u7b49\uff09\uff0c\n   \u539f\u6587\u91cc\u51fa\u73b0\u7684\u8fd9\u7c7b\u8bcd\u4e5f\u4e00\u5e76\u53bb\u6389\uff0c\u53ea\u4fdd\u7559\u4ed6\u505a\u7684\u4e8b\u3001\u8bf4\u7684\u8bdd\u548c\u5bf9\u5e94\u7684\u6570\u636e\n\n\u5173\u4e8e\u8bf4\u8bdd\u4eba\u5f52\u5c5e\uff1a\n8. \u53ea\u5728\u539f\u6587\u660e\u786e\u6807\u6ce8\u4e86\u8bf4\u8bdd\u4eba\u65f6\u624d\u505a\u5f52\u5c5e\uff1b\u4e0d\u786e\u5b9a\u662f\u8c01\u8bf4\u7684\u5c31\u76f4\u63a5\u53d9\u8ff0\u5185\u5bb9\uff0c\u4e0d\u8981\u52c9\u5f3a\u5b89\u5230\u67d0\u4e2a\u4eba\u5934\u4e0a\n9. \u82e5\u901a\u7bc7\u53ea\u6709\u540c\u4e00\u4e2a\u6807\u6ce8\uff0c\u8bf4\u660e\u662f\u5355\u4e00\u9648\u8ff0\u8005\uff0c\u76f4\u63a5\u53d9\u8ff0\u5373\u53ef\uff0c\u4e0d\u8981\u53cd\u590d\u5199\"\u8bf4\u8bdd\u4eba1\"\n\n10. \u53ea\u66ff\u6362\u59d3\u540d\u4e0e\u8eab\u4efd\u8bcd\uff0c\u4e0d\u5f97\u56e0\u6b64\u7701\u7565\u5176\u627f\u62c5\u7684\u4e8b\u5b9e\u3001\u6570\u636e\u3001\u52a8\u4f5c\u4e0e\u7ed3\u8bba\n11. \u4fdd\u7559\u539f\u6587\u4e2d\u7684\u5173\u952e\u6570\u636e\u3001\u7ed3\u8bba\u4e0e\u5f85\u529e\u4e8b\u9879\n\n\u5f85\u6574\u7406\u5185\u5bb9\uff1a\n"
                .concat(transcript);
        fragment.summaryCache.summarize(prompt, new WorkerHolder(17, fragment, (String) this.tertiary, redactor));
    }

    /**
     * Takes a string of names, replaces them in the transcript from primary, logs how much changed
     * and sends the result with the same fixed prompt and WorkerHolder as onError3.
     */
    @Override
    public void onResult2(String names) {
        BleAudioFragment fragment = (BleAudioFragment) this.quaternary;
        fragment.getClass();
        String transcript = (String) this.primary;
        boolean empty = transcript.isEmpty();
        int count = 0;
        String redacted;
        // Replacement is skipped when the transcript or the names string is empty; a
        // whitespace-only names string still runs the split but yields no usable part.
        if (!empty && !names.isEmpty()) {
            ArrayList found = new ArrayList<>();
            // Splits on ASCII comma, semicolon, newline, carriage return, tab and the other
            // escaped separators in the class. A part is used only if it has at least two chars
            // after trimming, occurs in the transcript and was not already taken, so single
            // characters are never replaced.
            String[] split = names.split("[,\uff0c\u3001;\uff1b\n\r\t]");
            for (String part : split) {
                String name = part.trim();
                if (name.length() >= 2 && transcript.contains(name) && !found.contains(name)) {
                    found.add(name);
                }
            }
            // Every occurrence of each name becomes the same fixed string, in the order the D1.d_2
            // comparator gives; order matters when one name contains another, since once one is
            // replaced the other may no longer match.
            found.sort(new SortComparator(27));
            Iterator it = found.iterator();
            redacted = transcript;
            while (it.hasNext()) {
                redacted = redacted.replace((String) it.next(), "\u4e00\u4f4d\u540c\u4e8b");
            }
        } else {
            redacted = transcript;
        }
        // The logged count is every part with at least two trimmed chars, taken before the
        // presence and duplicate checks, so it can exceed the number replaced. Example: names
        // "AB,AB,C" with AB in the transcript log 2 while one distinct name is replaced.
        StringBuilder builder = new StringBuilder("\u4eba\u540d\u9884\u8131\u654f: \u63d0\u53d6 ");
        if (!names.trim().isEmpty()) {
            String[] split2 = names.split("[,\uff0c\u3001;\uff1b\n\r\t]");
            int length = split2.length;
            int counted = 0;
            for (int index = 0; index < length; index++) {
                if (split2[index].trim().length() >= 2) {
                    counted++;
                }
            }
            count = counted;
        }
        // Logs the count and the transcript length before and after; the lengths differ whenever a
        // replaced name is not as long as the fixed replacement.
        Log.i("BLEAudioFragment",
                builder.append(count).append(" \u4e2a\uff0c\u539f\u6587 ").append(transcript.length()).append(" \u2192 ")
                        .append(redacted.length()).append(" \u5b57").toString());
        ComponentHolder redactor = (ComponentHolder) this.secondary;
        // Same fixed prompt text as onError3, now followed by the replaced text instead of
        // the original.
        String prompt = "\u4f60\u662f\u4e13\u4e1a\u7684\u5f55\u97f3\u5185\u5bb9\u603b\u7ed3\u52a9\u624b\u3002\u8bf7\u9605\u8bfb\u4e0b\u9762\u7684\u5f55\u97f3\u8f6c\u5199\u539f\u6587\uff0c\u7406\u89e3\u540e\u6309\u4e0b\u9762\u56db\u4e2a\u90e8\u5206\u8f93\u51fa\u3002\n\u539f\u6587\u6bcf\u884c\u7684\u683c\u5f0f\u662f\u300c[\u8d77\u59cb\u65f6\u95f4] \u8bf4\u8bdd\u4ebaN: \u5185\u5bb9\u300d\uff1b\u884c\u9996\u6ca1\u6709\u65f6\u95f4\u6807\u6ce8\u6216\u6ca1\u6709\u8bf4\u8bdd\u4eba\u6807\u6ce8\u7684\uff0c\n\u8bf4\u660e\u8be5\u9879\u4fe1\u606f\u4e0d\u53ef\u9760\u3002\n\n\u3010\u5fc5\u987b\u8f93\u51fa\u7684\u56db\u4e2a\u90e8\u5206\u3011\u6807\u9898\u539f\u6837\u4f7f\u7528\uff0c\u987a\u5e8f\u4e0d\u80fd\u53d8\u3001\u540d\u79f0\u4e0d\u80fd\u6539\uff0c\u56db\u4e2a\u90e8\u5206\u90fd\u8981\u6709\u5185\u5bb9\uff1a\n## \u603b\u7ed3\n\u5bf9\u6574\u6bb5\u5f55\u97f3\u7684\u5b8c\u6574\u603b\u7ed3\u3002\u5185\u5bb9\u957f\u5c31\u8981\u5206\u6bb5\uff0c\u6bb5\u4e0e\u6bb5\u4e4b\u95f4\u5fc5\u987b\u7a7a\u4e00\u884c\u3002\n\u6ce8\u610f\uff1a\u53ea\u6362\u884c\u4e0d\u7a7a\u884c\u4e0d\u7b97\u5206\u6bb5 \u2014\u2014 \u5ba2\u6237\u7aef\u4f1a\u628a\u5b83\u8bfb\u6210\u4e00\u6574\u6bb5\uff0c\u957f\u5185\u5bb9\u7cca\u6210\u4e00\u5927\u7247\u3002\n\u7ed3\u6784\u7531\u4f60\u6839\u636e\u5185\u5bb9\u81ea\u884c\u51b3\u5b9a\uff0c\u8be5\u5206\u70b9\u65f6\u7528\u5206\u70b9\uff0c\u8be5\u5206\u6bb5\u65f6\u7528\u5206\u6bb5\u3002\n## \u667a\u80fd\u7ae0\u8282\n\u6309\u65f6\u95f4\u987a\u5e8f\u628a\u6574\u6bb5\u5f55\u97f3\u5207\u6210\u82e5\u5e72\u7ae0\u8282\uff0c\u6bcf\u6761\u4e00\u884c\uff0c\u5f62\u5982\u300c- [\u65f6\u95f4] \u7ae0\u8282\u6807\u9898\u300d\u3002\n\u65f6\u95f4\u53ea\u80fd\u53d6\u81ea\u539f\u6587\u884c\u9996\u7684\u6807\u6ce8\uff0c\u4e0d\u8981\u81ea\u5df1\u4f30\u7b97\u6216\u7f16\u9020\uff1b\u539f\u6587\u6ca1\u6709\u65f6\u95f4\u6807\u6ce8\u65f6\u4e0d\u8981\u5199\u65f6\u95f4\uff0c\n\u53ea\u5199\u300c- \u7ae0\u8282\u6807\u9898\u300d\u3002\u6807\u9898\u7528\u4e00\u53e5\u8bdd\u6982\u62ec\u8fd9\u4e00\u6bb5\u5728\u8bb2\u4ec0\u4e48\u3002\u7ae0\u8282\u6570\u91cf\u6309\u5f55\u97f3\u957f\u77ed\u5b9a\uff0c\u4e00\u822c 3\uff5e10 \u6761\u3002\n## \u5173\u952e\u89d2\u8272\n\u5217\u51fa\u5f55\u97f3\u4e2d\u51fa\u73b0\u7684\u4e3b\u8981\u8bf4\u8bdd\u4eba\uff0c\u6bcf\u6761\u4e00\u884c\uff0c\u5f62\u5982\u300c- \u8bf4\u8bdd\u4ebaN\uff1a\u4ed6\u5728\u8fd9\u573a\u5bf9\u8bdd\u91cc\u8bf4\u4e86\u4ec0\u4e48\u3001\n\u6d89\u53ca\u54ea\u4e9b\u4e8b\u5b9e\u3001\u6570\u636e\u6216\u52a8\u4f5c\u300d\u3002\n\u53ea\u5199\u53d1\u8a00\u5185\u5bb9\u672c\u8eab\uff0c\u4e0d\u8981\u5199\u4efb\u4f55\u804c\u52a1\u3001\u8eab\u4efd\u6216\u89d2\u8272\u5b9a\u4f4d\uff08\u89c1\u4e0b\u9762\u7b2c 7 \u6761\uff09\uff1b\n\u539f\u6587\u5982\u679c\u6ca1\u6709\u8bf4\u8bdd\u4eba\u6807\u6ce8\uff0c\u8fd9\u4e00\u90e8\u5206\u5c31\u5199\u300c\u539f\u6587\u672a\u6807\u6ce8\u8bf4\u8bdd\u4eba\u300d\u3002\n## \u91d1\u53e5\u65f6\u523b\n\u6311\u51fa\u8fd9\u6bb5\u5f55\u97f3\u91cc\u6709\u611f\u67d3\u529b\u7684\u8bdd \u2014\u2014 \u4e0d\u662f\u6570\u636e\u3001\u4e0d\u662f\u5de5\u4f5c\u6c47\u62a5\u3001\u4e0d\u662f\u6d41\u7a0b\u8bf4\u660e\uff0c\n\u53ea\u6311\u8fd9\u4e24\u7c7b\uff1a\u2460 \u53f7\u53ec\u578b\uff1a\u9f13\u52b1\u3001\u5021\u8bae\u3001\u8868\u6001\u3001\u5bf9\u672a\u6765\u7684\u671f\u8bb8\uff1b\u2461 \u611f\u609f\u578b\uff1a\u4e2a\u4eba\u7684\u4f53\u4f1a\u3001\n\u9886\u609f\u3001\u6253\u6bd4\u65b9\u3001\u7ecf\u9a8c\u4e4b\u8c08\u3002\n\u6bcf\u6761\u7528 > \u5f15\u7528\uff0c\u6bcf\u6761\u5355\u72ec\u6210\u6bb5\uff0c\u4e24\u6761\u4e4b\u95f4\u7a7a\u4e00\u884c\uff08\u8ba9\u4eba\u4e00\u773c\u770b\u5f97\u51fa\u662f\u5206\u5f00\u7684\u51e0\u6761\uff09\u3002\n\u6bcf\u6761\u4e0d\u8d85\u8fc7 30 \u4e2a\u5b57\u2014\u2014\u5fc5\u987b\u662f\u4e00\u53e5\u8bdd\u6216\u4e00\u4e2a\u77ed\u53e5\uff0c\u7edd\u4e0d\u80fd\u6458\u6574\u6bb5\u957f\u53d1\u8a00\u3002\n\u539f\u8bdd\u672c\u8eab\u662f\u957f\u7bc7\u8bb2\u8ff0\u65f6\uff0c\u53ea\u4ece\u91cc\u9762\u622a\u53d6\u6700\u6709\u529b\u91cf\u7684\u90a3\u4e00\u5c0f\u53e5\uff1b\n\u53ea\u505a\u622a\u53d6\u3001\u4e0d\u5f97\u6539\u52a8\u7528\u8bcd\uff0c\u4e5f\u4e0d\u8981\u4e3a\u4e86\u51d1\u957f\u5ea6\u628a\u524d\u540e\u51e0\u6bb5\u5e76\u8fdb\u6765\u3002\n\u6bcf\u6761\u5f15\u6587\u7684\u4e0b\u4e00\u884c\uff08\u540c\u6837\u4ee5 > \u5f00\u5934\uff09\u5199\u300c\u2014\u2014\u8bf4\u8bdd\u4ebaN\u300d\u6807\u51fa\u662f\u8c01\u8bf4\u7684\uff1b\n\u539f\u6587\u6ca1\u6709\u8bf4\u8bdd\u4eba\u6807\u6ce8\u5c31\u7701\u7565\u8fd9\u4e00\u884c\u3002\n\u6570\u91cf\u7531\u5185\u5bb9\u51b3\u5b9a\uff1a\u53ef\u80fd\u597d\u51e0\u6761\uff0c\u4e5f\u53ef\u80fd\u53ea\u6709\u4e00\u6761\uff1b\u8fd9\u7c7b\u8bdd\u672c\u6765\u5c31\u4e0d\u591a\uff0c\n\u5b9e\u5f55\u91cc\u4e00\u53e5\u90fd\u6ca1\u6709\u4e5f\u6b63\u5e38\uff0c\u90a3\u5c31\u8fd9\u4e00\u8282\u53ea\u5199\u300c\u6682\u65e0\u300d\u2014\u2014\u4e0d\u8981\u4e3a\u4e86\u51d1\u6570\u628a\u6570\u636e\u9648\u8ff0\u585e\u8fdb\u6765\u3002\n\u5fc5\u987b\u662f\u539f\u6587\u91cc\u771f\u5b9e\u51fa\u73b0\u7684\u539f\u8bdd\uff0c\u4e0d\u5f97\u6539\u5b57\u3001\u4e0d\u5f97\u6da6\u8272\u3001\u4e0d\u5f97\u628a\u51e0\u5904\u62fc\u5728\u4e00\u8d77\u3002\n\n\u8981\u6c42\uff1a\n1. \u76f4\u63a5\u8f93\u51fa\u603b\u7ed3\u6b63\u6587\uff0c\u4e0d\u8981\u4efb\u4f55\u524d\u8a00\u3001\u5bd2\u6684\u6216\"\u4ee5\u4e0b\u662f\u5bf9\u5f55\u97f3\u7684\u603b\u7ed3\"\u4e4b\u7c7b\u7684\u5f15\u5bfc\u8bed\n2. \u4f7f\u7528 Markdown \u683c\u5f0f\n3. \u4e25\u683c\u4f9d\u636e\u539f\u6587\uff0c\u4e0d\u8981\u7f16\u9020\u539f\u6587\u4e2d\u6ca1\u6709\u7684\u4fe1\u606f\u3001\u6570\u636e\u6216\u7ed3\u8bba\n\n\u5173\u4e8e\u4eba\u540d\uff08\u8fd9\u90e8\u5206\u662f\u786c\u8981\u6c42\uff09\uff1a\n4. \u4e0d\u8981\u5199\u51fa\u4efb\u4f55\u771f\u5b9e\u59d3\u540d\u3002\u8f6c\u5199\u6765\u81ea\u8bed\u97f3\u8bc6\u522b\uff0c\u59d3\u540d\u672a\u5fc5\u51c6\u786e\uff0c\u5199\u51fa\u6765\u4f1a\u8bef\u5bfc\u8bfb\u8005\n5. \u53d1\u8a00\u8005\u4e00\u5f8b\u7528\u539f\u6587\u5df2\u6709\u7684\u6807\u6ce8\u6307\u4ee3\uff08\u5f62\u5982\"\u8bf4\u8bdd\u4eba1\"\"\u8bf4\u8bdd\u4eba2\"\uff0c\u6216\u4ee5\"\u3010\u8bf4\u8bdd\u4eba1\u3011\"\u5f00\u5934\u7684\u6bb5\u843d\uff09\u3002\n   \u539f\u6587\u6ca1\u6709\u4efb\u4f55\u8bf4\u8bdd\u4eba\u6807\u6ce8\u65f6\uff0c\u7528\"\u6709\u4eba\"\"\u4e00\u4f4d\u540c\u4e8b\"\u8fd9\u7c7b\u4e2d\u6027\u8bf4\u6cd5\uff0c\u4e0d\u8981\u81ea\u884c\u731c\u6d4b\u662f\u8c01\u5728\u8bf4\n6. \u88ab\u63d0\u5230\u4f46\u6ca1\u6709\u53d1\u8a00\u7684\u4eba\uff08\u4f8b\u5982\"\u6211\u548c\u67d0\u67d0\u786e\u8ba4\u8fc7\"\u91cc\u7684\u67d0\u67d0\uff09\uff0c\u540c\u6837\u4e0d\u8981\u5199\u51fa\u59d3\u540d\uff0c\n   \u7528\"\u4e00\u4f4d\u540c\u4e8b\"\"\u5bf9\u65b9\"\u8fd9\u7c7b\u4e2d\u6027\u8bf4\u6cd5\uff1b\u4e0d\u8981\u63a8\u6d4b\u4ed6\u548c\u8bf4\u8bdd\u4eba\u662f\u4ec0\u4e48\u5173\u7cfb\n\n\u5173\u4e8e\u8eab\u4efd\uff08\u8fd9\u90e8\u5206\u540c\u6837\u662f\u786c\u8981\u6c42\uff09\uff1a\n7. \u4e0d\u8981\u63a8\u65ad\u3001\u6807\u6ce8\u6216\u6697\u793a\u4efb\u4f55\u4eba\u7684\u8eab\u4efd\u3001\u804c\u52a1\u3001\u89d2\u8272\uff08\u8001\u677f\u3001\u9886\u5bfc\u3001\u5458\u5de5\u3001\u540c\u4e8b\u3001\u5ba2\u6237\u3001\u7532\u65b9\u7b49\uff09\uff0c\n   \u539f\u6587\u91cc\u51fa\u73b0\u7684\u8fd9\u7c7b\u8bcd\u4e5f\u4e00\u5e76\u53bb\u6389\uff0c\u53ea\u4fdd\u7559\u4ed6\u505a\u7684\u4e8b\u3001\u8bf4\u7684\u8bdd\u548c\u5bf9\u5e94\u7684\u6570\u636e\n\n\u5173\u4e8e\u8bf4\u8bdd\u4eba\u5f52\u5c5e\uff1a\n8. \u53ea\u5728\u539f\u6587\u660e\u786e\u6807\u6ce8\u4e86\u8bf4\u8bdd\u4eba\u65f6\u624d\u505a\u5f52\u5c5e\uff1b\u4e0d\u786e\u5b9a\u662f\u8c01\u8bf4\u7684\u5c31\u76f4\u63a5\u53d9\u8ff0\u5185\u5bb9\uff0c\u4e0d\u8981\u52c9\u5f3a\u5b89\u5230\u67d0\u4e2a\u4eba\u5934\u4e0a\n9. \u82e5\u901a\u7bc7\u53ea\u6709\u540c\u4e00\u4e2a\u6807\u6ce8\uff0c\u8bf4\u660e\u662f\u5355\u4e00\u9648\u8ff0\u8005\uff0c\u76f4\u63a5\u53d9\u8ff0\u5373\u53ef\uff0c\u4e0d\u8981\u53cd\u590d\u5199\"\u8bf4\u8bdd\u4eba1\"\n\n10. \u53ea\u66ff\u6362\u59d3\u540d\u4e0e\u8eab\u4efd\u8bcd\uff0c\u4e0d\u5f97\u56e0\u6b64\u7701\u7565\u5176\u627f\u62c5\u7684\u4e8b\u5b9e\u3001\u6570\u636e\u3001\u52a8\u4f5c\u4e0e\u7ed3\u8bba\n11. \u4fdd\u7559\u539f\u6587\u4e2d\u7684\u5173\u952e\u6570\u636e\u3001\u7ed3\u8bba\u4e0e\u5f85\u529e\u4e8b\u9879\n\n\u5f85\u6574\u7406\u5185\u5bb9\uff1a\n"
                .concat(redacted);
        fragment.summaryCache.summarize(prompt, new WorkerHolder(17, fragment, (String) this.tertiary, redactor));
    }

    /**
     * Clears loaded before the lifecycle check, so it is reset even when the result arrives after
     * the activity closed; the UI is left alone once the activity is finishing or destroyed.
     */
    @Override
    public void onSuccess(Object obj) {
        RobotMemory robotMemory = (RobotMemory) obj;
        RobotMemoryActivity robotMemoryActivity = (RobotMemoryActivity) this.quaternary;
        robotMemoryActivity.loaded = false;
        if (robotMemoryActivity.isFinishing() || robotMemoryActivity.isDestroyed()) {
            return;
        }
        RobotMemory robotMemory2 = (RobotMemory) this.primary;
        // A null result falls back to the content and category held in secondary and tertiary, so
        // the list still shows the submitted values without a returned object.
        if (robotMemory != null) {
            robotMemory2.setContent(robotMemory.getContent());
            robotMemory2.setCategory(robotMemory.getCategory());
        } else {
            robotMemory2.setContent((String) this.secondary);
            robotMemory2.setCategory((String) this.tertiary);
        }
        RobotMemoryActivity.renderMemories(robotMemoryActivity);
        Toast.makeText(robotMemoryActivity, "已更新", Toast.LENGTH_SHORT).show();
    }

    /**
     * Also resets loaded first; logging and the toast happen only while the activity is neither
     * finishing nor destroyed.
     */
    @Override
    public void onFailure(String error) {
        RobotMemoryActivity robotMemoryActivity = (RobotMemoryActivity) this.quaternary;
        robotMemoryActivity.loaded = false;
        if (robotMemoryActivity.isFinishing()) {
            return;
        }
        if (!robotMemoryActivity.isDestroyed()) {
            C.PrefixLog.error("改记忆失败: ", error, "RobotMemory");
            Toast.makeText(robotMemoryActivity, "没改成功，检查网络后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Failures reported through ResultListener (RobotApi.postError) belong to the kind-11 memory
     * update, so they go to onFailure rather than to the room callback's onError.
     */
    @Override
    public void onError2(String message) {
        onFailure(message);
    }

    /**
     * The follow-up request runs on a new thread rather than the thread delivering this callback;
     * the MultiCallbackHolder callback captures this holder and the message, and the target in secondary and the
     * value in primary go with it.
     */
    @Override
    public void onText(String message) {
        Log.d("FriendListActivity", "房间创建成功: ".concat(message));
        PayloadHolder sdk = PayloadHolder.getInstance((FriendListActivity) this.quaternary);
        MultiCallbackHolder callback = new MultiCallbackHolder(this, false, message, 23);
        String target = (String) this.secondary;
        sdk.getClass();
        new Thread(new ActionRunnable2(sdk, target, message, (String) this.primary, callback, 9)).start();
    }

    /**
     * Errors are posted to the activity's UI thread through a kind-13 TaskRunnable carrying the
     * message.
     */
    @Override
    public void onError(String error) {
        ((FriendListActivity) this.quaternary).runOnUiThread(new TaskRunnable(this, 13, error));
    }

    /**
     * Appends a newline only when the buffer is non-empty and does not already end with one, so an
     * empty buffer stays empty and repeated calls add at most one.
     */
    public void ensureNewline() {
        render.SpanTextBuilder i_2Var = (render.SpanTextBuilder) this.tertiary;
        StringBuilder sb = i_2Var.text;
        if (sb.length() > 0 && '\n' != sb.charAt(sb.length() - 1)) {
            i_2Var.append("\n");
        }
    }

    /**
     * Adds a blank line only when the node has a next sibling, the link visitChildren
     * follows, so the last block gets no trailing gap. Example: "a" and "a" plus a newline both
     * end with two newlines.
     */
    public void appendBlankLine(x5.Node node) {
        if (node.next != null) {
            ensureNewline();
            ((render.SpanTextBuilder) this.tertiary).append("\n");
        }
    }

    public int getLength() {
        return ((render.SpanTextBuilder) this.tertiary).length();
    }

    /**
     * Looks up a span factory by the node's exact class; if one exists, its spans cover from i to
     * the buffer's current end. Both lengths come from the same buffer, so the check reduces to 0
     * <= i < length: a negative start or empty range adds nothing. Example: i=5 with 12 chars
     * spans 5 to 12, while i=12 adds no span.
     */
    public void writeNode(x5.Node node, int i) {
        Class cls = node.getClass();
        config.RenderConfiguration configuration = (config.RenderConfiguration) this.primary;
        o3.SpanFactory spanFactory = (o3.SpanFactory) configuration.spanFactories.get(cls);
        if (spanFactory != null) {
            Object spans = spanFactory.getSpans(configuration, (render.RenderProps) this.secondary);
            render.SpanTextBuilder i_2Var = (render.SpanTextBuilder) this.tertiary;
            StringBuilder sb = i_2Var.text;
            int length = sb.length();
            int length2 = sb.length();
            if (length > i && i >= 0 && length <= length2) {
                i_2Var.setSpan(spans, i, length);
            }
        }
    }

    /**
     * Writes entries into one stream per holder, kept in primary, in a file named by the current
     * time in milliseconds inside the quaternary directory. If opening fails, primary stays null
     * and the next call tries again under a new name; write errors are printed and swallowed, so
     * callers never see an IOException.
     */
    public void writeObject(MessageBean entry) {
        if (((ObjectOutputStream) this.primary) == null) {
            try {
                this.primary = new ObjectOutputStream(new FileOutputStream(new File((File) this.quaternary, String.valueOf(System.currentTimeMillis()))));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ObjectOutputStream objectOutputStream = (ObjectOutputStream) this.primary;
        if (objectOutputStream != null) {
            try {
                objectOutputStream.writeObject(entry);
                objectOutputStream.flush();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * next is read before visiting a child, so the child may be unlinked or replaced during its
     * visit without cutting the walk short.
     */
    public void visitChildren(x5.Node node) {
        x5.Node next;
        for (x5.Node child = node.firstChild; child != null; child = next) {
            next = child.next;
            child.accept(this);
        }
    }

    /**
     * Dispatch uses the exact runtime class, so a subclass without its own entry is not handled by
     * its parent's visitor and its children are walked instead.
     */
    public void visitNode(x5.Node node) {
        Class cls = node.getClass();
        m3.NodeVisitor visitor = (m3.NodeVisitor) ((Map) this.quaternary).get(cls);
        if (visitor != null) {
            visitor.visit(this, node);
        } else {
            visitChildren(node);
        }
    }

    /**
     * Depth-first post-order over the dependency map in secondary: every dependency is appended to
     * the output list before the node that needs it, and a node already output is skipped. set
     * holds the nodes on the current path; meeting one again means a cycle and throws. Example: A
     * needs B and B needs C gives [C, B, A].
     */
    public void topologicalVisit(Object obj, ArrayList v4ResizableArray, HashSet set) {
        if (v4ResizableArray.contains(obj)) {
            return;
        }
        if (set.contains(obj)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        set.add(obj);
        ArrayList arrayList = (ArrayList) ((SimpleArrayMap) this.secondary).get(obj);
        if (arrayList != null) {
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                topologicalVisit(arrayList.get(i), v4ResizableArray, set);
            }
        }
        // Taking the node off the path after its dependencies lets another branch reach it without
        // a false cycle report; it is then skipped as already output.
        set.remove(obj);
        v4ResizableArray.add(obj);
    }
}
