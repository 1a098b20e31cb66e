/*
 * Hands each log line to one shared background thread, which writes it through the wrapped
 * FileLogger in submission order.
 */
package app.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 单线程异步日志写入：所有日志在后台按顺序执行，不卡主线程
public final class AsyncLogger implements Logger2 {
    /**
     * Static, so all AsyncLogger instances share one queue and one thread, and their lines are
     * written one at a time.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final FileLogger logger;

    public AsyncLogger(FileLogger logger) {
        this.logger = logger;
    }

    @Override
    public final void log(String content) {
        // Type 0 makes the task call logger.log(content) later; this method returns before the
        // write happens.
        DispatchRunnable task = new DispatchRunnable(this, 0, content);
        // 任务提交到单线程池
        executor.execute(task);
    }
}
