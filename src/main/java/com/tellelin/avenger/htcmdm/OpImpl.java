/*
 * Base behaviour for operations run by a ZpHtcMdmExecutor. An op starts NOT_INITED and moves to
 * READY_TO_PERFORM once the subclass reports readiness. It is then enrolled by name in the
 * executor's map under htcExecutorLock and marked PERFORMING. Work advances through pushAlong
 * tasks submitted to the executor's underlying main executor, which hand control to the subclass's
 * pushAlongInner while the op is PERFORMING and afterwards trigger any depending op. The subclass
 * starts native or simulated low-level work and reports back through adviseLowLevelWorkIsDone.
 * endOperation then sets the final status, unenrolls the op, wakes a synchronous caller waiting on
 * waitObject and queues a last push-along.
 */
package com.tellelin.avenger.htcmdm;

import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op;
import com.tellelin.avenger.htcmdm.opresult.OpResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Formatter;

import org.w3c.dom.Document;

abstract class OpImpl implements Op, OpResult {
	
	/**
	 * Timeout in seconds given to every new op until setTimeoutSeconds changes it.
	 */
	public final static int DEFAULT_DEFAULT_TIMEOUT = 300;
	/**
	 * Upper bound of each single wait in performInner; since status is re-checked after every
	 * wake-up, a missed notify delays a synchronous caller by at most this long instead of
	 * blocking it forever.
	 */
	final long FAILSAFE_WAIT_TIME_MILLISECONDS = 30000;
	
	////////////////////// op common data    
	
	// client-side input
	public Document inputFileSystemXmlDoc;
	/**
	 * Op whose push-along is queued once this op has left PERFORMING; set at most once by
	 * addDependingOp and cleared when triggered.
	 */
	public OpImpl dependingOpImpl;
	public int timeoutSeconds;
	
	// op execution status
	public Status status;
	/**
	 * Reported by opFailedDueToTimeout, and logged by dumpResults only when status is
	 * ERROR_PERFORMING.
	 */
	public boolean failedDueToTimeout;
	public Date timeStarted;
	
	// internal variables -- to coordinate op executor, housekeeping
	boolean haveInitiatedLowLevelWork;
	/**
	 * Set once by adviseLowLevelWorkIsDone; later reports are ignored, so the first outcome wins.
	 */
	boolean lowLevelWorkResultsAvailable;
	boolean lowLevelWorkSucceeded;
	
	public ZpHtcMdmExecutor mdmExec;
	
	////////////////////// op constructors
	
	public OpImpl( ZpHtcMdmExecutor exec ) {
		inputFileSystemXmlDoc = null;
		dependingOpImpl = null;
		mdmExec = null;
		status       = Op.Status.NOT_INITED;    
		timeoutSeconds = DEFAULT_DEFAULT_TIMEOUT;
		
		failedDueToTimeout = false;
		timeStarted        = null;
		
		haveInitiatedLowLevelWork = false;
		lowLevelWorkResultsAvailable = false;
		lowLevelWorkSucceeded = false;
		
		// Checked only when assertions are enabled; otherwise a null exec fails at the lock call
		// below.
		assert exec != null;
		
		mdmExec = exec;
		// The serial number is read and incremented under the executor lock, so ops built
		// concurrently get distinct default names such as InternalOp_0 and InternalOp_1.
		mdmExec.htcExecutorLock.lock();
		opName = "InternalOp_" + mdmExec.nextOpNameSerialNumber++;
		mdmExec.htcExecutorLock.unlock();
	}
	
	final public void addDependingOp( OpImpl op ) {    // note we are really talking about *internal* OpImpl objects
		assert op != null;
		// Only the first depending op is kept; later calls are ignored.
		if (dependingOpImpl == null) {
			dependingOpImpl = op;
			// The depending op's name becomes a prefix, e.g. a dependency named InternalOp_3 turns
			// this InternalOp_5 into InternalOp_3-InternalOp_5.
			opName = op.opName + "-" + opName;
		}
	}
	
	//////////////////// op common methods
	
