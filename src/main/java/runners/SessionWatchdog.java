/*
 * Delayed check bound to one connection-diagnostics session (kind 16, posted 20 s ahead by
 * ConnectionDiagnostics.scheduleTimeoutCheck): a session still open when it fires is closed as a
 * connect timeout, which queues its diagnostic upload.
 */
package runners;

import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.RecognitionSession;

public final class SessionWatchdog implements Runnable {
    public final int kind;
    public final Object target;

    public SessionWatchdog(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 16:
            default: {
                RecognitionSession session = (RecognitionSession) this.target;
                boolean open;
                synchronized (ConnectionDiagnostics.lock) {
                    open = !session.isSaved;
                }
                if (open) {
                    ConnectionDiagnostics.finishSession(session, "timeout", "20000ms 内未完成连接");
                }
                return;
            }
        }
    }
}
