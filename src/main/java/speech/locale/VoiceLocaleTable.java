/*
 * Holds a fixed table of speech languages and answers lookups against it; each row has a short
 * code, a Chinese display name, a locale tag, a language or script tag, and a voice name. getCodes
 * and getNames copy the first two columns in table order, so the same index in both arrays refers
 * to the same row, which suits a picker list. localeFor and languageFor scan for an exact code
 * match and return the third or fourth column. When nothing matches, they fall back to the values
 * of the first row, cn.
 */
package speech.locale;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Declared abstract with only static members, so it acts as a namespace and cannot be instantiated
 * directly.
 */
public abstract class VoiceLocaleTable {
    // Each row: code, display name, locale tag, script/language tag, voice name
    public static final String[][] locales = {{"cn", "中文（普通话）", "zh-CN", "zh-Hans", "zh-CN-XiaoxiaoNeural"}, {"cn_tw", "中文（繁体）", "zh-TW", "zh-Hant", "zh-TW-HsiaoChenNeural"}, {"en", "英语（美国）", "en-US", "en", "en-US-AvaNeural"}, {"en_gb", "英语（英国）", "en-GB", "en", "en-GB-SoniaNeural"}, {"en_au", "英语（澳大利亚）", "en-AU", "en", "en-AU-NatashaNeural"}, {"en_in", "英语（印度）", "en-IN", "en", "en-IN-NeerjaNeural"}, {"fr", "法语（法国）", "fr-FR", "fr", "fr-FR-DeniseNeural"}, {"fr_ca", "法语（加拿大）", "fr-CA", "fr", "fr-CA-SylvieNeural"}, {"de", "德语（德国）", "de-DE", "de", "de-DE-KatjaNeural"}, {"de_at", "德语（奥地利）", "de-AT", "de", "de-AT-IngridNeural"}, {"ru", "俄语", "ru-RU", "ru", "ru-RU-DariyaNeural"}, {"ja", "日语", "ja-JP", "ja", "ja-JP-NanamiNeural"}, {"ko", "韩语", "ko-KR", "ko", "ko-KR-SunHiNeural"}, {"th", "泰语", "th-TH", "th", "th-TH-PremwadeeNeural"}, {"vi", "越南语", "vi-VN", "vi", "vi-VN-HoaiMyNeural"}, {"es", "西班牙语（西班牙）", "es-ES", "es", "es-ES-ElviraNeural"}, {"es_mx", "西班牙语（墨西哥）", "es-MX", "es", "es-MX-DaliaNeural"}, {"es_ar", "西班牙语（阿根廷）", "es-AR", "es", "es-AR-ElenaNeural"}, {"pt", "葡萄牙语（巴西）", "pt-BR", "pt", "pt-BR-FranciscaNeural"}, {"pt_pt", "葡萄牙语（葡萄牙）", "pt-PT", "pt", "pt-PT-RaquelNeural"}, {"it", "意大利语", "it-IT", "it", "it-IT-ElsaNeural"}, {"ar", "阿拉伯语（埃及）", "ar-EG", "ar", "ar-EG-SalmaNeural"}, {"ar_sa", "阿拉伯语（沙特）", "ar-SA", "ar", "ar-SA-ZariyahNeural"}, {"hi", "印地语", "hi-IN", "hi", "hi-IN-SwaraNeural"}, {"bn", "孟加拉语（印度）", "bn-IN", "bn", "bn-IN-TanishaaNeural"}, {"bn_bd", "孟加拉语（孟加拉）", "bn-IN", "bn", "bn-BD-NabanitaNeural"}, {"ta", "泰米尔语（印度）", "ta-IN", "ta", "ta-IN-PallaviNeural"}, {"te", "泰卢固语", "te-IN", "te", "te-IN-ShrutiNeural"}, {"mr", "马拉地语", "mr-IN", "mr", "mr-IN-AarohiNeural"}, {"gu", "古吉拉特语", "gu-IN", "gu", "gu-IN-DhwaniNeural"}, {"kn", "卡纳达语", "kn-IN", "kn", "kn-IN-SapnaNeural"}, {"ur", "乌尔都语（印度）", "ur-IN", "ur", "ur-IN-GulNeural"}, {"ur_pk", "乌尔都语（巴基斯坦）", "ur-IN", "ur", "ur-PK-UzmaNeural"}, {"tr", "土耳其语", "tr-TR", "tr", "tr-TR-AhmetNeural"}, {"nl", "荷兰语", "nl-NL", "nl", "nl-NL-FennaNeural"}, {"pl", "波兰语", "pl-PL", "pl", "pl-PL-AgnieszkaNeural"}, {"uk", "乌克兰语", "uk-UA", "uk", "uk-UA-PolinaNeural"}, {"cs", "捷克语", "cs-CZ", "cs", "cs-CZ-VlastaNeural"}, {"sk", "斯洛伐克语", "sk-SK", "sk", "sk-SK-ViktoriaNeural"}, {"hu", "匈牙利语", "hu-HU", "hu", "hu-HU-NoemiNeural"}, {"ro", "罗马尼亚语", "ro-RO", "ro", "ro-RO-AlinaNeural"}, {"bg", "保加利亚语", "bg-BG", "bg", "bg-BG-KalinaNeural"}, {"hr", "克罗地亚语", "hr-HR", "hr", "hr-HR-GabrijelaNeural"}, {"sr", "塞尔维亚语", "sr-RS", "sr", "sr-RS-SophieNeural"}, {"sl", "斯洛文尼亚语", "sl-SI", "sl", "sl-SI-PetraNeural"}, {"da", "丹麦语", "da-DK", "da", "da-DK-ChristelNeural"}, {"sv", "瑞典语", "sv-SE", "sv", "sv-SE-SofieNeural"}, {"no", "挪威语", "nb-NO", "no", "nb-NO-IselinNeural"}, {"fi", "芬兰语", "fi-FI", "fi", "fi-FI-SelmaNeural"}, {"el", "希腊语", "el-GR", "el", "el-GR-AthinaNeural"}, {"he", "希伯来语", "he-IL", "he", "he-IL-HilaNeural"}, {"id", "印尼语", "id-ID", "id", "id-ID-GadisNeural"}, {"ms", "马来语", "ms-MY", "ms", "ms-MY-YasminNeural"}, {"sw", "斯瓦希里语", "sw-KE", "sw", "sw-KE-ZuriNeural"}, {"af", "南非荷兰语", "af-ZA", "af", "af-ZA-AdriNeural"}, {"zu", "祖鲁语", "zu-ZA", "zu", "zu-ZA-ThandoNeural"}, {"am", "阿姆哈拉语", "am-ET", "am", "am-ET-MekdesNeural"}, {"ne", "尼泊尔语", "ne-NP", "ne", "ne-NP-HemkalaNeural"}, {"si", "僧伽罗语", "si-LK", "si", "si-LK-ThiliniNeural"}, {"my", "缅甸语", "my-MM", "my", "my-MM-NilarNeural"}, {"km", "高棉语", "km-KH", "km", "km-KH-SreymomNeural"}, {"lo", "老挝语", "lo-LA", "lo", "lo-LA-KeomanyNeural"}, {"ka", "格鲁吉亚语", "ka-GE", "ka", "ka-GE-EkaNeural"}, {"hy", "亚美尼亚语", "hy-AM", "hy", "hy-AM-AnahitNeural"}, {"az", "阿塞拜疆语", "az-AZ", "az", "az-AZ-BabekNeural"}, {"kk", "哈萨克语", "kk-KZ", "kk", "kk-KZ-AigulNeural"}, {"uz", "乌兹别克语", "uz-UZ", "uz", "uz-UZ-MadinaNeural"}, {"mn", "蒙古语", "mn-MN", "mn", "mn-MN-BataaNeural"}, {"ps", "普什图语", "ps-AF", "ps", "ps-AF-LatifaNeural"}, {"fa", "波斯语", "fa-IR", "fa", "fa-IR-DilaraNeural"}, {"et", "爱沙尼亚语", "et-EE", "et", "et-EE-AnuNeural"}, {"lv", "拉脱维亚语", "lv-LV", "lv", "lv-LV-EveritaNeural"}, {"lt", "立陶宛语", "lt-LT", "lt", "lt-LT-OnaNeural"}, {"is", "冰岛语", "is-IS", "is", "is-IS-GudrunNeural"}, {"ga", "爱尔兰语", "ga-IE", "ga", "ga-IE-OrlaNeural"}, {"cy", "威尔士语", "cy-GB", "cy", "cy-GB-NiaNeural"}, {"mt", "马耳他语", "mt-MT", "mt", "mt-MT-GraceNeural"}, {"eu", "巴斯克语", "eu-ES", "eu", "eu-ES-AinhoaNeural"}, {"gl", "加利西亚语", "gl-ES", "gl", "gl-ES-SabelaNeural"}, {"ca", "加泰罗尼亚语", "ca-ES", "ca", "ca-ES-JoanaNeural"}, {"sq", "阿尔巴尼亚语", "sq-AL", "sq", "sq-AL-AnilaNeural"}, {"mk", "马其顿语", "mk-MK", "mk", "mk-MK-MarijaNeural"}, {"bs", "波斯尼亚语", "bs-BA", "bs", "bs-BA-GoranNeural"}, {"so", "索马里语", "so-SO", "so", "so-SO-MuuseNeural"}, {"su", "巽他语", "su-ID", "su", "su-ID-TutiNeural"}, {"ha", "豪萨语", "ha-NG", "ha", "ha-NG-HadizaNeural"}, {"yo", "约鲁巴语", "yo-NG", "yo", "yo-NG-AdetounNeural"}};
    /**
     * Contains ha, yo and su, which are also the last three rows of locales; a HashSet gives
     * constant-time contains checks.
     */
    public static final HashSet<String> specialCodes = new HashSet<>(Arrays.asList("ha", "yo", "su"));

