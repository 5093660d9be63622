package com.tellelin.avenger.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_WipeAllSdCards;
import com.tellelin.avenger.htcmdm.opresult.OpResult_WipeAllSdCards;

import java.util.ArrayList;
import java.util.Date;

/*
 * 
 * methods on this op class can be called by clients;
 * that means they are executed in the context of the 'client' thread
 * (which is at least on a non-Avenger thread, and on some operating
 * systems is on the UI thread of a particular native process) -- so
 * we'd better postpone any actual work as long as possible
 * 
 */
class OpImpl_WipeAllSdCards extends OpImpl
                                  implements Op_WipeAllSdCards,
                                  			 OpResult_WipeAllSdCards {  
  /** 
   * This constant is a /hint/ as to what is the maximum number we would expect 
   * the number of SD card partitions to be.
   */
  public final int MAX_STANDARD_EXPECTED_NUMBER_OF_SD_CARDS = 2;
  
  /**
   * This constant is the maximum number, in seconds, that we consider it reasonable
   * to wait for a further result callback after the last one was received.  If no
   * further result arrives for this many seconds, then we "time out" and
   * consider the operation to be done.
   */
  public final int MAX_EXPECTED_DELAY_TO_WIPE_SD_CARD = 60;
  
  /**
   * this is the default timeout for this particular operation
   */
  public final int DEFAULT_TIMEOUT = 420;
  
  /** internal use -- the time at which we received one result of wiping a partition */
  public Date timeLastPartitionReceived = null;
  /** internal use -- a flag that is set once the simulated result has been processed */
  boolean processedLowLevelSimulatedOperationResult = false;
  
  /** internal use -- "processed" and still "queued" partition info */
  ArrayList<PerSdCardInfo> processedPerSdCardInfo = new ArrayList<PerSdCardInfo>(); 
  /**
   * Access is synchronized on the list itself; pushAlongInner drains it under that lock and works
   * on a copy.
   */
  ArrayList<PerSdCardInfo> queuedPerSdCardInfo = new ArrayList<PerSdCardInfo>();
  
  /** public result readable by clients -- the number of partitions we worked on, that succeeded */
  public int numSdCardWipeSuccesses = 0;
  /** public result readable by clients -- the number of partitions we worked on, that failed */
  public int numSdCardWipeFailures = 0;
  
  /**
   * True only with at least one success and no failures, so an operation with no partition results
   * reports false.
   */
  boolean wipesWereSuccessful = false;
  String errorCondition = null;
  /**
   * Null until the first partition result, then one "_[...]_" chunk is appended per partition.
   */
  String cardConditions = null;
  
  
  /*
   * operation-specific work
   */
  OpImpl_WipeAllSdCards(ZpHtcMdmExecutor exec) { 
    super(exec);
    // Replaces the inherited timeout with 420 seconds, long enough for several 60-second quiet
    // periods.
    timeoutSeconds = DEFAULT_TIMEOUT;
  }
  

  // ======================================================================
  //    methods inherited from the Op interface
  // ======================================================================

  @Override
  public final boolean checkWhetherReadyToPerform() {
    return true; // we don't have any parameters that need to be set
  }
  
  
  // ======================================================================
  //    methods implemented from the Op_WipeAllSdCards interface
  // ======================================================================

  public final OpResult_WipeAllSdCards perform() { 
    return (OpResult_WipeAllSdCards)super.perform();
  }
  
  
  // ======================================================================
  //    methods implemented from the OpResult_WipeAllSdCards interface
  // ======================================================================

  public final boolean getResult_WipesWereSuccessful() {
    return wipesWereSuccessful;
  }
  public final void setResultInjected_WipesWereSuccessful(boolean v) {
    wipesWereSuccessful = v;
  }
  
  
  public final String getResult_ErrorCondition() {
    return errorCondition;
  }
  public final void setResultInjected_ErrorCondition(String v) {
    errorCondition = v;
  }
  

  public final String getResult_CardConditions() {
    return cardConditions;
  }
  public final void setResultInjected_CardConditions(String v) {
    cardConditions = v;
  }
  
  
  // ======================================================================
  //    methods inherited from the avenger operation abstract base class
  // ======================================================================
  
  
  @Override
  public void housekeeperSweep() {
    // we do not do anything special here to pursue completion, we
    // simply ask the operation to provide us information when it
    // can
    if(!mdmExec.prefs.supportSimulationOfHtcMdmApi) { 
      // In the native path, results are polled by queuing a push on every sweep; while simulating,
      // nothing is queued here.
      queuePushAlong();
    }
  }
  
  
  /*
   * first, give the abstract methods implementations that are suitable 
   * for *native* implementations of wipe-all-sd-cards 
   */
  
  @Override
  public final void pushAlongInner() { 
    // Runs before the branch, so both paths start the low-level work on the first push.
    initiateLowLevelOperationIfNotDoneAlready(); 
    
    if(mdmExec.prefs.supportSimulationOfHtcMdmApi) { 
      /* we want an operation to complete after just one signaling has been done */
      if(!processedLowLevelSimulatedOperationResult) { 
        initiateLowLevelOperationIfNotDoneAlready(); // will work fine (no-op)
        if(lowLevelOperationResultIsAvailable()) { 
          processedLowLevelSimulatedOperationResult = true;
          endOperation(lowLevelOperationSucceeded());
        }
      } else { 
        // operation has already been performed, will not touch the HTC MDM interface again
        endOperation(false);
      }
    } else { 
      //
      // get (and clear) current queued per-sd-card info stuff
      //
      ArrayList<PerSdCardInfo> list;
      synchronized(queuedPerSdCardInfo) { 
        // Copying and clearing under one lock means a result queued during processing waits for
        // the next push and is neither lost nor handled twice.
        list = (ArrayList<PerSdCardInfo>)queuedPerSdCardInfo.clone();
        queuedPerSdCardInfo.clear();
      }
      
      //
      // now process all necessary info, starting from immediate list, 
      // then potentially to completion
      //
      for(PerSdCardInfo sdcard : list) { 
        {
          mdmExec.logger.i("interpreting result of wipe-all-sd-cards, for a particular partition");
          
          mdmExec.logger.i("contacted HtcIfDevicePolicyManager to wipe-all-sd-cards, got one result [" + sdcard.rawResult + "], partition [" + sdcard.partition + "]");
          
          mdmExec.logger.d("  will check against condition 'DPM_ERROR_WIPE_SD_CARD_SUCCESS'  [0]");          
          mdmExec.logger.d("  will check against condition 'DPM_ERROR_SD_CARD_NOT_FOUND'     [-100]");
          mdmExec.logger.d("  will check against condition 'DPM_ERROR_SD_CARD_OTHERS'        [-101]");
          mdmExec.logger.d("  will check against condition '-103' from the *future API*      [-103]");
          
          if(0 == sdcard.rawResult) { 
            mdmExec.logger.i("wipe-all-sd-cards operation succeeded for partition [" + sdcard.partition + "]");
            // Only code 0 sets this flag; -100 below counts as a success but leaves the flag
            // false.
            sdcard.wipeWasSuccessful = true;
            numSdCardWipeSuccesses++; 
          } else if(-100 == sdcard.rawResult) { 
            // A missing card counts toward successes but still records an errorCondition on that
            // partition.
            mdmExec.logger.e("wipe-all-sd-cards operation 'failed', claim is that no SD card found for 'partition' [" + sdcard.partition + "], will treat though as 'success'");
            sdcard.errorCondition = "wipe_sd_card_failed_but_succeeded_with_missing_sd_card";
            numSdCardWipeSuccesses++;
          } else if(-101 == sdcard.rawResult) { 
            mdmExec.logger.e("wipe-all-sd-cards operation failed, explicit claim is that there was some other error condition, for partition [" + sdcard.partition + "]");
            sdcard.errorCondition = "wipe_sd_card_failed_with_explicit_other_error";
            numSdCardWipeFailures++;
          } else { 
            mdmExec.logger.e("wipe-all-sd-cards operation failed, unknown result [" + sdcard.rawResult + "], for partition [" + sdcard.partition + "]");
            sdcard.errorCondition = "wipe_sd_card_failed_with_uncategorized_other_error_" + sdcard.rawResult;
            numSdCardWipeFailures++;
          }
          
          processedPerSdCardInfo.add(sdcard);
          
          // build and store cumulative error condition 'list' 
          wipesWereSuccessful = (numSdCardWipeSuccesses > 0) && (numSdCardWipeFailures == 0);
          // Recomputed after every partition: results 0 and -101 give 1 success and 1 failure, so
          // the outcome is false and errorCondition is "wipe_failures".
          if(wipesWereSuccessful) { 
            errorCondition = null;
          } else { 
            errorCondition = "wipe_failures";
          }
          if(cardConditions == null) { 
            cardConditions = "";
          }
          // Example chunk: "_[partition=p1,result=0,success=true,errorCondition=null]_".
          cardConditions += "_" + sdcard.toString() + "_";
          
          // remember when the latest partition result arrived
          timeLastPartitionReceived = new Date();          
        }
      }
      
      
      // Once the low-level result is available, the cumulative outcome decides success.
      if(lowLevelOperationResultIsAvailable()) { 
        // don't do anything unusual; this will check if all SD-cards 
        // are found successful or not
        endOperation(wipesWereSuccessful); 
      } else { 
        boolean consideredDone = false;
        final Date now = new Date();
        
        // The quiet-period rule only starts after the first partition result.
        if(timeLastPartitionReceived != null) {
          // If the clock has moved backwards, the operation is not declared done.
          if(now.after(timeLastPartitionReceived)) { 
            // Integer division truncates: 59,999 ms gives 59 and keeps waiting, while 60,000 ms
            // gives 60 and ends it.
            final long secondsSinceLastPartition = (now.getTime() - timeLastPartitionReceived.getTime()) / 1000; // msec --> seconds
            if(secondsSinceLastPartition >= MAX_EXPECTED_DELAY_TO_WIPE_SD_CARD) { 
              consideredDone = true;
            }
          }
        }
        
        if(consideredDone) { 
          // no further results are expected; this will still
          // check if all SD-cards found are successful or not
          
          adviseLowLevelWorkIsDone(true);
        }
      }
    }
  }

    
  @Override
  protected final void dumpResultsInner(final String logPrefix, 
                                        final Logger lg, 
                                        boolean knownToBeAnInternalThread) {
    lg.i(logPrefix + "  error-condition :  " + errorCondition);
    if(errorCondition == null) { 
      lg.i(logPrefix + "  wipes-successful:  " + getResult_WipesWereSuccessful());
    } else { 
      // Rule kept: a set error condition implies the wipes did not all succeed.
      assert(!getResult_WipesWereSuccessful());
    }
    
    lg.i(logPrefix + "  card-conditions :  " + cardConditions);
  }
  
  
  /**
   * the result of wiping one SD card partition
   */
  public class PerSdCardInfo { 
    /** the card the operation was run on */
    public String partition = null;
    
    /** low-level operation result -- the result code we get from the Android low-level operation */
    public int rawResult = -98764;
    
    /** internal -- did this card wipe succeed? */
    public boolean wipeWasSuccessful = false;
    
    /**
     * Set for every non-zero code, including -100, which still counts as a success.
     */
    public String errorCondition = null;
    
    
    public String toString() { 
      // This is the format accumulated into cardConditions.
      return "[partition=" + partition + ",result=" + rawResult + ",success=" + wipeWasSuccessful + ",errorCondition=" + errorCondition + "]";
    }
  }
  
  
  @Override
  protected final void initiateLowLevelWork_Native() throws Exception { 
    try { 
      mdmExec.logger.i("initiating low-level native wipe-all-sd-cards operation");
      // Nothing is read back from this call; per-partition results are taken from
      // queuedPerSdCardInfo.
      mdmExec.realHtcMdmIface.wipeAllSDcards();
    } catch(Exception e) { 
      // Exceptions are logged and swallowed, so this method does not throw from the call.
      mdmExec.logger.e("problems initiating low-level native wipe-all-sd-cards operation", e);
    }
  }
}
