/*
 * Project collection (not part of Guava): the values of a multimap, in insertion order.
 */
package com.google.common.collect;

import java.util.ArrayList;

public final class MultimapValues extends ArrayList<Object> {
}
