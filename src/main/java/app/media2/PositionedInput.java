/*
 * Combines several unrelated roles in one class, chosen by type: an input that reports positions
 * relative to a start offset over a BufferedInput, a pass-through DecoderListener, a seek index
 * over a SampleTable shifted by a time offset, a chained 64-bit bit set, a guard that rethrows
 * failures only once they persist, and HTTP callbacks for the address, dialogue and vocabulary
 * screens. Every role uses the same two slots: delegate holds the wrapped object and bitmask holds
 * the role's number. Each method casts delegate to the type its role expects, so calling a method
 * of another role fails with a cast or null pointer exception.
 */
package app.media2;

import android.os.SystemClock;
import android.util.Log;

import com.pelverex.ai.AddressActivity;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.VocabularyActivity;
import com.pelverex.ai.model.Address;
import com.pelverex.ai.service.AddressManager;
import com.pelverex.ai.util.HttpCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import extractor.BufferedInput;
import extractor.DecoderListener;
import extractor.DecoderSurface;
import extractor.DiagnosticInfo;
import extractor.ExtractorInput;
import extractor.SampleTable;
import seekmap.SeekMapAdapter;
import source.SeekableInputSource;
import segment.SeekPoints;
import app.speech.Checks;
import app.speech.Util2;

/**
 * Behaviour depends on {@code type}; with type 3 this is a growable bit set whose
 * higher bits live in a chained instance held in {@code delegate}.
 */
public final class PositionedInput implements ExtractorInput, DecoderListener, HttpCallback, SeekableInputSource {

    /**
     * Role-specific number: the 64-bit word for type 3, the offset subtracted from positions or
     * times for the input and seek roles, the request time for type 4, the item key passed on by
     * types 5 and default, and the deadline in throwIfPersistent.
     */
    public long bitmask;

    /**
     * Wrapped object for the role. For type 3 it is the next word, holding bits 64 and up shifted
     * down by 64, and null means every higher bit is 0. In throwIfPersistent it is the first
     * pending exception.
     */
    public Object delegate;

    /**
     * Selects the role. Only the constructor, toString, onText and logTranslationError branch on
     * it; every other method assumes the caller uses the matching role.
     */
    public final int type;

    public PositionedInput(Object obj, long j8, int i8) {
        this.type = i8;
        this.delegate = obj;
        this.bitmask = j8;
    }

    /**
     * Only type 3 sets anything here; delegate stays null, so the bit set starts as one empty
     * word.
     */
    public PositionedInput(int i8) {
        this.type = i8;
        switch (i8) {
            case 3:
                this.bitmask = 0L;
                break;
        }
    }

    public PositionedInput(BufferedInput bufferedInput, long j8) {
        this.type = 1;
        this.delegate = bufferedInput;
        // Rejects an offset past the reader's current position, so getPosition is not negative
        // when the instance is created.
        Checks.checkArgument(bufferedInput.position >= j8);
        this.bitmask = j8;
    }

    public PositionedInput(long j8, DecoderListener decoderListener) {
        this.type = 2;
        this.bitmask = j8;
        this.delegate = decoderListener;
    }

    public void ensureChild() {
        // Creates the next word lazily. Callers run this before any access to bits 64 and up that
        // must reach a word.
        if (((PositionedInput) this.delegate) == null) {
            this.delegate = new PositionedInput(3);
        }
    }

    @Override
    public void advancePeek(int i8) {
        ((BufferedInput) this.delegate).advancePeek(i8);
    }

    /**
     * Indices from 64 up go to the chained word, reduced by 64. When there is no chain the bit is
     * already 0, so nothing is created.
     */
    public void clearBit(int i8) {
        if (i8 >= 64) {
            PositionedInput positionedInput = (PositionedInput) this.delegate;
            if (positionedInput != null) {
                positionedInput.clearBit(i8 - 64);
            }
        } else {
            this.bitmask &= ~(1L << i8);
        }
    }

    /**
     * Zeroes every word in the chain but keeps the chained instances.
     */
    public void clearAll() {
        this.bitmask = 0L;
        PositionedInput positionedInput = (PositionedInput) this.delegate;
        if (positionedInput != null) {
            positionedInput.clearAll();
        }
    }

