package com.pelverex.ai;

public class CombinedResultCallback {
}
