/*
 * Context of one inline parsing pass (kind 24): the delimiter characters that open emphasis spans
 * and the link reference definitions ([label]: url) found while parsing blocks, by lower-case label.
 */
package com.pelverex.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class CompositeHolder {
    public final ArrayList processors;
    public final boolean flag;
    public final LinkedHashMap definitions;
    public final int kind;

    public CompositeHolder(ArrayList processors, boolean flag, LinkedHashMap definitions, int kind) {
        this.processors = processors;
        this.flag = flag;
        this.definitions = definitions;
        this.kind = kind;
    }
}
