/*
 * One line of a speaker-tagged transcript: the speaker label and what was said.
 */
package com.pelverex.ai.service;

public final class SpeakerLine {
    public final String speaker;
    public final String text;

    public SpeakerLine(String speaker, String text) {
        this.speaker = speaker;
        this.text = text;
    }
}
