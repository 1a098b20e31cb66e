/*
 * Checks VoiceLocaleTable's static picker lists against its locales array, and checks its two
 * lookups for known codes, for an unknown code and for null.
 */
package speech.locale;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The speech-language picker's table: codes and names aligned row for row, lookups with the cn fallback. */
public class VoiceLocaleTableTest {

    @Test
    public void pickerListsCoverEveryRowInTableOrder() {
        String[] codes = VoiceLocaleTable.getCodes();
        String[] names = VoiceLocaleTable.getNames();
        assertEquals(VoiceLocaleTable.locales.length, codes.length);
        assertEquals(VoiceLocaleTable.locales.length, names.length);
        for (int i = 0; i < codes.length; i++) {
            assertEquals(VoiceLocaleTable.locales[i][0], codes[i]);
            assertEquals(VoiceLocaleTable.locales[i][1], names[i]);
        }
    }

    @Test
    public void lookupsReturnTheRowsLocaleAndLanguage() {
        // A row gives a locale with a hyphen and an upper-case region, plus a separate language
        // tag: fr_ca gives fr-CA and fr, and cn_tw gives zh-TW and zh-Hant.
        assertEquals("fr-CA", VoiceLocaleTable.localeFor("fr_ca"));
        assertEquals("fr", VoiceLocaleTable.languageFor("fr_ca"));
        assertEquals("zh-TW", VoiceLocaleTable.localeFor("cn_tw"));
        assertEquals("zh-Hant", VoiceLocaleTable.languageFor("cn_tw"));
    }

    @Test
    public void unknownOrNullCodeFallsBackToMandarin() {
        // EN matches no row, and null is accepted as well; both fall back to the mainland Chinese
        // values.
        assertEquals("zh-CN", VoiceLocaleTable.localeFor("EN"));
        assertEquals("zh-Hans", VoiceLocaleTable.languageFor(null));
    }
}
