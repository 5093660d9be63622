package com.pelvaro.work.security;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.log.Logger;

/**
 * This class is a represention of a secret vault. It provides callers with the
 * ability to store and retrieve secrets to and from the vault.
 *
 */

public class SecretVault {
	/**
	 * Instances wrap a native vault handle; every operation goes through WorxCrypto with this id.
	 */
	private static final Logger logger = Logger.getLogger("SecretVault");

	private final long id;
	/**
	 * Per-instance lock that serializes all calls on one handle, including close. Separate
	 * instances sharing an id are not serialized against each other.
	 */
	private final Object accessLock = new Object();

	public SecretVault(long id) {
		this.id = id;
	}

	/**
	 * Retrieves the value associated with the specified item name in this vault
	 *
	 * @param itemName
	 *            - the item name
	 *
	 * @return the <code>byte</code> array represention of the items value
	 */
	public byte[] getValue(String itemName) {
		synchronized (accessLock) {
			byte[] returnValue = WorxCrypto.getItemValue(id, itemName);
			// Logged after the call; the message holds the id and item name but never the value.
			SecretVaultUtil.secureVaultLog(logger, "getValue(id,itemName) called  with id=" + id + ", itemName=" + itemName);
			return returnValue;
		}
	}

	/**
	 * Sets the data associated with the specified item name in this vault.
	 *
	 * @param itemName
	 *            the item name
	 * @param data
	 *            the <code>byte</code> array represention of the items value
	 *
	 * @return a <code>boolean</code> represention of the success/failure of the
	 *         set operation
	 */
	public boolean setValue(String itemName, byte[] data) {
		synchronized (accessLock) {
			// The result is logged but not checked here; callers get false on failure.
			boolean returnValue = WorxCrypto.setItemValue(id, itemName, data);
			SecretVaultUtil.secureVaultLog(logger, "setValue(itemName,data) called  with id=" + id + ", itemName=" + itemName
					+ " and returnValue=" + returnValue);
			return returnValue;
		}
	}

	/**
	 * Deletes the item with the specified item name in this vault
	 *
	 * @param itemName
	 *            the item name
	 *
	 * @return a <code>boolean</code> represention of the success/failure of the
	 *         delete operation
	 */
	public boolean deleteItem(String itemName) {
		synchronized (accessLock) {
			boolean returnValue = WorxCrypto.deleteItemFromVault(id, itemName);
			SecretVaultUtil.secureVaultLog(logger, "deleteItem(id,itemName) called with id=" + id + ", itemName=" + itemName
					+ " and returnValue=" + returnValue);
			return returnValue;
		}
	}

	/**
	 * Closes the vault with the specified id.
	 *
	 * @return a <code>boolean</code> represention of the success/failure of the
	 *         close operation
	 */
	public boolean close() {
		synchronized (accessLock) {
			// The id is kept after close, so later calls on this instance still pass it to
			// WorxCrypto.
			boolean returnValue = WorxCrypto.closeVault(id);
			SecretVaultUtil.secureVaultLog(logger, "close(id) called with id=" + id + " and returnValue=" + returnValue);
			return returnValue;

		}
	}

}
