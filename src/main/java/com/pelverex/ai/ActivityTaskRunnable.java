package com.pelverex.ai;

public class ActivityTaskRunnable {
}
