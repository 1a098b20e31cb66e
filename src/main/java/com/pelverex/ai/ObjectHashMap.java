/*
 * A final, raw-typed HashMap subclass that adds no members.
 */
package com.pelverex.ai;

import java.util.HashMap;

public final class ObjectHashMap extends HashMap {
}
