/*
 * Runs a parameterless query through the base class's start-and-wait low-level machinery with a
 * 300-second timeout. It exposes three public result fields; in this class they are written only
 * through the setResultInjected_ methods.
 */
package com.tellelin.avenger.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_GetXYZ;
import com.tellelin.avenger.htcmdm.opresult.OpResult_GetXYZ;

class OpImpl_GetXYZ
extends
   OpImpl
implements
   Op_GetXYZ,
   OpResult_GetXYZ
{
   // Op_GetXYZ
   //
   public static final int DEFAULT_TIMEOUT = 300;

   // OpResult_GetXYZ
   //
   boolean processedLowLevelOperationResult = false;

   /**
    * No method in this class assigns these fields other than the injected setters, so they keep
    * these defaults otherwise.
    */
   public String xyz = null;
   public boolean dooFus1 = false;
   public int doofUs2 = -1;


   OpImpl_GetXYZ(
      ZpHtcMdmExecutor zpHtcMdmExecutorVal
   ) {
      super(zpHtcMdmExecutorVal);
      // Overrides whatever timeout the base constructor set, so every instance starts with 300.
      timeoutSeconds = DEFAULT_TIMEOUT;
   }


   @Override
   public final boolean checkWhetherReadyToPerform()
   {
      return true;
   }


   @Override
   public final OpResult_GetXYZ perform()
   {
      return (OpResult_GetXYZ) super.perform();
   }


   @Override
   public final void pushAlongInner()
   {
      // The result is processed once; a later pass ends the operation with failure.
      if (!processedLowLevelOperationResult) {
         {
            initiateLowLevelOperationIfNotDoneAlready();
         }
         if (lowLevelOperationResultIsAvailable()) {
            processedLowLevelOperationResult = true;
            // Success is the base class's record of the low-level outcome; xyz and the other
            // fields are not checked.
            endOperation(lowLevelOperationSucceeded());
         }
      }
      else
         endOperation(false);
   }


   @Override
   public final String getResult_XYZ()
   {
      return xyz;
   }


   public final void setResultInjected_XYZ(String v)
   {
      xyz = v;
   }


   public final boolean getResult_dooFus1()
   {
      return dooFus1;
   }


   public final void setResultInjected_dooFus1(boolean v)
   {
      dooFus1 = v;
   }


   public final int getResult_doofUs2()
   {
      return doofUs2;
   }


   public final void setResultInjected_doofUs2(int v)
   {
      doofUs2 = v;
   }


   @Override
   protected final void dumpResultsInner(
      String
                logPrefix,
      Logger
                lg,
      boolean
                knownToBeAnInternalThread
   ) {
      // xyz is passed through hashForLog in the dump, unlike dooFus1 and doofUs2.
      lg.i(logPrefix + "  xyz             :  " + hashForLog(xyz));
      lg.i(logPrefix + "  dooFus1         :  " + dooFus1);
      lg.i(logPrefix + "  doofUs2         :  " + doofUs2);
   }


   @Override
   protected final void initiateLowLevelWork_Native()
      throws  Exception
   {
      throw new Exception("not implemented");
   }
}
