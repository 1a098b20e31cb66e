/*
 * Holds one static raw list shared process-wide; the reference is fixed, but anyone may change its
 * contents.
 */
package app.registry;

import java.util.ArrayList;

// 全局共享的静态列表
public abstract class TaskRegistry{
    public static final ArrayList tasks = new ArrayList();
}
