package com.pelverex.ai;

public class BackClickListener {
}
