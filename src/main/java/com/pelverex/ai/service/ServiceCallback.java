package com.pelverex.ai.service;

public interface ServiceCallback {
}
