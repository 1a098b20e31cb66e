/*
 * Marks text of a subtitle cue that is to be deleted before the cue is built (text that only
 * serves layout, such as the placeholder of a ruby annotation).
 */
package subtitles;

public final class SubtitleSpan {
}
