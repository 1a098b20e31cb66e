/*
 * Reads a media stream from a DataReader for the extractors, with a peek buffer: bytes peeked
 * ahead are kept and handed out again by the next reads. position is the read position in the
 * stream, length its total length (C.LENGTH_UNSET when unknown). Read errors of the reader are
 * rethrown as UncheckedIOException.
 */
package extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public final class BufferedInput {
    /**
     * When the peek buffer grows, it gets at least this much room past the bytes needed; when it
     * is shrunk, it keeps this much past the bytes still held.
     */
    private static final int PEEK_MIN_FREE_SPACE_AFTER_RESIZE = 64 * 1024;
    /**
     * This caps the spare room: growth adds at most this much past the required length, and
     * updatePeekBuffer shrinks the buffer once more than this would be free.
     */
    private static final int PEEK_MAX_FREE_SPACE = 512 * 1024;
    private static final int SCRATCH_SPACE_SIZE = 4096;

    public final DataReader dataReader;
    public final long length;
    public long position;

    /**
     * This is a throwaway target for skipFully: bytes skipped from upstream are read here in
     * chunks of at most its size and dropped.
     */
    private final byte[] scratchSpace = new byte[SCRATCH_SPACE_SIZE];
    /**
     * Peeked bytes start at index 0 and match the stream bytes from position on.
     */
    public byte[] peekBuffer = new byte[PEEK_MIN_FREE_SPACE_AFTER_RESIZE];
    /** Read offset inside the peeked bytes. */
    public int peekPosition;
    /** Number of peeked bytes held. */
    public int peekBufferPosition;

    public BufferedInput(DataReader dataReader, long position, long length) {
        this.dataReader = dataReader;
        this.position = position;
        this.length = length;
    }

    /**
     * Peeked bytes are served first, and upstream is asked only when none are held, so a call may
     * return fewer than length bytes even when more are available. With nothing peeked at the end
     * of the stream it returns C.RESULT_END_OF_INPUT and position stays put.
     */
    public int read(byte[] buffer, int offset, int length) {
        int bytesRead = readFromPeekBuffer(buffer, offset, length);
        if (bytesRead == 0) {
            bytesRead = readFromUpstream(buffer, offset, length, 0, true);
        }
        commitBytesRead(bytesRead);
        return bytesRead;
    }

    /**
     * It takes what the peek buffer holds, then loops on upstream until length bytes are in. It
     * returns false only when the stream ends before any byte is read and allowEndOfInput is set;
     * an end after some bytes throws.
     */
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) {
        int bytesRead = readFromPeekBuffer(target, offset, length);
        while (bytesRead < length && bytesRead != C.RESULT_END_OF_INPUT) {
            bytesRead = readFromUpstream(target, offset, length, bytesRead, allowEndOfInput);
        }
        commitBytesRead(bytesRead);
        return bytesRead != C.RESULT_END_OF_INPUT;
    }

    public boolean readOptional(byte[] target, int offset, int length, boolean allowEndOfInput) {
        return readFully(target, offset, length, allowEndOfInput);
    }

    public boolean skipFully(int length, boolean allowEndOfInput) {
        int bytesSkipped = skipFromPeekBuffer(length);
        while (bytesSkipped < length && bytesSkipped != C.RESULT_END_OF_INPUT) {
            // The offset -bytesSkipped cancels the bytesAlreadyRead that readFromUpstream adds, so
            // each chunk lands at scratchSpace[0], and the length cap lets each pass read at most
            // 4096 more bytes. Skipping 10000 bytes with nothing peeked reaches totals of 4096,
            // 8192 and 10000 in turn.
            bytesSkipped = readFromUpstream(scratchSpace, -bytesSkipped,
                    Math.min(length, bytesSkipped + scratchSpace.length), bytesSkipped, allowEndOfInput);
        }
        commitBytesRead(bytesSkipped);
        return bytesSkipped != C.RESULT_END_OF_INPUT;
    }

    public void skipFully(int length) {
        skipFully(length, false);
    }

    /**
     * After advancePeek, the requested bytes are the last length bytes before the new
     * peekPosition, hence the copy from peekPosition - length.
     */
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) {
        if (!advancePeek(length, allowEndOfInput)) {
            return false;
        }
        System.arraycopy(peekBuffer, peekPosition - length, target, offset, length);
        return true;
    }

    /** Peeks length more bytes into the buffer; false at the end of input (if allowed). */
    public boolean advancePeek(int length, boolean allowEndOfInput) {
        ensureSpaceForPeek(length);
        // Bytes already held past the peek position count toward length; upstream is asked only
        // for the rest, which is written right after them.
        int bytesPeeked = peekBufferPosition - peekPosition;
        while (bytesPeeked < length) {
            bytesPeeked = readFromUpstream(peekBuffer, peekPosition, length, bytesPeeked, allowEndOfInput);
            // End is reported only when nothing past peekPosition was held and end is allowed;
            // peekPosition is left unchanged then.
            if (bytesPeeked == C.RESULT_END_OF_INPUT) {
                return false;
            }
            peekBufferPosition = peekPosition + bytesPeeked;
        }
        peekPosition += length;
        return true;
    }

    public void advancePeek(int length) {
        advancePeek(length, false);
    }

    /**
     * This rewinds peeking to the read position; the peeked bytes stay and are handed out again by
     * later peeks and reads.
     */
    public void resetPeekPosition() {
        peekPosition = 0;
    }

    /**
     * This is the stream offset of the peek position.
     */
    public long getPeekPosition() {
        return position + peekPosition;
    }

    /** Bytes from the read position to the end, or C.LENGTH_UNSET when the length is unknown. */
    public long getRemainingBytes() {
        return length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - position;
    }

    private void ensureSpaceForPeek(int length) {
        int requiredLength = peekPosition + length;
        if (requiredLength > peekBuffer.length) {
            // Example: peekPosition 60000 and length 10000 need 70000 bytes, so the buffer grows
            // to max(140000, 135536) = 140000. Needing 1000000 bytes gives 2000000, which is
            // capped to 1000000 + 524288 = 1524288.
            int newPeekCapacity = Math.max(requiredLength * 2, requiredLength + PEEK_MIN_FREE_SPACE_AFTER_RESIZE);
            newPeekCapacity = Math.min(newPeekCapacity, requiredLength + PEEK_MAX_FREE_SPACE);
            peekBuffer = Arrays.copyOf(peekBuffer, newPeekCapacity);
        }
    }

    private int skipFromPeekBuffer(int length) {
        // Skipping consumes peeked bytes from the front of the buffer, so at most
        // peekBufferPosition of them.
        int bytesSkipped = Math.min(peekBufferPosition, length);
        updatePeekBuffer(bytesSkipped);
        return bytesSkipped;
    }

    private int readFromPeekBuffer(byte[] target, int offset, int length) {
        if (peekBufferPosition == 0) {
            return 0;
        }
        int peekBytes = Math.min(peekBufferPosition, length);
        System.arraycopy(peekBuffer, 0, target, offset, peekBytes);
        updatePeekBuffer(peekBytes);
        return peekBytes;
    }

    /**
     * Consumed bytes are dropped by moving the rest to index 0, and the peek position is reset, so
     * any pending peek restarts at the new read position. When more than 512 KiB would be free,
     * the bytes move to a smaller array: 10000 bytes left in a 600000-byte buffer go to a new
     * array of 10000 + 65536.
     */
    private void updatePeekBuffer(int bytesConsumed) {
        peekBufferPosition -= bytesConsumed;
        peekPosition = 0;
        byte[] newPeekBuffer = peekBuffer;
        if (peekBufferPosition < peekBuffer.length - PEEK_MAX_FREE_SPACE) {
            newPeekBuffer = new byte[peekBufferPosition + PEEK_MIN_FREE_SPACE_AFTER_RESIZE];
        }
        System.arraycopy(peekBuffer, bytesConsumed, newPeekBuffer, 0, peekBufferPosition);
        peekBuffer = newPeekBuffer;
    }

    private int readFromUpstream(byte[] target, int offset, int length, int bytesAlreadyRead, boolean allowEndOfInput) {
        try {
            // Thread.interrupted clears the interrupt flag, and the interrupt surfaces as an
            // InterruptedIOException wrapped like other read errors.
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            int bytesRead = dataReader.read(target, offset + bytesAlreadyRead, length - bytesAlreadyRead);
            // End of input is returned only when this chain of calls has read nothing yet and the
            // caller allows it; ending partway always throws EOFException.
            if (bytesRead == C.RESULT_END_OF_INPUT) {
                if (bytesAlreadyRead == 0 && allowEndOfInput) {
                    return C.RESULT_END_OF_INPUT;
                }
                throw new EOFException();
            }
            // This returns the running total, which the callers pass back in as bytesAlreadyRead.
            return bytesAlreadyRead + bytesRead;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void commitBytesRead(int bytesRead) {
        // An end-of-input marker is not a count, so position does not move.
        if (bytesRead != C.RESULT_END_OF_INPUT) {
            position += bytesRead;
        }
    }
}
