package com.melveren.npcommon;

/**
 * Helper enum to specify where callbacks should be stored.
 * 
 */
public enum CallbackStorage
{
	/**
	 * Callback should be stored in the Queue
	 */
	QUEUE,
	/**
	 * Callback should be stored in the Map
	 */
	MAP,
	/**
	 * Callback should be stored in either the Map or Queue.
	 */
	QUEUE_OR_MAP;
}