    /**
     * Counts set bits below index i8 across the chain. Example: word 0b1011, no chain, i8 2: the
     * mask (1<<2)-1 = 0b11 keeps two set bits, so the result is 2. With a chain and i8 70, all
     * bits here plus the chained word's bits below 6 are counted.
     */
    public int countBitsBelow(int i8) {
        PositionedInput positionedInput = (PositionedInput) this.delegate;
        if (positionedInput == null) {
            // Java uses only the low six bits of a shift count, so 1L << 64 is 1 and would give an
            // empty mask. Indices of 64 and above therefore count the whole word.
            return i8 >= 64 ? Long.bitCount(this.bitmask) : Long.bitCount(this.bitmask & ((1L << i8) - 1));
        }
        return i8 < 64 ? Long.bitCount(this.bitmask & ((1L << i8) - 1)) : Long.bitCount(this.bitmask) + positionedInput.countBitsBelow(i8 - 64);
    }

    @Override
    public void finishInput() {
        ((DecoderListener) this.delegate).finishInput();
    }

    @Override
    public DecoderSurface trackOutput(int trackId, int trackType) {
        return ((DecoderListener) this.delegate).trackOutput(trackId, trackType);
    }

    @Override
    public long getDurationUs() {
        return 0L;
    }

    @Override
    public long getFirstTimeUs(long timeUs) {
        return ((SampleTable) this.delegate).count;
    }

    @Override
    public long getIndexTimeUs(long index) {
        return ((SampleTable) this.delegate).timesUs[(int) index] - this.bitmask;
    }

    @Override
    public boolean peekFully(byte[] buffer, int offset, int length, boolean allowEnd) {
        return ((BufferedInput) this.delegate).peekFully(buffer, offset, length, allowEnd);
    }

    @Override
    public long getLastTimeUs(long timeUs, long durationUs) {
        return ((SampleTable) this.delegate).count;
    }

    @Override
    public long getLength() {
        // Length, position and remaining bytes are all reported relative to the start offset kept
        // in bitmask.
        return ((BufferedInput) this.delegate).length - this.bitmask;
    }

    @Override
    public long getPosition() {
        return ((BufferedInput) this.delegate).position - this.bitmask;
    }

    @Override
    public long getSampleSizeAt(long j8, long durationUs) {
        // Uses the argument as a sample index and returns that entry of durationsUs.
        return ((SampleTable) this.delegate).durationsUs[(int) j8];
    }

    @Override
    public long getSeekTimeUs(long timeUs, long durationUs) {
        return 0L;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        // The argument is treated as a sample index, narrowed to int, and picks that sample's
        // offset and size.
        int i8 = (int) timeUs;
        SampleTable sampleTable = (SampleTable) this.delegate;
        return new SeekPoints(sampleTable.offsets[i8], sampleTable.sizes[i8], null);
    }

    @Override
    public long getUnsetTimeUs(long timeUs, long durationUs) {
        // Returns Long.MIN_VALUE + 1 whatever the arguments.
        return com.google.android.exoplayer2.C.TIME_UNSET;
    }

    /**
     * Reading an index of 64 or above creates chained words as needed, so a read can grow the
     * chain; new words read as false.
     */
    public boolean getBit(int i8) {
        if (i8 >= 64) {
            ensureChild();
            return ((PositionedInput) this.delegate).getBit(i8 - 64);
        }
        return (this.bitmask & (1L << i8)) != 0;
    }

    /**
     * Inserts a bit at i8 and moves every higher bit up one place across the chain.
     */
    public void insertBit(int i8, boolean z7) {
        if (i8 >= 64) {
            ensureChild();
            ((PositionedInput) this.delegate).insertBit(i8 - 64, z7);
            return;
        }
        long j8 = this.bitmask;
        // The top bit is saved before the shift pushes it out of this word.
        boolean z8 = (j8 & Long.MIN_VALUE) != 0;
        long j9 = (1L << i8) - 1;
        // Bits below i8 stay and the rest move up one. Example: word 0b101, insert true at 1: the
        // lower mask 0b1 keeps 0b1, the upper 0b100 becomes 0b1000, giving 0b1001, and setBit(1)
        // makes 0b1011.
        this.bitmask = (j8 & j9) | ((j8 & (~j9)) << 1);
        if (z7) {
            setBit(i8);
        } else {
            clearBit(i8);
        }
        // The bit shifted out of the top moves into the chained instance.
        if (z8 || ((PositionedInput) this.delegate) != null) {
            // An existing chain is shifted even when the carried bit is 0, so every higher bit
            // stays aligned. A new chain is created only when a 1 must be carried.
            ensureChild();
            ((PositionedInput) this.delegate).insertBit(0, z8);
        }
    }

