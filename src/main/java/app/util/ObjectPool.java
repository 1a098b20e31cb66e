/*
 * Holds one shared instance created at class load and a static, raw-typed Stack.
 */
package app.util;

import java.util.Stack;

public final class ObjectPool {

    public static final ObjectPool INSTANCE = new ObjectPool();
    public static final Stack stack = new Stack<>();
}
