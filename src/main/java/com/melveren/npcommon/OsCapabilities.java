package com.melveren.npcommon;

/**
 * Operating system capabilities
 */
public interface OsCapabilities {
}
