/*
 * Project collection (not part of Guava): a built multimap; d maps each key to its values and f
 * holds all values in insertion order.
 */
package com.google.common.collect;

import java.util.Map;

public final class Q_2 {
    public Map d;
    public P_2 f;
}