    /**
     * Type 5 logs under the dialogue screen tag and every other type under the vocabulary tag; the
     * message text is the same.
     */
    public void logTranslationError(String message) {
        switch (this.type) {
            case 5:
                AppLog.AppLogger.logError("生词译文获取失败: ", message, "DialogueTranslationActivity");
                break;
            default:
                AppLog.AppLogger.logError("生词译文获取失败: ", message, "VocabularyActivity");
                break;
        }
    }

    /**
     * Deletes bit i8, moves every higher bit down one place across the chain, and returns the
     * removed value.
     */
    public boolean removeBit(int i8) {
        if (i8 >= 64) {
            ensureChild();
            return ((PositionedInput) this.delegate).removeBit(i8 - 64);
        }
        long j8 = 1L << i8;
        long j9 = this.bitmask;
        boolean z7 = (j9 & j8) != 0;
        this.bitmask = j9 & (~j8);
        long j10 = j8 - 1;
        // Bits below i8 stay and the rest rotate right by one. Bit i8 was just cleared, so the
        // rotation puts a 0 into bit 63. Example: word 0b1101, i8 2: clearing gives 0b1001, the
        // lower part is 0b01, the upper 0b1000 becomes 0b100, so the result is 0b101.
        this.bitmask = (j10 & this.bitmask) | Long.rotateRight(this.bitmask & (~j10), 1);
        // The lowest bit of the chained instance moves into the top bit here.
        if (((PositionedInput) this.delegate) != null) {
            if (((PositionedInput) this.delegate).getBit(0)) {
                setBit(63);
            }
            ((PositionedInput) this.delegate).removeBit(0);
        }
        return z7;
    }

    /**
     * Indices of 64 and above create chained words as needed.
     */
    public void setBit(int i8) {
        if (i8 >= 64) {
            ensureChild();
            ((PositionedInput) this.delegate).setBit(i8 - 64);
        } else {
            this.bitmask |= 1L << i8;
        }
    }

    @Override
    public void setSeekMapListener(DiagnosticInfo listener) {
        // The listener is wrapped in a SeekMapAdapter that also holds this instance, and the
        // wrapper goes to the wrapped DecoderListener.
        SeekMapAdapter seekMapAdapter = new SeekMapAdapter(this, listener);
        ((DecoderListener) this.delegate).setSeekMapListener(seekMapAdapter);
    }

    /**
     * Remembers the first exception and throws it (with later ones suppressed) once
     * failures have persisted for at least 100 ms.
     */
    public void throwIfPersistent(Exception e8) {
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        // The first failure opens a 100 ms window and is never thrown itself, because now is below
        // now + 100. Example: failures at 1000, 1050 and 1120 ms give a deadline of 1100. The 1050
        // failure is dropped, and at 1120 the 1000 exception is thrown with the 1120 one
        // suppressed.
        if (this.delegate == null) {
            this.delegate = e8;
            this.bitmask = jElapsedRealtime + 100;
        }
        if (jElapsedRealtime >= this.bitmask) {
            // Skips self-suppression, which Throwable.addSuppressed rejects with an
            // IllegalArgumentException.
            if (this.delegate != e8) {
                ((Exception) this.delegate).addSuppressed(e8);
            }
            Exception exc = (Exception) this.delegate;
            // Clearing before the throw lets the next failure open a new window.
            this.delegate = null;
            throw sneakyThrow(exc);
        }
    }

    @Override
    public String toString() {
        // Type 3 prints the chained words first, then xx, then this word, each in binary without
        // leading zeros, so the highest bits come first. Other types use the Object form.
        switch (this.type) {
            case 3:
                if (((PositionedInput) this.delegate) == null) {
                    return Long.toBinaryString(this.bitmask);
                }
                return ((PositionedInput) this.delegate).toString() + "xx" + Long.toBinaryString(this.bitmask);
            default:
                return super.toString();
        }
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return ((BufferedInput) this.delegate).read(buffer, offset, length);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int length) {
        ((BufferedInput) this.delegate).readOptional(buffer, offset, length, false);
    }

    /**
     * Sets the wrapped reader's peek buffer position to 0 by writing the field directly.
     */
    @Override
    public void resetPeekPosition() {
        ((BufferedInput) this.delegate).peekBufferPosition = 0;
    }

    @Override
    public long searchSample(long timeUs, long durationUs) {
        // Adds the offset back before searching, the inverse of getIndexTimeUs. Example: with
        // offset 500, a table time of 1500 reads as 1000, and searching for 1000 looks up 1500.
        return Util2.binarySearchFloor(((SampleTable) this.delegate).timesUs, timeUs + this.bitmask, true);
    }

