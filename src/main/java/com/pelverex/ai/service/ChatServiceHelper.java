/*
 * Gathers unrelated helpers that share no state. Static methods build a checksummed binary frame,
 * pick a fallback and retry delay for ExoPlayer load errors, make a straight-line Path, and delete
 * text around the cursor while keeping emoji spans whole. Small implementations of several
 * listener and factory interfaces complete the class. The callbacks only log the outcome of
 * leaving a room or of saving the user's name. The factories build HLS playlist parsers or an empty
 * TreeSet, and getRetryLimit and maxOf return fixed values.
 */
package com.pelverex.ai.service;

import com.google.android.exoplayer2.C;
import android.graphics.Path;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;

import androidx.emoji2.text.EmojiSpan;

import util.EventHub;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TreeSet;

import com.google.gson.internal.ObjectConstructor;

import logging.LogHelper;

public final class ChatServiceHelper implements camera.selector.ActionListener, PlaybackCallback2, ResultListener,
        ObjectConstructor, HlsPlaylistParserFactory {
    public static ChatServiceHelper instance;

    /**
     * Frame layout: bytes 0–1 hold i high byte first, bytes 2–3 hold the total frame length
     * (payload + 6) low byte first, then the payload, then a two-byte checksum. Only the low 16
     * bits of i and of the length are kept. Example: i = 0x0102 with a 3-byte payload gives a
     * 9-byte frame starting 01 02 09 00, with the payload at 4–6 and the checksum at 7–8.
     */
    public static byte[] buildFrame(int i, byte[] payload) {
        int length = payload.length;
        byte[] frame = new byte[length + 6];
        frame[0] = (byte) ((i >> 8) & 255);
        frame[1] = (byte) (i & 255);
        int frameLength = frame.length;
        frame[2] = (byte) (frameLength & 255);
        frame[3] = (byte) ((frameLength >> 8) & 255);
        System.arraycopy(payload, 0, frame, 4, length);
        // The checksum is computed by EventHub.checksum over the first length + 4 bytes, which are
        // the header plus the payload. It is stored low byte first in the last two bytes, after
        // the length field was already written.
        int checksum = EventHub.checksum(length + 4, frame);
        frame[length + 4] = (byte) (checksum & 255);
        frame[length + 5] = (byte) ((checksum >> 8) & 255);
        return frame;
    }

    /**
     * The load error's exception must be an IOException, because it is cast without a check. A
     * fallback is offered only for an HTTP response-code error; every other case returns null.
     */
    public static LoadErrorHandlingPolicy.FallbackSelection getRetryPolicy(LoadErrorHandlingPolicy.FallbackOptions fallbackOptions, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        int i;
        IOException error = loadErrorInfo.exception;
        // Only the statuses 403, 404, 410, 416, 500 and 503 qualify; any other code falls through
        // to null.
        if ((error instanceof HttpDataSource.InvalidResponseCodeException) && ((i = ((HttpDataSource.InvalidResponseCodeException) error).responseCode) == 403 || i == 404 || i == 410 || i == 416 || i == 500 || i == 503)) {
            // Fallback 1 is preferred, with 300000 ms (5 minutes). Fallback 2 is chosen only when
            // 1 is unavailable, with 60000 ms.
            if (fallbackOptions.isFallbackAvailable(1)) {
                return new LoadErrorHandlingPolicy.FallbackSelection(1, 300000L);
            }
            if (fallbackOptions.isFallbackAvailable(2)) {
                return new LoadErrorHandlingPolicy.FallbackSelection(2, 60000L);
            }
        }
        return null;
    }

    public static Path createLinePath(float f, float f2, float f3, float f4) {
        Path path = new Path();
        path.moveTo(f, f2);
        path.lineTo(f3, f4);
        return path;
    }

    /**
     * Parser errors, missing files, cleartext refusals and unexpected loader errors return the
     * sentinel Long.MIN_VALUE + 1 instead of a delay. Other errors get a linear back-off of
     * (errorCount − 1) seconds, capped at 5 s. Example: errorCount 1 gives 0 ms, 3 gives 2000 ms,
     * and 7 gives 5000 ms, because 6000 is capped.
     */
    public static long getRetryDelay(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        Throwable error = loadErrorInfo.exception;
        if ((error instanceof ParserException) || (error instanceof FileNotFoundException) || (error instanceof HttpDataSource.CleartextNotPermittedException) || (error instanceof Loader.UnexpectedLoaderException)) {
            return C.TIME_UNSET;
        }
        int i = DataSourceException.POSITION_OUT_OF_RANGE;
        Throwable cause = error;
        // Walks the whole cause chain, so a DataSourceException with reason 2008 nested anywhere
        // also yields the sentinel. Only reaching a null cause produces the back-off.
        while (true) {
            if (cause == null) {
                return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
            }
            if ((cause instanceof DataSourceException) && ((DataSourceException) cause).reason == 2008) {
                return C.TIME_UNSET;
            }
            cause = cause.getCause();
        }
    }

    /**
     * Deletes i units before and i2 units after a collapsed cursor, but only when the range
     * touches an EmojiSpan. The range is then widened to whole spans. When z is true the units are
     * code points; when z is false they are chars. The method returns true only when it deletes.
     * Negative counts or a null editable return false.
     */
    public static boolean deleteTextAroundCursor(android.view.inputmethod.InputConnection inputConnection, Editable editable, int i, int i2, boolean z) {
        int end;
        if (editable != null && i >= 0 && i2 >= 0) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // A real selection, or text with no selection, is not handled and returns false.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false;
            }
            if (z) {
                // Walk back over code points, keeping surrogate pairs together
                int remainingBefore = Math.max(i, 0);
                int length = editable.length();
                int start = selectionStart;
                // An out-of-range cursor marks the start invalid, which later makes the method
                // return false.
                if (start < 0 || length < start || remainingBefore < 0) {
                    start = -1;
                } else {
                    boolean waitingForHighSurrogate = false;
                    while (remainingBefore != 0) {
                        start--;
                        // Running off the front of the text is allowed, except in the middle of a
                        // pair. A low surrogate without a high surrogate before it, or a high
                        // surrogate met first, invalidates the range. Example: in "a" + emoji +
                        // "b" with the cursor at 3 and i = 1, the walk passes the low surrogate at
                        // 2 and the high one at 1, so start becomes 1.
                        if (start < 0) {
                            start = waitingForHighSurrogate ? -1 : 0;
                            break;
                        }
                        char ch = editable.charAt(start);
                        if (waitingForHighSurrogate) {
                            if (!Character.isHighSurrogate(ch)) {
                                start = -1;
                                break;
                            }
                            remainingBefore--;
                            waitingForHighSurrogate = false;
                        } else if (!Character.isSurrogate(ch)) {
                            remainingBefore--;
                        } else if (Character.isHighSurrogate(ch)) {
                            start = -1;
                            break;
                        } else {
                            waitingForHighSurrogate = true;
                        }
                    }
                }
                // Walk forward over code points, keeping surrogate pairs together
                int remainingAfter = Math.max(i2, 0);
                length = editable.length();
                end = selectionEnd;
                if (end < 0 || length < end || remainingAfter < 0) {
                    end = -1;
                } else {
                    boolean waitingForLowSurrogate = false;
                    while (remainingAfter != 0) {
                        // Mirror of the backward walk. Reaching the end is allowed unless a high
                        // surrogate is still waiting for its low one. A low surrogate met first
                        // rejects the range.
                        if (end >= length) {
                            end = waitingForLowSurrogate ? -1 : length;
                            break;
                        }
                        char ch = editable.charAt(end);
                        if (waitingForLowSurrogate) {
                            if (!Character.isLowSurrogate(ch)) {
                                end = -1;
                                break;
                            }
                            remainingAfter--;
                            end++;
                            waitingForLowSurrogate = false;
                        } else if (!Character.isSurrogate(ch)) {
                            remainingAfter--;
                            end++;
                        } else if (Character.isLowSurrogate(ch)) {
                            end = -1;
                            break;
                        } else {
                            end++;
                            waitingForLowSurrogate = true;
                        }
                    }
                }
                if (start == -1 || end == -1) {
                    return false;
                }
                selectionStart = start;
            } else {
                // In char mode the bounds are clamped instead of rejected. Example: cursor 2, i =
                // 5 and i2 = 1 in 4-char text give the range 0..3.
                selectionStart = Math.max(selectionStart - i, 0);
                end = Math.min(selectionEnd + i2, editable.length());
            }
            // Plain text with no EmojiSpan in range is never deleted here, and the method returns
            // false.
            EmojiSpan[] spans = editable.getSpans(selectionStart, end, EmojiSpan.class);
            if (spans != null && spans.length > 0) {
                for (EmojiSpan span : spans) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    // Widens the range to cover every overlapping span completely, so no emoji is
                    // cut in half. Example: range 3..4 with a span at 2..5 becomes 2..5.
                    selectionStart = Math.min(spanStart, selectionStart);
                    end = Math.max(spanEnd, end);
                }
                int deleteStart = Math.max(selectionStart, 0);
                int deleteEnd = Math.min(end, editable.length());
                // The delete runs inside a batch edit on the input connection, so the change is
                // reported as a single edit.
                inputConnection.beginBatchEdit();
                editable.delete(deleteStart, deleteEnd);
                inputConnection.endBatchEdit();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onText(String s) {
        LogHelper.logPrefixed("离开房间成功: ", s, "SpeakDoubleActivity");
    }

    @Override
    public void onError2(String s) {
        LogHelper.logPrefixed("称呼写入记忆失败（本地那份还在，不影响使用）: ", s, "UserName");
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
        return new HlsPlaylistParser(multivariantPlaylist, previousMediaPlaylist);
    }

    @Override
    public Object construct() {
        // Returns a new empty TreeSet on every call, so no two callers share one instance.
        return new TreeSet();
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        // Uses HlsMultivariantPlaylist.EMPTY with no previous media playlist.
        return new HlsPlaylistParser(HlsMultivariantPlaylist.EMPTY, null);
    }

    public int getRetryLimit(int i) {
        // Returns 6 for the value 7 and 3 for every other value.
        return i == 7 ? 6 : 3;
    }

    @Override
    public Object maxOf(Object obj) {
        return null;
    }

    @Override
    public void onError(String s) {
        com.baidu.mapapi.map.f_2.v("离开房间失败: ", s, "SpeakDoubleActivity");
    }

    @Override
    public void onSuccess(Object obj) {
        Log.d("UserName", "称呼已写入记忆");
    }
}
