/*
 * An event kept in the thread spool with its format pattern and arguments instead of a built
 * message, so String.format runs only if something later asks for the message.
 */
package com.melveren.npcommon.logging;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class SpoolLoggingEvent extends MaybeAbrigedLoggingEvent {
    private static final long serialVersionUID = -5683764182182462349L;
    private final String formatString;
    private final Object[] formatArgs;

    public SpoolLoggingEvent(Logger logger, Priority level, Throwable throwable, String format, Object... arguments) {
        super(Logger.class.getName(),
                logger,
                level,
                (Object) null,
                throwable
                );
        formatString = format;
        formatArgs = arguments;
    }

    @Override
    public String getRenderedMessage() {
        String s;
        try {
            // Formats again on every call; a format error becomes a plain text message rather than
            // an exception.
            s = formatString == null ? null : String.format(formatString, formatArgs);
        } catch (RuntimeException e) {
            s = "Format error: fmt=\"" + formatString + "\", args=\"" + Arrays.toString(formatArgs) + "\"";
        }
        return s;
    }
}
