package com.pelverex.ai;

public interface ChatCallback {
    void onReceived(String text);
    void onUpdated(String text, String original);
}
