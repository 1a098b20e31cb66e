/*
 * Forwards each log line to every logger in a list, in list order.
 */
package app.log;

import java.util.ArrayList;
import java.util.Iterator;

// 组合日志：依次转发给所有子日志
public final class CompositeLogger implements Logger2 {
    public final ArrayList loggers;

    public CompositeLogger(ArrayList loggers) {
        this.loggers = loggers;
    }

    @Override
    public final void log(String content) {
        // The list is held, not copied, so later changes to it take effect; an exception from one
        // logger stops delivery to the rest.
        Iterator iterator = this.loggers.iterator();

        while (iterator.hasNext()) {
            ((Logger2)iterator.next()).log(content);
        }
    }
}