    @Override
    public long getRemainingBytes() {
        return ((BufferedInput) this.delegate).getRemainingBytes();
    }

    @Override
    public boolean readOptional(byte[] buffer, int offset, int length, boolean allowEnd) {
        return ((BufferedInput) this.delegate).readOptional(buffer, offset, length, allowEnd);
    }

    @Override
    public void readExactly(int offset, int length, byte[] data) {
        ((BufferedInput) this.delegate).readOptional(data, offset, length, false);
    }

    @Override
    public void skip(int length) {
        ((BufferedInput) this.delegate).skipFully(length, false);
    }

    @Override
    public void onPartialText(String response) {
        // Only meaningful for the address role, since delegate must be the AddressActivity. It
        // logs the response and shows a retry message.
        com.baidu.mapapi.map.f_2.v("获取地址列表失败: ", response, "AddressActivity");
        AddressActivity.showMessage((AddressActivity) this.delegate, "地址加载失败，检查网络后重试");
    }

    @Override
    public void onText(String response) {
        // Type 4 parses an address list. Type 5 hands the response to the dialogue screen under
        // the key in bitmask. Any other type stores it as a vocabulary translation under that key
        // and refreshes the word list.
        switch (this.type) {
            case 4:
                AddressActivity addressActivity = (AddressActivity) this.delegate;
                // bitmask holds the time the request was sent. If the local list changed after
                // that, the response is dropped so it cannot overwrite newer edits.
                if (addressActivity.addressRepository.timestamp > this.bitmask) {
                    Log.d("AddressActivity", "本地编辑时间晚于请求发出时间，丢弃过期响应");
                    return;
                }
                AppLog.AppLogger.logDebug("地址列表响应: ", response, "AddressActivity");
                JSONObject jSONObject;
                try {
                    // A body that is not JSON shows a message and leaves the stored list
                    // untouched.
                    jSONObject = new JSONObject(response);
                } catch (JSONException e8) {
                    Log.e("AddressActivity", "服务器返回非JSON数据: " + response);
                    AddressActivity.showMessage(addressActivity, "地址加载失败，请稍后重试");
                    return;
                }
                String strOptString = jSONObject.optString("code", "");
                // Codes 200, 0 and 1 all count as success. A missing code becomes an empty string
                // and falls to the error branch.
                if ("200".equals(strOptString) || "0".equals(strOptString) || "1".equals(strOptString)) {
                    ArrayList<Address> arrayList = new ArrayList<>();
                    // The array is looked up in this order: data as an array, data as an object
                    // through extractAddressArray, result as an object, then list. The first
                    // non-null one wins.
                    JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("data");
                    if (jSONArrayOptJSONArray == null) {
                        JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("data");
                        if (jSONObjectOptJSONObject != null) {
                            jSONArrayOptJSONArray = AddressActivity.extractAddressArray(jSONObjectOptJSONObject);
                        }
                    }
                    if (jSONArrayOptJSONArray == null) {
                        JSONObject jSONObjectOptJSONObject2 = jSONObject.optJSONObject("result");
                        if (jSONObjectOptJSONObject2 != null) {
                            jSONArrayOptJSONArray = AddressActivity.extractAddressArray(jSONObjectOptJSONObject2);
                        }
                    }
                    if (jSONArrayOptJSONArray == null) {
                        jSONArrayOptJSONArray = jSONObject.optJSONArray("list");
                    }
                    if (jSONArrayOptJSONArray != null) {
                        for (int i8 = 0; i8 < jSONArrayOptJSONArray.length(); i8++) {
                            JSONObject jSONObject2;
                            try {
                                jSONObject2 = jSONArrayOptJSONArray.getJSONObject(i8);
                            } catch (JSONException e8) {
                                // An entry that is not an object aborts the whole response before
                                // the stored list is touched, because clearing happens after this
                                // loop.
                                throw sneakyThrow(e8);
                            }
                            String strOptString2 = jSONObject2.optString("province", "");
                            String strOptString3 = jSONObject2.optString("city", "");
                            String strOptString4 = jSONObject2.optString("district", "");
                            String strOptString5 = jSONObject2.optString("street", "");
                            // Builds the region text from province, city, district and street,
                            // skipping empty parts.
                            StringBuilder sb = new StringBuilder();
                            if (strOptString2 != null && !strOptString2.isEmpty()) {
                                sb.append(strOptString2);
                            }
                            if (strOptString3 != null && !strOptString3.isEmpty()) {
                                sb.append(strOptString3);
                            }
                            if (strOptString4 != null && !strOptString4.isEmpty()) {
                                sb.append(strOptString4);
                            }
                            if (strOptString5 != null && !strOptString5.isEmpty()) {
                                sb.append(strOptString5);
                            }
                            String string = sb.toString();
                            String strOptString6 = jSONObject2.optString("address", string);
                            String strOptString7 = jSONObject2.optString("username", "");
                            String strOptString8 = jSONObject2.optString("phone", "");
                            String strTrim = "";
                            // With no region parts, an address with exactly two parts split on " |
                            // " is divided, and the second part goes to strTrim.
                            if (string.isEmpty() && strOptString6.contains(" | ")) {
                                String[] strArrSplit = strOptString6.split(" \\| ");
                                if (strArrSplit.length == 2) {
                                    strOptString6 = strArrSplit[0].trim();
                                    strTrim = strArrSplit[1].trim();
                                }
                            }
                            // With region parts, the district prefix, then a "(street)" suffix,
                            // then the full region prefix are stripped. Example: province A, city
                            // B, district C, street D, address ABCDx: the region is ABCD, neither
                            // the C prefix nor the (D) suffix matches, and removing ABCD leaves x.
                            if (!string.isEmpty()) {
                                if (!strOptString4.isEmpty() && strOptString6.startsWith(strOptString4)) {
                                    strOptString6 = strOptString6.substring(strOptString4.length());
                                }
                                if (!strOptString5.isEmpty()) {
                                    String strK = AppLog.AppLogger.concat("(", strOptString5, ")");
                                    if (strOptString6.endsWith(strK)) {
                                        strOptString6 = strOptString6.substring(0, strOptString6.length() - strK.length());
                                    }
                                }
                                if (strOptString6.startsWith(string)) {
                                    strOptString6 = strOptString6.substring(string.length());
                                }
                            }
                            // The first argument is the region, or the address when there is no
                            // region. The second is the split-off part if any, otherwise the
                            // trimmed remainder, or empty when there is no region. The example
                            // above gives Address(ABCD, x, username, phone).
                            Address address = new Address(string.isEmpty() ? strOptString6 : string, strTrim.isEmpty() ? string.isEmpty() ? "" : strOptString6.trim() : strTrim, strOptString7, strOptString8);
                            address.setProvince(strOptString2);
                            address.setCity(strOptString3);
                            address.setDistrict(strOptString4);
                            address.setStreet(strOptString5);
                            address.setLongitude(jSONObject2.optDouble("w", 0.0d));
                            address.setLatitude(jSONObject2.optDouble("s", 0.0d));
                            address.setKeyid(jSONObject2.optString("keyid", ""));
                            address.setMeFlag(jSONObject2.optInt("MeFlag", 1));
                            address.setDelivery(jSONObject2.optInt("delivery", 5));
                            address.setCount(jSONObject2.optInt("count", 0));
                            arrayList.add(address);
                        }
                    } else {
                        // The list stays empty here, so the stored addresses are still cleared and
                        // saved below.
                        Log.w("AddressActivity", "未识别的响应格式: " + jSONObject.toString());
                    }
                    // The stored list is replaced only after every entry has parsed. Setting
                    // lastUpdated to now means responses to requests sent before this moment are
                    // dropped by the check above. The repository is saved after clearing and again
                    // after each added address.
                    AddressManager addressManager = addressActivity.addressRepository;
                    addressManager.items.clear();
                    addressManager.timestamp = System.currentTimeMillis();
                    addressManager.save();
                    for (Address address : arrayList) {
                        AddressManager repository = addressActivity.addressRepository;
                        repository.items.add(address);
                        repository.timestamp = System.currentTimeMillis();
                        repository.save();
                    }
                    addressActivity.requestInFlight = true;
                    addressActivity.refreshList();
                    Log.d("AddressActivity", "地址列表已更新，数量: " + arrayList.size());
                    return;
                }
                Log.e("AddressActivity", AppLog.AppLogger.builderOf("服务器返回错误: code=", strOptString, ", msg=") + jSONObject.optString("msg", ""));
                AddressActivity.showMessage(addressActivity, "地址加载失败，请稍后重试");
                return;
            case 5:
                ((DialogueTranslationActivity) this.delegate).vocabularyStore.updateItemText(this.bitmask, response);
                return;
            default:
                VocabularyActivity vocabularyActivity = (VocabularyActivity) this.delegate;
                vocabularyActivity.vocabularyRepository.updateItemText(this.bitmask, response);
                vocabularyActivity.refreshWords();
                return;
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original throwable propagates unchanged.
        // The method never returns; its RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
