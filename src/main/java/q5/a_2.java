/*
 * Project pinyin output settings held by a kind 21 DispatchingCallback: primary the tone type,
 * secondary the ü spelling. c and f are pinyin4j's defaults (u: and tone numbers); d and g are
 * the "v" spelling without tones used by the fuzzy-match index.
 */
package q5;

import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public final class a_2 {
    public static final HanyuPinyinVCharType c = HanyuPinyinVCharType.WITH_U_AND_COLON;
    public static final HanyuPinyinVCharType d = HanyuPinyinVCharType.WITH_V;
    public static final HanyuPinyinToneType f = HanyuPinyinToneType.WITH_TONE_NUMBER;
    public static final HanyuPinyinToneType g = HanyuPinyinToneType.WITHOUT_TONE;

    private a_2() {
    }
}
