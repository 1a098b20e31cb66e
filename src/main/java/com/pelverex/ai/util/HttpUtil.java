package com.pelverex.ai.util;

public class HttpUtil {
}
