/*
 * Marks a screen that registers itself with a service as a listener (MusicCreationManager keeps
 * its listeners as ServiceMarkers).
 */
package com.pelverex.ai.service;

public interface ServiceMarker {
}
