package com.pelverex.ai;

public class IndexedClickListener {
}