	/**
	 * check whether current operation is in a status where it is "sitting there" waiting to get cranked to
	 * life, as opposed to starting to execute or having finished.
	 */
	final public boolean isInPrePerformanceStatus() {
		return status == Status.NOT_INITED || status == Status.READY_TO_PERFORM;
	}

	/** return the current status, advancing a not-yet-inited op to ready-to-perform if it is ready */
	final public Status getStatus( ) {
		
		// Promotion happens only from NOT_INITED; every other status is returned unchanged.
		if (Status.NOT_INITED == status) {
			if (checkWhetherReadyToPerform()) {
				status = Status.READY_TO_PERFORM;
			}
		}
		
		return status;
	}
	
	/**
	 * check whether current operation is ready to perform.
	 */
	public abstract boolean checkWhetherReadyToPerform();
	
	final public int getTimeoutSeconds( ) {
		return timeoutSeconds;
	}
	
	final public void setTimeoutSeconds( int seconds ) {
		// Accepted only before performance starts and for positive values; otherwise the request
		// is logged and ignored.
		if (!isInPrePerformanceStatus() || seconds <= 0) {
			mdmExec.loggerOtherThread.e(
					"invalid Op timeout set, "
							+ "current status " + status.toString()
							+ ", timeout " + seconds);
		} else {
			timeoutSeconds = seconds;
		}
	}
	
	@TargetApi(9)
	public final String getOpName() {
		return opName;
	}
	
	@TargetApi(9)
	public final void setOpName( String name ) {
		// Names must be non-empty and alphanumeric, e.g. Op7 is accepted while op-7 or an empty
		// string is logged and ignored.
		if (!isInPrePerformanceStatus() || name == null || name.isEmpty() || !name.matches("^[a-zA-Z0-9]*$")) {
			mdmExec.loggerOtherThread.e(
					"invalid Op name set, "
							+ "current status " + status.toString()
							+ ", name " + name);
		} else {
			opName = name;
		}
	}
	
	public final Logger getProperLogger( boolean knownToBeAnInternalThread ) {
		// Ops loaded from a file-system XML document, or callers known to be internal threads, use
		// logger; all others use loggerOtherThread.
		boolean hasFilesysOrigins = (null != inputFileSystemXmlDoc);
		return
				(hasFilesysOrigins || knownToBeAnInternalThread)
						? mdmExec.logger
						: mdmExec.loggerOtherThread;
	}
	
	
	public void housekeeperSweep() {}
	
	
	public OpResult perform( ) {
		// Always synchronous: returns only after the op has left PERFORMING.
		return performInner(true);
	}
	
