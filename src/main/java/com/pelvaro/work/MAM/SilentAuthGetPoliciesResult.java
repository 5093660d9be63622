/*
 * Plain holder for a policies XML string plus the app and device state, with package-private
 * fields.
 */
package com.pelvaro.work.MAM;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

public class SilentAuthGetPoliciesResult {
	String policiesXML;
	MAMAppInfo.AppState appState;
	MAMAppInfo.DeviceState devState;
}
