package com.pelverex.ai;

public class ActivityTextTask {
}