	public final OpResult performInner( boolean waitForFinish ) {
		
		final Logger lg = getProperLogger(false);
		final Status st = getStatus();
		
		// A DONE op is returned as is, without enrolling it again.
		if (Status.DONE == st) {
			// already done, nothing to perform
		} else if (Status.READY_TO_PERFORM != st) {
			
			lg.e("cannot perform operation [" + opName + "], current state " + status.toString());
			// Only NOT_INITED is turned into ERROR_INITING; other statuses stay as they are, and
			// the caller gets null.
			if (Status.NOT_INITED == st) {
				status = Status.ERROR_INITING;
			}
			
			return null;
			
		} else {
			
			boolean couldEnroll = false;
			try {
				mdmExec.htcExecutorLock.lock();
				
				
				if (ZpHtcMdmExecutor.ExecutorSubState.RUNNING != mdmExec.subState) {
					lg.e("cannot enroll operation [" + opName + "], executor is not in running state");
				} else if ( mdmExec.enrolledOpMap.containsKey(opName) ) {
					lg.e("cannot enroll operation [" + opName + "], operation with same name exists");
				} else {
					
					int size_before = mdmExec.enrolledOpMap.size();
					mdmExec.enrolledOpMap.put(opName, this);
					assert mdmExec.enrolledOpMap.size() == size_before + 1;
					couldEnroll = true;
				}
				
			}
			catch (Exception e) {
				lg.e("*** problems performing operation, likely not recoverable [1] ***", e);
			}
			finally {
				// Status is set before the lock is released, so threads taking the lock see the
				// enrollment and PERFORMING together; any failure here gives ERROR_INITING.
				status = couldEnroll ? Status.PERFORMING : Status.ERROR_INITING;
				mdmExec.htcExecutorLock.unlock();
			}
			
			if (couldEnroll) {
				try {
					
					// the op is enrolled in the executor's registry; trigger its execution and, if requested,
					// wait until it leaves the performing state.
					
					String msg = "performing operation [" + opName + "]"
							+ " type [" + this.getClass().getName() + "]";
					lg.i(msg + " synchronous [" + waitForFinish + "]");
					
					timeStarted = new Date();
					if (waitForFinish) {
						
						boolean firstIter = true;
						boolean interrupted;
						Status finalStatus;
						do {
							lg.d("waiting on completion for operation [" + opName + "]");
							
							interrupted = false;
							synchronized (waitObject) {
								try {
									// The first push-along is queued while this thread holds
									// waitObject's monitor; endOperation needs that monitor to
									// notify, so its notify cannot fire before this thread is
									// waiting.
									if (firstIter) {
										firstIter = false;
										this.queuePushAlong();
									}
									waitObject.wait(FAILSAFE_WAIT_TIME_MILLISECONDS);
								} catch (InterruptedException e) {
									// Interruption is swallowed; the loop re-checks status and
									// keeps waiting while the op is PERFORMING.
									interrupted = true;
								}
							}
							
							try {
								mdmExec.htcExecutorLock.lock();
								finalStatus = this.status;
							}
							finally {
								mdmExec.htcExecutorLock.unlock();
							}
							
							lg.d("wait is over for completion on operation [" + opName + "],"
									+ " status [" + finalStatus + "]"
									+ " interrupted [" + interrupted + "]");
							
						} while (Status.PERFORMING == finalStatus);
						
						lg.i("finished " + msg + ", final status [" + finalStatus + "]");
						
					} else {				
						
						// Asynchronous case: returns at once, and callers poll status through the
						// OpResult methods.
						this.queuePushAlong();
						
					}
					
				} catch (Exception e) {
					
					lg.e("*** problems performing operation, likely not recoverable [2] ***", e);
					
				}
			}
		}
		
		// Returned even when enrollment failed, in which case status is ERROR_INITING.
		return this;
	}
	
	final public boolean opWasInitiated() {
		return ( (Status.DONE == status)
				|| (Status.ERROR_PERFORMING == status)
				|| (Status.PERFORMING == status) );
	}
	final public boolean opFailedDueToTimeout() {
		return failedDueToTimeout;
	}
	final public boolean opWasSuccessful() {
		return Status.DONE == status;
	}
	final public boolean opWasFailure() {
		return (Status.ERROR_INITING == status)
				|| (Status.ERROR_PERFORMING == status);
	}
	
	/**
	 * Each push-along runs as a separate task on the underlying executor, so callers such as
	 * endOperation and adviseLowLevelWorkIsDone return without running subclass logic themselves.
	 */
	public final void queuePushAlong() {
		final OpImpl thisOpImpl = this;
		Runnable proceedTask =
				new Runnable() {
					public void run() {
						thisOpImpl.pushAlong();
					}
				};
		mdmExec.underlyingMainExecutor.submit(proceedTask);
	}
	
	final void pushAlong() {
		
		try {
			mdmExec.logger.i("pushing along op name [" + opName + "]"
					+ " type [" + this.getClass().getName() + "]"
					+ " status [" + status + "]");
			
			Status stNow;
			try {
				mdmExec.htcExecutorLock.lock();
				stNow = status;
			}
			finally {
				mdmExec.htcExecutorLock.unlock();
			}
			// Once the op is no longer PERFORMING, the depending op is detached before being
			// queued, so it is triggered at most once even if more push-alongs arrive.
			if (Status.PERFORMING != stNow) {
				if (dependingOpImpl != null) {
					OpImpl dep = dependingOpImpl;
					dependingOpImpl = null;
					mdmExec.logger.i("triggering push-along for dependent op name [" + dep.opName + "]"
							+ " type [" + dep.getClass().getName() + "]"
							+ " status [" + dep.status + "]");
					dep.queuePushAlong();
				}
				
			} else {
				
				pushAlongInner();
			}
		}
		catch (Exception e) {
			mdmExec.logger.e("there were problems pushing along op name [" + opName + "]"
					+ " type [" + this.getClass().getName() + "]"
					+ " status [" + status + "]", e);
		}
		// Runs after every push-along, including ones that threw.
		mdmExec.ensureHousekeeperWillSweepIfNecessary();
	}
	
