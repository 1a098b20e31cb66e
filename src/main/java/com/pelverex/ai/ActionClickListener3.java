package com.pelverex.ai;

public class ActionClickListener3 {
}
