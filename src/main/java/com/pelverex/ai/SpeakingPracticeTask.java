package com.pelverex.ai;

public class SpeakingPracticeTask {
}
