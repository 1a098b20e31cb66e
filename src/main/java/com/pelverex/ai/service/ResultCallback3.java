/*
 * Callback that receives one result as an integer state together with a path.
 */
package com.pelverex.ai.service;

public interface ResultCallback3 {

	void onResult(int state, String path);
	
}
