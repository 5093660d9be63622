package com.melveren.npcommon;

/**
 * Configuration constants
 * 
 * 
 */
public class EWConfig
{
  /**
   * Maximum number of supported tunnels. (255 by default)
   */
  public static final int MAX_TUNNELS = 255;
}
