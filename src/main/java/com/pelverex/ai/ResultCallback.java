/*
 * Delivers text results tagged with a speaker; onFinished defaults to doing nothing.
 */
package com.pelverex.ai;

/* 结果回调 */
public interface ResultCallback {
    void onResult(String speaker, String text);
    default void onFinished() {}
}
