/*
 * One node of a TTML document (tt, body, div, p, span, br or a text node) with its active time
 * range, region, style ids and, for a div, the id of the image it shows. The root answers for the
 * whole document: the times at which cues change, the images and the text per region at a time, and
 * the style spans laid over that text.
 */
package subtitles;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Pair;

import captions.SubtitleCueBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class SubtitleIndex {
    public static final long TIME_UNSET = -9223372036854775807L;

    public final String tag;
    public final String text;
    public final boolean isTextNode;
    public final long startTimeUs;
    public final long endTimeUs;
    public final String[] styleIds;
    public final String regionId;
    public final String imageId;
    public final List<SubtitleIndex> children = new ArrayList<>();
    /** Where this node's text started and ended in its region's builder during the last collectText. */
    public final Map<String, Integer> nodeStartsByRegion = new TreeMap<>();
    public final Map<String, Integer> nodeEndsByRegion = new TreeMap<>();

    public SubtitleIndex(String tag, String text, long startTimeUs, long endTimeUs, String[] styleIds, String regionId, String imageId) {
        this.tag = tag;
        this.text = text;
        this.isTextNode = tag == null;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.styleIds = styleIds;
        this.regionId = regionId == null ? "" : regionId;
        this.imageId = imageId;
    }

    public boolean isActive(long timeUs) {
        return (startTimeUs == TIME_UNSET && endTimeUs == TIME_UNSET)
                || (startTimeUs <= timeUs && endTimeUs == TIME_UNSET)
                || (startTimeUs == TIME_UNSET && timeUs < endTimeUs)
                || (startTimeUs <= timeUs && timeUs < endTimeUs);
    }

    /** Adds the start and end times of the nodes that carry text (p and below, and images). */
    public void collectEventTimes(TreeSet<Long> out, boolean descendsPNode) {
        boolean isPNode = "p".equals(tag);
        boolean isDivNode = "div".equals(tag);
        if (descendsPNode || isPNode || (isDivNode && imageId != null)) {
            if (startTimeUs != TIME_UNSET) {
                out.add(startTimeUs);
            }
            if (endTimeUs != TIME_UNSET) {
                out.add(endTimeUs);
            }
        }
        for (SubtitleIndex child : children) {
            child.collectEventTimes(out, descendsPNode || isPNode);
        }
    }

    /** Adds (region, image id) pairs of the image divs active at timeUs. */
    public void collectImages(long timeUs, String inheritedRegion, List out) {
        String resolvedRegion = "".equals(regionId) ? inheritedRegion : regionId;
        if (isActive(timeUs) && "div".equals(tag) && imageId != null) {
            out.add(new Pair(resolvedRegion, imageId));
            return;
        }
        for (SubtitleIndex child : children) {
            child.collectImages(timeUs, resolvedRegion, out);
        }
    }

    /** Appends the text active at timeUs to the builder of its region, one line break per p and br. */
    public void collectText(long timeUs, boolean descendsPNode, String inheritedRegion, TreeMap regionOutputs) {
        nodeStartsByRegion.clear();
        nodeEndsByRegion.clear();
        if ("metadata".equals(tag)) {
            return;
        }
        String resolvedRegion = "".equals(regionId) ? inheritedRegion : regionId;
        if (isTextNode && descendsPNode) {
            builderFor(resolvedRegion, regionOutputs).append(text);
        } else if ("br".equals(tag) && descendsPNode) {
            builderFor(resolvedRegion, regionOutputs).append('\n');
        } else if (isActive(timeUs)) {
            for (Object entryObj : regionOutputs.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                CharSequence current = ((SubtitleCueBuilder) entry.getValue()).text;
                nodeStartsByRegion.put((String) entry.getKey(), current == null ? 0 : current.length());
            }
            boolean isPNode = "p".equals(tag);
            for (SubtitleIndex child : children) {
                child.collectText(timeUs, descendsPNode || isPNode, resolvedRegion, regionOutputs);
            }
            if (isPNode) {
                SpannableStringBuilder builder = builderFor(resolvedRegion, regionOutputs);
                int length = builder.length();
                if (length > 0 && builder.charAt(length - 1) != '\n') {
                    builder.append('\n');
                }
            }
            for (Object entryObj : regionOutputs.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                CharSequence current = ((SubtitleCueBuilder) entry.getValue()).text;
                nodeEndsByRegion.put((String) entry.getKey(), current == null ? 0 : current.length());
            }
        }
    }

    /**
     * Lays the spans of this node's style ids (looked up in spans; CharacterStyle values) over the
     * text it added to each region during collectText, for the nodes active at timeUs.
     */
    public void applyStyles(long timeUs, Map spans, Map regionMap, String inheritedRegion, TreeMap regionOutputs) {
        if (!isActive(timeUs)) {
            return;
        }
        String resolvedRegion = "".equals(regionId) ? inheritedRegion : regionId;
        for (Map.Entry<String, Integer> end : nodeEndsByRegion.entrySet()) {
            String region = end.getKey();
            Integer start = nodeStartsByRegion.getOrDefault(region, 0);
            SubtitleCueBuilder output = (SubtitleCueBuilder) regionOutputs.get(region);
            if (start == null || output == null || styleIds == null || start >= end.getValue()) {
                continue;
            }
            SpannableStringBuilder text = (SpannableStringBuilder) output.text;
            for (String styleId : styleIds) {
                Object span = spans.get(styleId);
                if (span instanceof CharacterStyle) {
                    text.setSpan(CharacterStyle.wrap((CharacterStyle) span), start, end.getValue(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        for (SubtitleIndex child : children) {
            child.applyStyles(timeUs, spans, regionMap, resolvedRegion, regionOutputs);
        }
    }

    private static SpannableStringBuilder builderFor(String region, TreeMap regionOutputs) {
        SubtitleCueBuilder output = (SubtitleCueBuilder) regionOutputs.get(region);
        if (output == null) {
            output = new SubtitleCueBuilder();
            output.text = new SpannableStringBuilder();
            regionOutputs.put(region, output);
        }
        return (SpannableStringBuilder) output.text;
    }
}
