/*
 * Builds directory strings once at class load, then forwards log calls to ICLogger.b with the
 * caller's file, method and line taken from the current stack. logError, logInfo and logDebug
 * differ only in the level number they pass. Each supplies the current thread name as the tag
 * argument of log.
 */
package app.logging;

import AppLog.AppLogger;

import app.speech.RecognitionManager;

import com.baidu.mapapi.map.f_2;
import com.galvilio.logger.ICLogger;

import java.io.File;

/**
 * 日志工具类，用于根据业务需求统一输出日志信息。
 */
public abstract class LogUtil {

	public static String rootDir;

	public static final String logDir;

	public static final String cacheDir;

	public static final String tag;

	// 静态代码块，用于在类加载时初始化 rootDir
    static {
        StringBuilder builder = new StringBuilder();
        String separator = File.separator;
        rootDir = AppLogger.appendAll(builder, separator, "galvilio", separator);

        logDir = f_2.j(separator, "dmlogs");
        cacheDir = f_2.j(separator, "cache");
        tag = "ICDeviceManager";
    }

	public static void log(String deviveName, String tag, int level, String template, Object... args) {
		int line = 0;
		// Nothing is logged while RecognitionManager's shared instance has a null listeners field.
		if (RecognitionManager.getSharedInstance().listeners == null) {
			return;
		}

		String cls = null;
		String fun = null;

		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// Index 4 is fixed, so the frame it names depends on call depth: calling log directly
		// instead of through a wrapper shifts it by one frame. With fewer than five frames, cls
		// and fun stay null and line stays 0.
		if (elements != null && elements.length >= 5) {
			StackTraceElement caller = elements[4];
			cls = caller.getFileName();
			if (cls == null) {
				cls = "";
			}
			line = caller.getLineNumber();
			fun = caller.getMethodName();
			// A file name such as Foo.java becomes Foo; a missing file name becomes an empty
			// string.
			cls = cls.replace(".java", "");
		}
		// LogUtil.tag is written in full because the tag parameter shadows the static field. The
		// thread name travels as the separate tag argument.
		ICLogger.b(LogUtil.tag, deviveName, tag, level, cls, fun, line, template, args);
	}

	/**
	 * 输出错误级别的日志。
	 *
	 * @param module    模块名称
	 * @param template  日志内容模板
	 * @param fmtArgs 可变参数列表，用于填充模板中的占位符
	 */
	public static void logError(String module, String template, Object... fmtArgs) {
		String thread = Thread.currentThread().getName();
		log(module, thread, 5, template, fmtArgs);
	}

	/**
	 * Log信息
	 *
	 * @param module    模块名称
	 * @param template  日志内容模板
	 * @param fmtArgs 可变参数列表，用于填充模板中的占位符
	 */
	public static void logInfo(String module, String template, Object... fmtArgs) {
		String thread = Thread.currentThread().getName();
		log(module, thread, 3, template, fmtArgs);
	}

	/**
	 * 输出调试级别的日志。
	 *
	 * @param module    模块名称
	 * @param template  日志内容模板
	 * @param formatArgs 可变参数列表，用于填充模板中的占位符
	 */
	public static void logDebug(String module, String template, Object... formatArgs) {
		String thread = Thread.currentThread().getName();
		log(module, thread, 4, template, formatArgs);
	}
}
