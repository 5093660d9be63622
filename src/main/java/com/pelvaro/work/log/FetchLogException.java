/*
 * Checked exception for log fetch failures, built from a message or wrapping another exception.
 */
package com.pelvaro.work.log;

public class FetchLogException extends Exception {
    private static final long serialVersionUID = 1L;

    public FetchLogException(String message) {
        super(message);
    }

    public FetchLogException(Exception e) {
        super(e);
    }
}
