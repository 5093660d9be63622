/*
 * Defines integer logOnReason codes: zero for no reason, one for a clock rollback.
 */
package com.pelvaro.work.MAM;

public class EnterpriseLogOnReason {
    /* values of logOnReason */
	public static final int NO_REASON = 0;
	public static final int CLOCK_ROLLBACK = 1;
}
