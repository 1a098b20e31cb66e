/*
 * Builds the keys under which AI health advice is stored: a StringBuilder seeded with the key
 * prefix, to which the caller appends the record id.
 */
package support;

public final class AiHealthPromptBuilder {

    public static StringBuilder prefixFor(String prefix) {
        return new StringBuilder(prefix);
    }
}
