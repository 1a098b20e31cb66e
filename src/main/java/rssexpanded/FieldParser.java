/*
 * Splits a GS1 element string (application identifiers followed by their data, variable-length
 * fields ended by the end of the string) into "(AI)data" parts. Lengths per AI follow the GS1
 * General Specifications: a fixed data length, or a maximum for variable-length fields. An
 * unknown AI or a fixed field cut short means the data is not valid.
 */
package rssexpanded;

import java.util.HashMap;
import java.util.Map;

import com.google.zxing.NotFoundException;

public final class FieldParser {
    // Data length: positive for a fixed length, negative for a variable length of at most that many.
    private static final Map<String, Integer> TWO_DIGIT = new HashMap<>();
    private static final Map<String, Integer> THREE_DIGIT = new HashMap<>();
    /** AIs of four digits whose first three select the length (the fourth is a decimal position). */
    private static final Map<String, Integer> THREE_PLUS_DIGIT = new HashMap<>();
    private static final Map<String, Integer> FOUR_DIGIT = new HashMap<>();

    static {
        fixed(TWO_DIGIT, 18, "00");
        fixed(TWO_DIGIT, 14, "01", "02");
        variable(TWO_DIGIT, 20, "10", "21");
        fixed(TWO_DIGIT, 6, "11", "12", "13", "15", "17");
        fixed(TWO_DIGIT, 2, "20");
        variable(TWO_DIGIT, 29, "22");
        variable(TWO_DIGIT, 8, "30", "37");
        variable(TWO_DIGIT, 30, "90", "91", "92", "93", "94", "95", "96", "97", "98", "99");

        variable(THREE_DIGIT, 30, "240", "241", "250", "251", "400", "401", "403");
        variable(THREE_DIGIT, 6, "242");
        variable(THREE_DIGIT, 17, "253");
        variable(THREE_DIGIT, 20, "254", "420");
        fixed(THREE_DIGIT, 17, "402");
        fixed(THREE_DIGIT, 13, "410", "411", "412", "413", "414");
        variable(THREE_DIGIT, 15, "421", "423");
        fixed(THREE_DIGIT, 3, "422", "424", "425", "426");

        for (int ai = 310; ai <= 316; ai++) fixed(THREE_PLUS_DIGIT, 6, String.valueOf(ai));
        for (int ai = 320; ai <= 337; ai++) fixed(THREE_PLUS_DIGIT, 6, String.valueOf(ai));
        for (int ai = 340; ai <= 357; ai++) fixed(THREE_PLUS_DIGIT, 6, String.valueOf(ai));
        for (int ai = 360; ai <= 369; ai++) fixed(THREE_PLUS_DIGIT, 6, String.valueOf(ai));
        variable(THREE_PLUS_DIGIT, 15, "390", "392");
        variable(THREE_PLUS_DIGIT, 18, "391", "393");
        variable(THREE_PLUS_DIGIT, 30, "703");

        fixed(FOUR_DIGIT, 13, "7001");
        variable(FOUR_DIGIT, 30, "7002", "8003", "8004", "8007");
        fixed(FOUR_DIGIT, 10, "7003", "8101");
        fixed(FOUR_DIGIT, 14, "8001");
        variable(FOUR_DIGIT, 20, "8002");
        fixed(FOUR_DIGIT, 6, "8005", "8100");
        fixed(FOUR_DIGIT, 18, "8006", "8018");
        variable(FOUR_DIGIT, 12, "8008");
        variable(FOUR_DIGIT, 25, "8020");
        fixed(FOUR_DIGIT, 2, "8102");
        variable(FOUR_DIGIT, 70, "8110", "8200");
    }

    private FieldParser() {}

    private static void fixed(Map<String, Integer> table, int length, String... ais) {
        for (String ai : ais) table.put(ai, length);
    }

    private static void variable(Map<String, Integer> table, int maxLength, String... ais) {
        for (String ai : ais) table.put(ai, -maxLength);
    }

    /** "(AI)data" for each field of raw; null for an empty string. */
    public static String parseFieldsInGeneralPurpose(String raw) throws NotFoundException {
        if (raw.isEmpty()) {
            return null;
        }
        if (raw.length() < 2) {
            throw NotFoundException.getNotFoundInstance();
        }
        Integer length = TWO_DIGIT.get(raw.substring(0, 2));
        if (length != null) {
            return field(2, length, raw);
        }
        if (raw.length() < 3) {
            throw NotFoundException.getNotFoundInstance();
        }
        String firstThree = raw.substring(0, 3);
        length = THREE_DIGIT.get(firstThree);
        if (length != null) {
            return field(3, length, raw);
        }
        if (raw.length() < 4) {
            throw NotFoundException.getNotFoundInstance();
        }
        length = THREE_PLUS_DIGIT.get(firstThree);
        if (length != null) {
            return field(4, length, raw);
        }
        length = FOUR_DIGIT.get(raw.substring(0, 4));
        if (length != null) {
            return field(4, length, raw);
        }
        throw NotFoundException.getNotFoundInstance();
    }

    private static String field(int aiSize, int length, String raw) throws NotFoundException {
        String ai = raw.substring(0, aiSize);
        int end;
        if (length > 0) {
            end = aiSize + length;
            if (raw.length() < end) {
                throw NotFoundException.getNotFoundInstance();
            }
        } else {
            end = Math.min(raw.length(), aiSize - length);
        }
        String result = '(' + ai + ')' + raw.substring(aiSize, end);
        String rest = parseFieldsInGeneralPurpose(raw.substring(end));
        return rest == null ? result : result + rest;
    }
}
