/*
 * Pinyin lookup: the readings of one Han character through pinyin4j, in lower case, with
 * the tone and ü settings of a kind 21 DispatchingCallback (pinyin4j's tone type and ü spelling).
 */
package p5;

import com.pelverex.ai.DispatchingCallback;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinyinLookup {

    private PinyinLookup() {
    }

    /** All readings of ch; an empty array when pinyin4j knows none. */
    public static String[] readings(char ch, DispatchingCallback settings) throws BadHanyuPinyinOutputFormatCombination {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType((HanyuPinyinToneType) settings.primary);
        format.setVCharType((HanyuPinyinVCharType) settings.secondary);
        String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
        return readings != null ? readings : new String[0];
    }
}
