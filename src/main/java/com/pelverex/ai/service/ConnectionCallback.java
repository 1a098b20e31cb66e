/*
 * Listener for the successive stages and outcomes of a connection attempt; only the error stage
 * carries a message.
 */
package com.pelverex.ai.service;

public interface ConnectionCallback {

	void onConnecting();
	
    void onConnected3();
    
    void onReady();
    
    void onTimeout();
    
    void onError(String errorMessage);

	void onCancelled();

	/** Pairing with the device finished; the audio connection is set up next. */
	default void onBonded() {
	}
	
}
