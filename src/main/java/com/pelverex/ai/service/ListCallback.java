/*
 * Receives either a list of results or an error message string.
 */
package com.pelverex.ai.service;

import java.util.ArrayList;

public interface ListCallback {
    void onResult(ArrayList items);
    void onError(String error);
}