	/**
	 * Called only while status is PERFORMING; subclasses advance their work here and call
	 * endOperation when finished.
	 */
	abstract protected void pushAlongInner();
	
	public final void endOperation( boolean operationSuccessful ) {
		
		boolean haveLock = false;
		try {
			mdmExec.htcExecutorLock.lock();
			haveLock = true;
			
			Status finalStatus;
			boolean pretendNotPerforming = false;
			
			// Only a PERFORMING op is finished; a second call finds DONE or ERROR_PERFORMING and
			// does nothing.
			if (Status.PERFORMING == status && !pretendNotPerforming) {
				
				if (operationSuccessful) {
					finalStatus = Status.DONE;
				} else {
					finalStatus = Status.ERROR_PERFORMING;
				}
				
				mdmExec.logger.i("*** finishing operation"
						+ " [" + opName + "]"
						+ " type [" + this.getClass().getName() + "]"
						+ " in endOperation() final status [" + finalStatus + "]");
				status = finalStatus;
				
				int size_before = mdmExec.enrolledOpMap.size();
				mdmExec.enrolledOpMap.remove(opName);
				assert size_before - 1 == mdmExec.enrolledOpMap.size();
				
				// The lock is released early so the notify, logging and queuing below run without
				// holding it; clearing haveLock stops the finally block from unlocking twice.
				mdmExec.htcExecutorLock.unlock();
				haveLock = false;
				
				// wake up a user thread waiting for completion, if any
				synchronized(waitObject) {
					waitObject.notify();
				}
				
				// internal ops (not from the file system) log their results here
				try {
					// Failures while dumping results are ignored so the op still gets its final
					// push-along.
					if (null == inputFileSystemXmlDoc) {
						dumpResults("  INTERNAL_OP_RESULT:  ", true);
					}
				}
				catch (Exception e) {
				}
				
				// This final push-along finds a non-PERFORMING status and so triggers the
				// depending op, if any.
				queuePushAlong();
			}
		}
		catch (Exception e) {
			mdmExec.logger.e("*** problems in end-operation"
					+ " for operation name [" + opName + "]"
					+ " type [" + this.getClass().getName() + "], likely not recoverable", e);
		}
		finally {
			if (haveLock) {
				mdmExec.htcExecutorLock.unlock();
			}
		}
	}
	
	final public void dumpResults( String logPrefix, boolean knownToBeAnInternalThread ) {
		assert logPrefix != null;
		Logger lg = getProperLogger(knownToBeAnInternalThread);
		
		boolean fromFilesys = (null != inputFileSystemXmlDoc);
		lg.i(logPrefix + "operation name [" + opName + "]");
		lg.i(logPrefix + "  type            :  " + this.getClass().getName());
		lg.i(logPrefix + "  status          :  " + status);
		lg.i(logPrefix + "  from filesys    :  " + fromFilesys);
		lg.i(logPrefix + "  timeout value   :  " + timeoutSeconds);
		if (null != timeStarted) {
			lg.i(logPrefix + "  time started    :  " + timeStarted);
		}
		if (Status.ERROR_PERFORMING == status) {
			lg.i(logPrefix + "  timed out       :  " + failedDueToTimeout);
		}
		
		lg.i(logPrefix + "  low-level inited:  " + haveInitiatedLowLevelWork);
		// Nested output: "done" is printed only if work was initiated, and "ok" only if results
		// are available.
		if (haveInitiatedLowLevelWork) {
			lg.i(logPrefix + "  low-level done  :  " + lowLevelWorkResultsAvailable);
			if (lowLevelWorkResultsAvailable) {
				lg.i(logPrefix + "  low-level ok    :  " + lowLevelWorkSucceeded);
			}
		}
		
		
		lg.i(logPrefix + "  --");
		dumpResultsInner(logPrefix, lg, knownToBeAnInternalThread);
		lg.i(logPrefix + "  -----------------");
	}
	
