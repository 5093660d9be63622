/*
 * A log4j event whose throwable is reported through AbrigedThrowableInformation, so appenders that
 * ask for either the throwable information or its string lines get the form the logger's level
 * selects. Events without a throwable behave as the base class does.
 */
package com.melveren.npcommon.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

class MaybeAbrigedLoggingEvent extends LoggingEvent {

    private static final long serialVersionUID = 6125170262655717619L;
    private final ThrowableInformation throwableInfOverride;

    public MaybeAbrigedLoggingEvent(String fqnOfCategoryClass, Logger logger,
            Priority level,
            Object message, Throwable throwable) {
        super(
            fqnOfCategoryClass,
            logger,
            level,
            message,
            throwable);

        if (throwable != null) {
            // A new wrapper is built for each event, so each event caches its own short form.
            throwableInfOverride = new AbrigedThrowableInformation(logger, throwable);
        } else {
            throwableInfOverride = null;
        }
    }

    @Override
    public ThrowableInformation getThrowableInformation() {
        return throwableInfOverride != null ? throwableInfOverride : super.getThrowableInformation();
    }

    @Override
    public String[] getThrowableStrRep() {
        ThrowableInformation ti = getThrowableInformation();
        // Null here means the event carries no throwable.
        return ti != null ? ti.getThrowableStrRep() : null;
    }
}
