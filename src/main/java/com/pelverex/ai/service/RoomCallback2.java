package com.pelverex.ai.service;

public interface RoomCallback2 {
}
