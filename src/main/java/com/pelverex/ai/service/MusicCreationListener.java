/*
 * Marks a screen registered in MusicCreationManager.listeners; the manager notifies each one as
 * the MusicCreationActivity it is (list changes, finished creations, messages, playback progress).
 */
package com.pelverex.ai.service;

public interface MusicCreationListener {
}
