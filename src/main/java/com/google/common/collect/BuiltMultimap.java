/*
 * Project collection (not part of Guava): a built multimap; map maps each key to its values and
 * values holds all values in insertion order.
 */
package com.google.common.collect;

import java.util.Map;

public final class BuiltMultimap {
    public Map map;
    public MultimapValues values;
}
