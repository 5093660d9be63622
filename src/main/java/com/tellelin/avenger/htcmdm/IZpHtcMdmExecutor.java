package com.tellelin.avenger.htcmdm;

import com.tellelin.avenger.htcmdm.op.OpFactory;
import com.tellelin.avenger.htcmdm.opresult.EasAccountTracker;
import com.tellelin.avenger.htcmdm.opresult.RealResultSinkForOp;

/*
 * this is just a flavor of OpFactory
 */
public interface IZpHtcMdmExecutor
	extends OpFactory, RealResultSinkForOp, EasAccountTracker
{
	/**
	 * An executor can change state after it is built. The loader checks isInErrorState() both
	 * before and after startExecutor().
	 */
	public enum ExecutorState { SETUP, RUNNING, SHUTDOWN, ERROR_LAUNCH_FAILED, ERROR_UNKNOWN }
	public ExecutorState getExecutorState();
	public boolean isInErrorState();  // if not in an error state now, then an error can occur later
}
