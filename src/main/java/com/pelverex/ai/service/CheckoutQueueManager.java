/*
 * One class serving several unrelated jobs, picked by the constructor used: 0 keeps a queue and
 * hides its waiting dialog, 1 filters a sample stream, 2 counts finished checkout item requests, 3
 * lays out media segments, 4 fills a name template, 5 builds an HTTP authorization header. The
 * fields payload, holder, target and count change type and meaning with each job, and every method
 * casts them for its own job. A method called on an instance built for another job fails with a
 * ClassCastException or reads unrelated data.
 */
package com.pelverex.ai.service;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.Util;
import com.pelverex.ai.ActionHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class CheckoutQueueManager implements Callback {
    public static CheckoutQueueManager instance;

    public final Object payload;

    public Object target;

    /**
     * Kind 1 uses it as the next history slot. Kinds 2, 3, 4 and 5 use it as the request total,
     * segment count, template gap count and auth scheme.
     */
    public int count;
    /**
     * Not final because DialogDismissTask casts it to a Dialog, dismisses it and sets it to null.
     */
    public Object holder;
    public final int kind;

    public CheckoutQueueManager(String mcode, int[] counter, int total, com.pelverex.ai.CheckoutRunnable onDone) {
        this.kind = 2;
        this.payload = mcode;
        this.holder = counter;
        this.count = total;
        this.target = onDone;
    }

    public static synchronized CheckoutQueueManager getInstance() {
        if (instance == null) {
            instance = new CheckoutQueueManager(0);
        }
        return instance;
    }

    // Feeds a sample into the running median and the 256-entry running average and
    // returns the sample from the ring buffer's next slot minus that average.
    public final int pushSample(int sample) {
        // upper marks which stored samples lie above the split. counter and initialId hold the
        // middle value and its slot, so the filter never sorts.
        tracking.MedianTracker medianTracker = (tracking.MedianTracker) this.holder;
        int slot = medianTracker.increment;
        int[] samples = medianTracker.prefix;
        samples[slot] = sample;
        boolean[] upper = medianTracker.idText;
        // A slot above the split that now holds less than the middle value swaps sides with the
        // middle slot. The largest value still below the split then becomes the new middle.
        if (upper[slot]) {
            if (sample < medianTracker.counter) {
                upper[slot] = false;
                upper[medianTracker.initialId] = true;
                medianTracker.counter = sample;
                medianTracker.initialId = slot;
                for (int i = 0; i < samples.length; i++) {
                    if (!upper[i] && samples[i] > medianTracker.counter) {
                        medianTracker.initialId = i;
                        medianTracker.counter = samples[i];
                    }
                }
            }
        } else {
            // A slot below the split that grows past the middle moves above it. The smallest value
            // above then becomes the middle and its slot moves below. If the middle slot itself
            // changed value, the largest value below is searched again.
            int current = medianTracker.counter;
            if (sample > current) {
                upper[slot] = true;
                medianTracker.counter = sample;
                medianTracker.initialId = slot;
                for (int i = 0; i < samples.length; i++) {
                    if (upper[i] && samples[i] < medianTracker.counter) {
                        medianTracker.initialId = i;
                        medianTracker.counter = samples[i];
                    }
                }
                upper[medianTracker.initialId] = false;
            } else if (slot == medianTracker.initialId && current != sample) {
                medianTracker.counter = sample;
                for (int i = 0; i < samples.length; i++) {
                    if (!upper[i] && samples[i] > medianTracker.counter) {
                        medianTracker.initialId = i;
                        medianTracker.counter = samples[i];
                    }
                }
            }
        }
        // The write slot wraps after 250, so the tracker's arrays need at least 251 entries.
        if (medianTracker.increment + 1 == 251) {
            medianTracker.increment = 0;
        } else {
            medianTracker.increment++;
        }
        int median = medianTracker.counter;
        filter.RunningSum runningSum = (filter.RunningSum) this.payload;
        int sum = runningSum.sum;
        int index = runningSum.index;
        int[] values = runningSum.values;
        // The sum drops the median stored 256 calls ago and adds the new one. Since index wraps at
        // 256, values needs 256 entries. Example: a sum of 25600 >> 8 gives an average of 100.
        runningSum.sum = (sum - values[index]) + median;
        values[index] = median;
        int nextIndex = index + 1;
        runningSum.index = nextIndex;
        if (nextIndex == 256) {
            runningSum.index = 0;
        }
        int average = runningSum.sum >> 8;
        int position = this.count;
        int[] history = (int[]) this.target;
        // History is a zero-filled 254-slot ring. After advancing, count points at the oldest
        // entry, so the result is the sample from 253 calls ago (0 until the ring fills) minus the
        // average.
        history[position] = sample;
        int nextPosition = position + 1;
        this.count = nextPosition;
        if (nextPosition == 254) {
            this.count = 0;
        }
        return history[this.count] - average;
    }

    public final void trimSegments(ActionHandler actionHandler) {
        if (actionHandler == null) {
            return;
        }
        // Any non-null handler must be a playlist.SegmentColumn, since it is cast without a check.
        playlist.SegmentColumn column = (playlist.SegmentColumn) actionHandler;
        media.MediaSegment[] segments = (media.MediaSegment[]) column.payload;
        for (media.MediaSegment segment : segments) {
            if (segment != null) {
                segment.prepare();
            }
        }
        media.MediaSegment reference = (media.MediaSegment) this.payload;
        column.adjust(segments, reference);
        playlist.PlaylistInfo info = column.info;
        boolean isFirst = column.isFirst;
        // isFirst picks the first or second pair of bounds. Their positions become the index range
        // scanned, with the end index excluded.
        bounds.RangeBounds startBounds = isFirst ? info.firstStart : info.secondStart;
        bounds.RangeBounds endBounds = isFirst ? info.firstEnd : info.secondEnd;
        int index = column.indexOf((int) startBounds.position);
        int endIndex = column.indexOf((int) endBounds.position);
        int lastPosition = -1;
        int runLength = 0;
        int maxRun = 1;
        while (index < endIndex) {
            media.MediaSegment segment = segments[index];
            if (segment != null) {
                // Each segment is compared with the last kept position. An equal position extends
                // the run, a step of 1 records the finished run in maxRun, and any other step is
                // checked before the segment is kept.
                int gap = segment.position - lastPosition;
                if (gap != 0) {
                    if (gap == 1) {
                        maxRun = Math.max(maxRun, runLength);
                    } else if (gap < 0 || segment.position >= reference.position || gap > index) {
                        segments[index] = null;
                        index++;
                        continue;
                    } else {
                        // Larger gaps need span empty slots before this index. Example: maxRun 4
                        // and gap 2 give span (4 - 2) * 2 = 4, so any of the four previous entries
                        // being present removes the segment. A span reaching index 0 also removes
                        // it.
                        int span = maxRun > 2 ? (maxRun - 2) * gap : gap;
                        boolean tooClose = span >= index;
                        for (int i = 1; i <= span && !tooClose; i++) {
                            if (segments[index - i] != null) {
                                tooClose = true;
                            }
                        }
                        if (tooClose) {
                            segments[index] = null;
                            index++;
                            continue;
                        }
                    }
                    lastPosition = segment.position;
                    runLength = 1;
                } else {
                    runLength++;
                }
            }
            index++;
        }
    }

    /**
     * Joins count + 1 literal parts with count fillers. Type 1 inserts sid; types 2, 3 and 4
     * format startTime, segmentSequence and duration with that gap's format string; other types
     * insert nothing. Example: parts seg- and .ts, type 3, format %05d and sequence 7 give
     * seg-00007.ts.
     */
    public final String formatTemplate(String sid, int segmentSequence, long startTime, long duration) {
        StringBuilder sb = new StringBuilder();
        String[] parts = (String[]) this.payload;
        for (int i = 0; i < this.count; i++) {
            sb.append(parts[i]);
            int type = ((int[]) this.holder)[i];
            if (type == 1) {
                sb.append(sid);
            } else if (type == 2) {
                sb.append(String.format(Locale.US, ((String[]) this.target)[i], Long.valueOf(startTime)));
            } else if (type == 3) {
                sb.append(String.format(Locale.US, ((String[]) this.target)[i], Integer.valueOf(segmentSequence)));
            } else if (type == 4) {
                sb.append(String.format(Locale.US, ((String[]) this.target)[i], Long.valueOf(duration)));
            }
        }
        sb.append(parts[this.count]);
        return sb.toString();
    }

    /**
     * count holds the scheme: 1 gives Basic with base64 of username:password, 2 gives Digest, and
     * any other value throws ParserException.
     */
    public final String buildAuthHeader(RefundApi.AuthRequest auth, Uri uri, int method) throws ParserException {
        int scheme = this.count;
        if (scheme == 1) {
            String credentials = Base64.encodeToString((auth.username + ":" + auth.password).getBytes(com.google.common.base.Charsets.UTF_8), Base64.NO_WRAP);
            int version = Util.SDK_INT;
            Locale locale = Locale.US;
            return resetPayState.TextTruncator.concat("Basic ", credentials);
        }
        if (scheme != 2) {
            throw ParserException.createForManifestWithUnsupportedFeature(null, new UnsupportedOperationException());
        }
        String nonce = (String) this.holder;
        String realm = (String) this.payload;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            String methodName = protocol.NonceUtils.methodName(method);
            String userPart = auth.username + ":" + realm + ":" + auth.password;
            Charset charset = com.google.common.base.Charsets.UTF_8;
            // The response is MD5 over HA1:nonce:HA2. HA1 is the digest of
            // username:realm:password, HA2 the digest of method name:uri, each turned to text by
            // toHex.
            String response = Util.toHexString(messageDigest.digest((Util.toHexString(messageDigest.digest(userPart.getBytes(charset))) + ":" + nonce + ":" + Util.toHexString(messageDigest.digest((methodName + ":" + uri).getBytes(charset)))).getBytes(charset)));
            String opaque = (String) this.target;
            // The opaque field is added only when non-empty.
            if (opaque.isEmpty()) {
                return String.format(Locale.US, "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\"", auth.username, realm, nonce, uri, response);
            }
            return String.format(Locale.US, "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\", opaque=\"%s\"", auth.username, realm, nonce, uri, response, opaque);
        } catch (NoSuchAlgorithmException e) {
            throw ParserException.createForManifestWithUnsupportedFeature(null, e);
        }
    }

    public final void clearQueue() {
        this.count = 0;
        Log.d("QueueStatusManager", "队列已清空");
        // With an empty set, the waiting dialog is hidden 500 ms later on the main thread by
        // DialogDismissTask kind 1. A non-empty set makes the method throw the error built from
        // its iterator instead.
        Iterator it = ((HashSet) this.payload).iterator();
        if (!it.hasNext()) {
            ((Handler) this.target).postDelayed(new DialogDismissTask(this, 1), 500L);
        } else {
            throw AppLogger.LogHelper.nextError(it);
        }
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException e) {
        Log.e("Checkout", "【结算2/5】添加商品失败 | mcode=" + ((String) this.payload) + " | error=" + e.getMessage());
        // counter is one array shared by every callback of a checkout, so counter[0] counts
        // finished requests across all of them. Failures count too, so the checkout still goes on
        // once every request has ended.
        int[] counter = (int[]) this.holder;
        int done;
        synchronized (counter) {
            done = ++counter[0];
        }
        int total = this.count;
        if (done >= total) {
            Log.d("Checkout", "【结算2/5】全部商品添加完成(含失败) | done=" + counter[0] + "/" + total);
            ((com.pelverex.ai.CheckoutRunnable) this.target).run();
        }
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call call, Response response) {
        response.close();
        int[] counter = (int[]) this.holder;
        int done;
        synchronized (counter) {
            done = ++counter[0];
        }
        StringBuilder builder = new StringBuilder("【结算2/5】商品添加成功 | mcode=")
                .append((String) this.payload).append(" | done=").append(done).append("/");
        int total = this.count;
        AppLogger.LogHelper.appendAndLog(total, "Checkout", builder);
        if (done >= total) {
            Log.d("Checkout", "【结算2/5】全部商品添加完成");
            ((com.pelverex.ai.CheckoutRunnable) this.target).run();
        }
    }

    @Override // java.lang.Object
    public final String toString() {
        switch (this.kind) {
            case 3:
                // Kind 3 prints one row per segment index and count + 2 columns. A missing column
                // or segment shows blanks; a present segment shows position|value.
                ActionHandler[] columns = (ActionHandler[]) this.holder;
                ActionHandler actionHandler = columns[0];
                int columnCount = this.count + 2;
                // The row count comes from the first column, or from the last one when the first
                // is null.
                if (actionHandler == null) {
                    actionHandler = columns[columnCount - 1];
                }
                try (Formatter formatter = new Formatter()) {
                    for (int row = 0; row < ((media.MediaSegment[]) actionHandler.payload).length; row++) {
                        formatter.format("CW %3d:", Integer.valueOf(row));
                        for (int column = 0; column < columnCount; column++) {
                            if (columns[column] == null) {
                                formatter.format("    |   ");
                            } else {
                                media.MediaSegment segment = ((media.MediaSegment[]) columns[column].payload)[row];
                                if (segment == null) {
                                    formatter.format("    |   ");
                                } else {
                                    formatter.format(" %3d|%3d", Integer.valueOf(segment.position), Integer.valueOf(segment.value));
                                }
                            }
                        }
                        formatter.format("%n", new Object[0]);
                    }
                    return formatter.toString();
                }
            default:
                return super.toString();
        }
    }

    public CheckoutQueueManager(String[] parts, int[] types, String[] formats, int count) {
        this.kind = 4;
        this.payload = parts;
        this.holder = types;
        this.target = formats;
        this.count = count;
    }

    public CheckoutQueueManager(int scheme, String realm, String nonce, String opaque) {
        this.kind = 5;
        this.count = scheme;
        this.payload = realm;
        this.holder = nonce;
        this.target = opaque;
    }

    /**
     * Kind 1 creates the filter state used by pushSample. Every other value builds the queue form,
     * with an empty set and a Handler on the main Looper.
     */
    public CheckoutQueueManager(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.payload = new filter.RunningSum(6);
                this.holder = new tracking.MedianTracker();
                this.target = new int[254];
                break;
            default:
                this.payload = new HashSet();
                this.target = new Handler(Looper.getMainLooper());
                this.count = 0;
                break;
        }
    }

    /**
     * holder keeps one column per segment plus two, matching the count + 2 columns that toString
     * prints.
     */
    public CheckoutQueueManager(media.MediaSegment mediaSegment, playlist.PlaylistInfo playlistInfo) {
        this.kind = 3;
        this.payload = mediaSegment;
        int size = this.count = mediaSegment.size;
        this.target = playlistInfo;
        this.holder = new ActionHandler[size + 2];
    }
}
