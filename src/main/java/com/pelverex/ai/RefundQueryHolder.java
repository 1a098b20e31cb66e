package com.pelverex.ai;

public class RefundQueryHolder {
}
