/*
 * The parts of a string split by a TaggedHolder splitter (kind 17): the separator is the strategy's
 * target (a CharMatcher, a Pattern or a string), each part trimmed by the splitter's trimmer
 * (primary) and at most the splitter's limit (index) parts, the last one holding the rest.
 */
package app.text;

import app.dispatch2.TaggedHolder;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.pelverex.ai.service.CallbackDispatcher3;

import java.util.Iterator;
import java.util.regex.Pattern;

public final class SplitIterator implements Iterator<String> {

    private final Iterator<String> parts;

    public SplitIterator(CallbackDispatcher3 strategy, TaggedHolder splitter, CharSequence toSplit) {
        Object separator = strategy.target;
        Splitter on;
        if (separator instanceof CharMatcher) {
            on = Splitter.on((CharMatcher) separator);
        } else if (separator instanceof Pattern) {
            on = Splitter.on((Pattern) separator);
        } else {
            on = Splitter.on(String.valueOf(separator));
        }
        this.parts = on.trimResults((CharMatcher) splitter.primary).limit(splitter.index).split(toSplit).iterator();
    }

    @Override
    public boolean hasNext() {
        return parts.hasNext();
    }

    @Override
    public String next() {
        return parts.next();
    }
}
