package com.pelverex.ai;

public class PeriodicTask {
}
