package com.pelverex.ai.service;

public interface ResultCallback5 {
}
