package com.pelverex.ai;

public class MultiActionRunnable {
}
