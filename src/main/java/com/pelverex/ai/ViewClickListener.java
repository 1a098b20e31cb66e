package com.pelverex.ai;

public class ViewClickListener {
}
