/*
 * Keeps, for each thread, a ring holding the last 50 events put to it, so they can be replayed to
 * the appenders later. init installs the shared ThreadLocal and shutdown clears it; while it is
 * absent, get hands out a MockSpool that ignores every call. put overwrites the oldest slot,
 * contents takes an oldest-first snapshot, and dump empties the ring and sends that snapshot to
 * each event's own logger.
 */
package com.melveren.npcommon.logging;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.spi.LoggingEvent;

public class ThreadLogSpool {
    private static final int CAPACITY = 50;
    /**
     * Because init uses compareAndSet, a second init keeps the existing ThreadLocal and its
     * per-thread spools.
     */
    private static final AtomicReference<ThreadLocal<ThreadLogSpool>> threadLocal = new AtomicReference<ThreadLocal<ThreadLogSpool>>();
    private final LoggingEvent[] spool = new LoggingEvent[CAPACITY];
    private long counter = 0;

    public static ThreadLogSpool get() {
        // Without init, each call returns a fresh no-op MockSpool, so nothing is stored.
        return threadLocal.get() == null ? new MockSpool() : threadLocal.get().get();
    }

    public static void init() {
        threadLocal.compareAndSet(null, new ThreadLocal<ThreadLogSpool>() {
            @Override
            protected ThreadLogSpool initialValue() {
                return new ThreadLogSpool();
            }
        });
    }

    public static boolean isActive() {
        return threadLocal.get() != null;
    }

    public static void shutdown() {
        threadLocal.set(null);
    }

    ThreadLogSpool() {
    }

    public void put(LoggingEvent le) {
        // counter keeps growing past the capacity and its remainder picks the slot, so the 51st
        // event replaces the 1st.
        spool[(int) (counter % spool.length)] = le;
        ++counter;
    }

    public Iterable<? extends LoggingEvent> contents() {
        return counter == 0 ? Collections.<LoggingEvent> emptySet() : new Iterable<LoggingEvent>() {
            final LoggingEvent[] _spool = spool.clone();
            final long _counter = counter;

            public Iterator<LoggingEvent> iterator() {
                return new Iterator<LoggingEvent>() {
                    // Once full, the oldest entry sits at the next write slot; with counter 53 the
                    // iterator runs index 3 to 52, reading slots 3 to 49 and then 0 to 2.
                    int index = (int) (_counter < _spool.length ? 0 : _counter % _spool.length);
                    int max = (int) (_counter < _spool.length ? _counter : index + _spool.length);

                    public boolean hasNext() {
                        return index < max;
                    }

                    public LoggingEvent next() {
                        if (index == max) {
                            throw new NoSuchElementException();
                        }
                        return _spool[index++ % _spool.length];
                    }

                    public void remove() {
                        throw new UnsupportedOperationException("Not supported");
                    }
                };
            }
        };
    }

    public void reset() {
        if (counter != 0) {
            Arrays.fill(spool, null);
        }
        counter = 0;
    }

    public void dump() {
        Iterable<? extends LoggingEvent> stack = contents();
        reset();
        for (LoggingEvent le : stack) {
            // callAppenders skips the logger's level test, so the events that were below the
            // threshold do reach the appenders here.
            le.getLogger().callAppenders(le);
        }
    }

    private static final class MockSpool extends ThreadLogSpool {



        public Iterable<? extends LoggingEvent> contents() {
            return Collections.emptySet();
        }

        public void dump() {
        }

        public void put(LoggingEvent le) {
        }

        public void reset() {
        }
    }
}
