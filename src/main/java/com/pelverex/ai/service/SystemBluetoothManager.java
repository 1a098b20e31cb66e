package com.pelverex.ai.service;

public class SystemBluetoothManager {
}
