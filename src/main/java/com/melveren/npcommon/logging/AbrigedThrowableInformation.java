/*
 * Wraps a throwable for log4j so that, when the logger's effective level is INFO or higher, its
 * text form is a shortened trace instead of the full one. getThrowableStrRep chooses between the
 * two forms through shouldAbrige. getAbrigedThrowableRep builds the short form once by walking the
 * cause chain, asks shouldAbrigeStacktrace which frames to hide, and caches the lines in
 * abrigedRep.
 */
package com.melveren.npcommon.logging;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.ThrowableInformation;

class AbrigedThrowableInformation extends ThrowableInformation {

    private static final long serialVersionUID = -9159847774864984547L;
    /**
     * Number of frames shown for each throwable in the chain; hidden frames do not count toward
     * it.
     */
    static final int ABRIGED_STACKTRACE_SIZE = 3;
    /**
     * Class-name prefixes whose frames stay visible; matching uses startsWith, so any class name
     * beginning with one of these counts.
     */
    private static final String[] SHOWN_PACAKAGES = {"com.melveren", "com.tellelin.avenger", "org.apache.jetspeed"};

    private String[] abrigedRep;
    /**
     * Because the field is transient, it is null after deserialization, and shouldAbrige then goes
     * by whether a short form was already cached.
     */
    private final transient Logger logger;

    AbrigedThrowableInformation(Logger logger, Throwable throwable) {
        super(throwable);
        this.logger = logger;
    }

    protected boolean shouldAbrige() {
        if (logger == null) {
            return abrigedRep != null;
        }
        Level level = logger.getEffectiveLevel();
        // DEBUG and TRACE rank below INFO, so at those levels the full trace is returned.
        return level.isGreaterOrEqual(Level.INFO);
    }

    @Override
    public String[] getThrowableStrRep() {
        return shouldAbrige() ? getAbrigedThrowableRep() : super.getThrowableStrRep();
    }

    /**
     * Builds (once) a shortened representation of the throwable chain: each throwable keeps at most
     * ABRIGED_STACKTRACE_SIZE frames, and frames outside the shown packages are collapsed into a count.
     */
    protected String[] getAbrigedThrowableRep() {
        if (abrigedRep == null) {
            if (getThrowable() == null) {
                // A missing throwable yields an empty array that is not cached, so later calls
                // check again.
                return new String[]{};
            } else {
                List<String> stash = new ArrayList<String>(8);
                boolean isCause = false;
                // Each throwable in the chain adds one header line and up to three frames, so a
                // chain of two gives at most eight lines.
                for (Throwable t = getThrowable(); t != null; t = t.getCause()){
                    if (isCause) {
                        stash.add("Caused by: " + t.toString());
                    } else {
                        stash.add(t.toString());
                    }
                    StackTraceElement[] elements = t.getStackTrace();
                    int skipped = 0;
                    int remaining = ABRIGED_STACKTRACE_SIZE;
                    // The loop stops after three shown frames; hidden frames after the last shown
                    // one are dropped without a count.
                    for (int i = 0; remaining > 0 && i < elements.length; ++i) {
                        // The top frame (i == 0) is always shown, even when it is outside the
                        // shown packages.
                        if (i > 0 && shouldAbrigeStacktrace(elements[i])) {
                            ++skipped;
                            continue;
                        } else if (skipped > 0) {
                            // The "(+n)" marks hidden frames just before this one. For frames
                            // [java.X, java.Y, com.melveren.A], this gives "at java.X" and then "at
                            // (+1) com.melveren.A".
                            stash.add("\tat (+" + skipped + ") " + elements[i].toString());
                            skipped = 0;
                        } else {
                            stash.add("\tat " + elements[i].toString());
                        }
                        --remaining;
                    }
                    isCause = true;
                }
                abrigedRep = stash.toArray(new String[stash.size()]);
            }
        }
        return abrigedRep;
    }

    protected boolean shouldAbrigeStacktrace(StackTraceElement e) {
        String cname = e.getClassName();
        if (cname != null) {
            for (String pkg : SHOWN_PACAKAGES) {
                if (cname.startsWith(pkg)) {
                    return false;
                }
            }
        }
        return true;
    }
}
