package com.pelverex.ai.service;

public class ChannelManager {
    public Object target;
}