	abstract protected void dumpResultsInner( String logPrefix, Logger lg, boolean knownToBeAnInternalThread );
	
	///////////////////////////////////////////// "low-level work" infrastructure 
	
	public final String hashForLog( String value ) {
		// when disabled the input is returned unchanged; otherwise it is hashed (a fixed default is used if no input)
		
		if (!mdmExec.prefs.hashSecretsInLogs) {
			// With the preference off the value is returned as given, null included.
			return value;
		}
		
		String ret = null, nullDefault = "2EC8DA95-1F19-4624-9E30-71430B946755";
		
		try {
			value = (null == value) ? nullDefault : value;
			// The value, or the fixed default for null, is joined with '|' between two fixed
			// strings, so equal inputs always hash to equal output.
			String salted = "C9A05801-0451-4625" + '|' + value + '|' + "AB69-654F76057A24";
			
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = salted.getBytes("UTF-8");
			byte[] digest = md.digest(bytes);
			Formatter fmt = new Formatter();
			for (byte b : digest) {
				// Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 digest
				// yields a 32-character string.
				fmt.format("%02x", b);
			}
			ret = fmt.toString();
			
			if (null == ret) {
				ret = "11F37A9B_fail_E308CC75176E";  // corresponding to error
			}
		} catch (Exception e) {
			// Any exception, such as a missing digest algorithm or encoding, yields the fixed
			// error marker.
			if (null == ret) {
				ret = "11F37A9B_fail_E308CC75176E";  // corresponding to error
			}
		}
		
		return ret;
	}
	
	protected final void initiateLowLevelOperationIfNotDoneAlready() {
		
		if (!haveInitiatedLowLevelWork) {
			try { 
				// The flag is set before the work starts, so a start that throws is not retried;
				// the catch below reports it as finished low-level work that failed.
				haveInitiatedLowLevelWork = true;
				// The simulation preference chooses between writing a template file and the
				// subclass's native path.
				if (mdmExec.prefs.supportSimulationOfHtcMdmApi) {
					String msg = "starting *simulated* low-level work for op name [" + opName + "]"
							+ " type [" + this.getClass().getName() + "]"
							+ " data dir [" + mdmExec.prefs.fileBasedInteractionTestDirName + "]";
					mdmExec.logger.i(msg);
					initiateLowLevelWork_Simulated();
					msg = "started *simulated* low-level work for op name [" + opName + "]"
							+ " type [" + this.getClass().getName() + "]";
					mdmExec.logger.i(msg);
				} else {
					String msg = "starting *native* low-level work for op name [" + opName + "]"
							+ " type [" + this.getClass().getName() + "]";
					mdmExec.logger.i(msg);
					initiateLowLevelWork_Native();
					msg = "started *native* low-level work for op name [" + opName + "]"
							+ " type [" + this.getClass().getName() + "]";
					mdmExec.logger.i(msg);
				}
			} catch (Exception e) {
				String msg = "error starting low-level work for op name [" + opName + "]"
						+ " type [" + this.getClass().getName() + "]";
				mdmExec.logger.e(msg, e);
				adviseLowLevelWorkIsDone(false);
			}
		}
	}
	
	protected abstract void initiateLowLevelWork_Native() throws Exception;
	
