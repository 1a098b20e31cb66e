/*
 * A growable set of bits packed into long words, 64 bits per element, read with getBit and set
 * with setBit. wordCount marks how many leading words are in use; no method here clears a bit, so
 * after setBit, deserialization or clone the word at wordCount - 1 is nonzero whenever wordCount >
 * 0. wordCount is transient and is rebuilt from words on deserialization. equals, hashCode and
 * toString all look only at the first wordCount words.
 */
package ecg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class LongBitSet implements Serializable, Cloneable {
    /**
     * Bit i lives in words[i / 64]; elements at or beyond wordCount are zero.
     */
    public long[] words;
    public transient int wordCount;

    /*
     * @param n the number of bits
     */
    public LongBitSet(int n) {
        if (n < 0) {
            throw new NegativeArraySizeException(Integer.toString(n));
        }
        // (n + 63) / 64 rounds up, so n = 100 gives 2 words; wordCount stays 0 until a bit is set.
        this.words = new long[(n + 63) / 64];
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Trailing zero words are dropped from the count, so a deserialized set keeps the
        // nonzero-last-word rule.
        int count = this.words.length;
        while (count > 0 && this.words[count - 1] == 0) {
            count--;
        }
        this.wordCount = count;
    }

    public final boolean getBit(int bitIndex) {
        boolean set;
        if (bitIndex < 0) {
            throw new IndexOutOfBoundsException("index < 0: " + bitIndex);
        }
        int wordIndex = bitIndex / 64;
        // Words at or beyond wordCount hold no set bits, so they read as false without touching
        // the array, even past its end.
        if (wordIndex >= this.wordCount) {
            set = false;
        } else {
            // Java masks a long shift count to its low 6 bits, so for index 70, 1L << 70 equals 1L
            // << 6, which is bit 6 of word 1.
            set = (this.words[wordIndex] & (1L << bitIndex)) != 0;
        }
        return set;
    }

    public final void setBit(int bitIndex) {
        if (bitIndex < 0) {
            throw new IndexOutOfBoundsException("index < 0: " + bitIndex);
        }
        int wordIndex = bitIndex / 64;
        if (wordIndex >= this.words.length && wordIndex + 1 > this.words.length) {
            // The new length is the larger of the needed size and double the current one; for
            // example, length 2 and bit 400 (word 6) gives 7 words. Only wordCount words are
            // copied, since later ones are zero.
            long[] grown = new long[Math.max(wordIndex + 1, this.words.length * 2)];
            System.arraycopy(this.words, 0, grown, 0, this.wordCount);
            this.words = grown;
        }
        long[] current = this.words;
        current[wordIndex] = current[wordIndex] | (1L << bitIndex);
        this.wordCount = Math.max(this.wordCount, wordIndex + 1);
    }

    /*
     * @see java.lang.Object#clone()
     */
    @Override
    public final Object clone() {
        try {
            LongBitSet newBitSet = (LongBitSet) super.clone();
            newBitSet.words = this.words.clone();
            // The count is trimmed back past any trailing zero words so the copy keeps the
            // nonzero-last-word rule.
            int wordCount = newBitSet.wordCount;
            while (true) {
                wordCount--;
                if (wordCount >= 0 && newBitSet.words[wordCount] == 0) {
                } else {
                    newBitSet.wordCount = wordCount + 1;
                    break;
                }
            }
            return newBitSet;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (!(obj instanceof LongBitSet)) {
            result = false;
        } else {
            LongBitSet longBitSet = (LongBitSet) obj;
            // Since wordCount always ends at a nonzero word, different counts mean different bits.
            if (this.wordCount != longBitSet.wordCount) {
                result = false;
            } else {
                result = true;
                for (int i = 0; i < this.wordCount; i++) {
                    if (this.words[i] != longBitSet.words[i]) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        long hashcode = 1234;
        for (int i = 0; i < this.wordCount; i++) {
            // Each word is weighted by its position before XOR, and the 64-bit result is folded to
            // an int.
            hashcode ^= this.words[i] * (i + 1);
        }
        return (int) ((hashcode >> 32) ^ hashcode);
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder(this.wordCount / 2);
        buffer.append('{');
        // The flag actually records that an index has already been written, so a separator comes
        // before every index but the first; bits 1 and 65 give {1, 65}.
        boolean first = false;
        for (int i = 0; i < this.wordCount; i++) {
            long word = this.words[i];
            if (word != 0) {
                for (int j = 0; j < 64; j++) {
                    if ((word & (1L << j)) != 0) {
                        if (first) {
                            buffer.append(", ");
                        } else {
                            first = true;
                        }
                        buffer.append((i * 64) + j);
                    }
                }
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
