package com.pelverex.ai;

public class WebViewTouchListener {
}
