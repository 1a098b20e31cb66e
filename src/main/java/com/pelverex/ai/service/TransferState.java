/*
 * Plain mutable holder for a name, a path, a start time and an elapsed time, with no logic of its
 * own.
 */
package com.pelverex.ai.service;

public final class TransferState {
    public String name;
    public String path;
    public long startTime;
    public long elapsed;
}