    /**
     * 87 is the number of rows in locales. Adding or removing a row means changing it here and in
     * getNames, otherwise rows are cut off or the loop throws ArrayIndexOutOfBoundsException.
     */
    public static String[] getCodes() {
        // A new array is built on each call, so callers can change the result without affecting
        // the table.
        String[] codes = new String[87];
        for (int i = 0; i < 87; i++) {
            codes[i] = locales[i][0];
        }
        return codes;
    }

    /**
     * Same length and order as getCodes, so names[i] labels codes[i]; index 2 gives en and 英语（美国）.
     */
    public static String[] getNames() {
        String[] names = new String[87];
        for (int i = 0; i < 87; i++) {
            names[i] = locales[i][1];
        }
        return names;
    }

    /**
     * Linear scan where the first row whose code equals the argument wins. Matching is
     * case-sensitive, so EN does not match en.
     */
    public static String localeFor(String code) {
        for (String[] entry : locales) {
            // equals is called on the row's code rather than the argument, so a null code never
            // throws and falls through to the default.
            if (entry[0].equals(code)) {
                // For example, fr_ca returns fr-CA.
                return entry[2];
            }
        }
        // Unknown or null codes get the cn row's locale tag.
        return "zh-CN";
    }

    /**
     * Same search as localeFor but returns the fourth column, which several rows share; en, en_gb,
     * en_au and en_in all return en.
     */
    public static String languageFor(String code) {
        for (String[] entry : locales) {
            if (entry[0].equals(code)) {
                return entry[3];
            }
        }
        // Matches the cn row's fourth column, so both lookups treat an unknown code as cn.
        return "zh-Hans";
    }
}