	final void initiateLowLevelWork_Simulated() throws Exception {    // throws for "errors", really just i/o
		// writes a template result file for this op into the simulation test directory
		
		File dir = new File(mdmExec.prefs.fileBasedInteractionTestDirName);
		
		String simInmagFnameRoot = "NfwHtcMdm";
		// E.g. an op named Op7 writes NfwHtcMdm_inject_Op7.xml2 into the test directory.
		String fname = simInmagFnameRoot + "_inject_" + opName + ".xml2";
		String fullFname = dir.getPath() + File.separator + fname;
		File f = new File(fullFname);
		
		FileWriter fw = new FileWriter(f.getPath());
		BufferedWriter bw = new BufferedWriter(fw);
		try {
		bw.write("<opresult>\n\n");
		bw.write("  <op_name>" + opName + "</op_name>\n");
		bw.write("  <op_type>" + this.getClass().getName() + "</op_type>\n\n");
		{
			bw.write("  <!--\n  <op_succeeded>true</op_succeeded>\n  -->\n");
			bw.write("  <!--\n  <op_succeeded>false</op_succeeded>\n  -->\n\n");
		}
		{
			// getDeclaredMethods covers only methods declared on the concrete class itself, not
			// inherited ones. Each getResult_X becomes a result_X element, e.g. an int
			// getResult_Count gives result_Count with 0.
			Method[] methods = this.getClass().getDeclaredMethods();
			for (Method m : methods) {
				
				String mName = m.getName();
				String prefix = "getResult_";
				if (mName.startsWith(prefix)) {
					String stem = mName.substring(prefix.length());
					String tag = "result_" + stem;
					if (m.getReturnType() == boolean.class) {
						bw.write("  <!-- boolean -->\n");
						bw.write("  <!--\n  <"+tag+">true</"+tag+">\n  -->\n");
						bw.write("  <!--\n  <"+tag+">false</"+tag+">\n  -->\n\n");
					} else if (m.getReturnType() == String.class) {
						bw.write("  <!-- string -->\n");
						bw.write("  <"+tag+"></"+tag+">\n\n");
					} else if (m.getReturnType() == int.class) {
						bw.write("  <!-- int -->\n");
						bw.write("  <"+tag+">0</"+tag+">\n\n");
					} else {
						// Any other return type aborts the write; finally still closes the
						// writers, and the caller reports the failure.
						throw new Exception("method [" + m.getName() + "()] returns unimplemented type [" + m.getReturnType().getName() + "]");
					}
				}
			}
		}
		bw.write("</opresult>\n");
		
		} finally {
		bw.close();
		fw.close();
		}
		
		mdmExec.logger.d(
				"  wrote low-level work request for op name [" + opName + "]"
						+ " type [" + this.getClass().getName() + "]"
						+ " to file [" + fullFname + "]");
	}
	
	@TargetApi(9)
	public final void adviseLowLevelWorkIsDone( boolean succeeded ) {
		
		try {
			mdmExec.htcExecutorLock.lock();
			
			// Only the first report counts; later calls return without queuing a push-along.
			if (lowLevelWorkResultsAvailable) {
				return;
			}
			
			lowLevelWorkSucceeded = succeeded;
			lowLevelWorkResultsAvailable = true;
		}
		finally {
			mdmExec.htcExecutorLock.unlock();
		}
		
		// Queued after the lock is released.
		queuePushAlong();
	}
	
	protected final boolean lowLevelOperationResultIsAvailable() {
		try {
			mdmExec.htcExecutorLock.lock();
			return lowLevelWorkResultsAvailable;
		}
		finally {
			mdmExec.htcExecutorLock.unlock();
		}
	}
	
	protected final boolean lowLevelOperationSucceeded() {
		// Read without the lock and false until results arrive, so callers check
		// lowLevelOperationResultIsAvailable first.
		return lowLevelWorkSucceeded;
	}
	
	@TargetApi(9)
	final String convertToNullIfEmpty( String value ) {
		// An empty string becomes null; null and non-empty values pass through unchanged.
		return ( (value != null && value.isEmpty()) ? null : value  );
	}
	
	/**
	 * Monitor shared by performInner's waiting thread and endOperation's notify.
	 */
	Object waitObject = new Object();
	/**
	 * Given a default name by the constructor.
	 */
	String opName = null;
}
