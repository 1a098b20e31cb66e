/*
 * Holds one shared integer constant, 0; the class is abstract, so it cannot be instantiated
 * directly.
 */
package com.pelverex.ai.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 交互流程中规范的默认值
 */
public abstract class DefaultValues {

    public static final int DEFAULT_VALUE = 0;

    /** The target a kind-13 MultiRoleCallback starts with; no caller builds that kind, so none is set. */
    public static final Object DEFAULT_TARGET = null;

    private static final AtomicBoolean DEFAULT_FLAG = new AtomicBoolean(false);

}
