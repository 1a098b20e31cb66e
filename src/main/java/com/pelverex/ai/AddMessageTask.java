package com.pelverex.ai;

public class AddMessageTask {
}
