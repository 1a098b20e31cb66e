/*
 * Holds a robot conversation together with its message list.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.model.RobotConversation;

import java.util.ArrayList;

public final class RobotConversationState {
    public RobotConversation conversation;
    public ArrayList messages;
}
