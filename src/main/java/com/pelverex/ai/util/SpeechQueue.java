/*
 * Holds speech bookkeeping: an item list, a seen set, the last spoken text and an elapsed-time
 * threshold that resumeListening sets.
 */
package com.pelverex.ai.util;

import java.util.ArrayList;
import java.util.HashSet;

public final class SpeechQueue {
    public final ArrayList items = new ArrayList();
    public final HashSet seen = new HashSet();
    public String lastText = "";
    public long nextAllowedTime = 0L;
}
