/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.pelverex.ai.service;

public interface ShareCallback {
}
