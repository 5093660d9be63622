/*
 * Checked exception with no fields, thrown when a profile has no valid device management id.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

public class ProfileNotManagedException extends Exception {

	private static final long serialVersionUID = 672944047662164315L;

}
