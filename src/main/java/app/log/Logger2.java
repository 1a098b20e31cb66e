/*
 * A single-method contract shared by the file, logcat, async and composite loggers, which can wrap
 * one another.
 */
package app.log;

// 统一日志接口：所有日志类都必须实现log方法
public interface Logger2 {
    void log(String content);
}
