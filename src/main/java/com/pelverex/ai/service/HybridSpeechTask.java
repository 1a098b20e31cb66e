/*
 * Runnable for a recognition manager that chooses its behaviour from kind. Kind 0 ends the manual
 * 5-minute window by calling cancelPendingSwitch. Any other kind runs a delayed re-check after a
 * network change. That re-check picks engine 1 only when azurePreferred, networkAvailable and a
 * non-null azureEngine all hold, and picks engine 2 otherwise. It calls switchEngine only when the
 * choice differs from currentEngine, so repeated runs with no change do nothing.
 */
package com.pelverex.ai.service;

import android.util.Log;

public final class HybridSpeechTask
        implements Runnable
{
    public final int kind;
    public final HybridSpeechRecognitionManager recognizer;

    public HybridSpeechTask(HybridSpeechRecognitionManager recognizer, int kind)
    {
        this.kind = kind;
        this.recognizer = recognizer;
    }

    public void run()
    {
        switch (kind)
        {
        case 0:
            Log.i("HybridSpeechRecognition", "\u624B\u52A8Azure 5\u5206\u949F\u7A97\u53E3\u7ED3\u675F\uFF0C\u6062\u590DVosk\u5524\u9192\u8BCD\u6A21\u5F0F");
            recognizer.cancelPendingSwitch();
            return;

        default:
            // If the manager has stopped by the time this delayed task runs, the engine is left
            // untouched.
            if (recognizer.running)
            {
                HybridSpeechRecognitionManager manager = recognizer;
                int engine;
                if (manager.azurePreferred && manager.networkAvailable && manager.azureEngine != null)
                {
                    engine = 1;
                } else
                {
                    engine = 2;
                }
                if (engine != recognizer.currentEngine)
                {
                    String previous = HybridSpeechRecognitionManager.engineName(recognizer.currentEngine);
                    Log.i("HybridSpeechRecognition", (new StringBuilder()).append("\u7F51\u7EDC\u53D8\u5316\u5EF6\u8FDF\u5207\u6362: ").append(previous).append(" -> ").append(HybridSpeechRecognitionManager.engineName(engine)).toString());
                    recognizer.switchEngine(engine);
                }
            }
            return;
        }
    }
}
