/*
 * The screen that shows AI advice: App keeps it as the listener of advice changes.
 */
package com.pelverex.ai.service;

public interface RoomCallback2 {
}
