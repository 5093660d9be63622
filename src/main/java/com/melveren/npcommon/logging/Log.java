/*
 * Sends an event straight to the logger's appenders when its level passes the logger's effective
 * level, and otherwise parks it unformatted in the calling thread's ThreadLogSpool. An ERROR event
 * first replays the spooled events, so the lower-level lines that led up to it appear before it.
 */
package com.melveren.npcommon.logging;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class Log {

    private Log() {
    }

    public static void dumpSpool() {
        ThreadLogSpool.get().dump();
    }

    public static void resetSpool() {
        ThreadLogSpool.get().reset();
    }

    public static void log(Logger logger, Level level, String format, Object... args) {
        log(logger, level, (Throwable) null, format, args);
    }

    public static void log(Logger logger, Level level, Throwable throwable) {
        log(logger, level, throwable, null);
    }

    public static void log(Logger logger, Level level, Throwable throwable, String format, Object... args) {
        if (validateLevel(logger, level)) {
            if (needsDump(level)) {
                dumpSpool();
            }
            try {
                // A format failure is caught and reported as a WARN event carrying the exception,
                // so a bad pattern does not reach the caller as an exception.
                log0(logger, level, format == null ? null : String.format(format, args), throwable);
            } catch (RuntimeException rex) {
                log0(logger, Level.WARN, "Cannot create log message; fmt=\"" + format + "\", args=\"" + Arrays.toString(args) + "\"", rex);
            }
        } else {
            ThreadLogSpool.get().put(new SpoolLoggingEvent(logger, level, throwable, format, args));
        }
    }

    private static boolean validateLevel(Logger logger, Level lvl) {
        return lvl.isGreaterOrEqual(logger.getEffectiveLevel());
    }

    private static boolean needsDump(Level level) {
        // Only ERROR triggers the replay; FATAL has a different level code and does not.
        return level.toInt() == Level.ERROR_INT;
    }

    private static void log0(Logger logger, Level level, String message, Throwable t) {
        // Checks the repository-wide threshold, which the effective-level test in validateLevel
        // does not cover.
        if (!logger.getLoggerRepository().isDisabled(level.toInt())) {
            logger
                .callAppenders(
                        new MaybeAbrigedLoggingEvent(Logger.class.getName(), logger, level,
                                message, t));
        }
    }
}
