package com.tellelin.avenger.htcmdm;

/**
 * A holder of mutable settings read as mdmExec.prefs.
 */
public final class ZpHtcMdmExecutorPreferences {
  /** 
   * if this is not null, the directory through which the executor
   * exchanges messages with the 'remote' side in file-based
   * interaction tests
   */
  public String fileBasedInteractionTestDirName = null;
  /** 
   * if this is true, the file-based interaction test directory
   * is purged at startup
   */
  public boolean purgeFileBasedInteractionTestDirAtStartup = false;
  /** 
   * if this is true, the HTC MDM API is simulated rather than called
   */
  public boolean supportSimulationOfHtcMdmApi = false;
  /**
   * Defaults to true, unlike the other flags here.
   */
  public boolean hashSecretsInLogs = true;
}
