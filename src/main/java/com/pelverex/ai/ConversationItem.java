package com.pelverex.ai;

public class ConversationItem {
}
