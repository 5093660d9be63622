/*
 * Installs, configures and feeds the single sign-on service, either inside a Knox container or in
 * user space through the MDM API. Each public method picks its branch from isContainer. It first
 * checks the Knox SDK version (at least 2.0) or the MDM SDK version (at least 5), and throws if
 * the version is too old. It then obtains the SSO policy for the singlesignon package from the
 * container manager or the enterprise device manager. The SSO_* keys name the entries of the
 * Bundle that ssoPush hands to the policy.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterpriseSSOPolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.tellelin.avenger.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SSO {

	static final Logger logger = Logger.getLogger("SSO");

	public static final String SSO_KRB5 = "SSO_KRB5_CONF_FILE";
	public static final String SSO_SAML = "SSO_SAML_CONF_FILE";
	public static final String SSO_LOGO = "SSO_CUSTOMER_LOGO";
	public static final String SSO_NAME = "SSO_CUSTOMER_NAME";

	/**
	 * FAILURE is compared with setupSSO's integer result in ssoPush. It is also returned from
	 * there when setup fails.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;

	/**
	 * Returns true when SSO already reports ready. Otherwise it installs the preloaded package and
	 * returns that install's result. It returns false when the package file is missing or the
	 * package is already installed but not ready.
	 */
	public static boolean installSso(boolean isContainer, Context ctx)
			throws Exception {
		if (isContainer) {
			if (Version.getKnoxVersionInt(ctx) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
				throw new Exception("Knox API < 2.0");
			KnoxContainerManager mKnoxContainerManager = EnterpriseKnoxManager
					.getInstance().getKnoxContainerManager(ctx,
							Container.getId(ctx));

			EnterpriseSSOPolicy mEnterpriseSSOPolicy = mKnoxContainerManager
					.getEnterpriseSSOPolicy("com.sec.android.service.singlesignon");

			// In the container branch, readiness is queried with the "samsung" identifier, the
			// same one that ssoPush passes to pushSSOData.
			if (mEnterpriseSSOPolicy.isSSOReady("samsung"))
				return true;

			ApplicationPolicy appPolicy = mKnoxContainerManager
					.getApplicationPolicy();

			// The package is installed from this system path only when the file exists and the
			// package is not yet installed. Otherwise control falls through to the final false.
			File file = new File("/system/preloadedsso/samsungsso.apk_");
			if (file.exists()) {
				if (!appPolicy
						.isApplicationInstalled("com.sec.android.service.singlesignon"))
					return appPolicy.installApplication(
							"/system/preloadedsso/samsungsso.apk_", false);
			}

		} else {
			if (Version.getSdkVersionInt(ctx) < Version.ENTERPRISE_SDK_VERSION_5)
				throw new Exception("MDM API < 5.0");
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
					.getSystemService("enterprise_policy");
			if (edm.getSSOPolicy("com.sec.android.service.singlesignon")
					.isSSOReadyInUserSpace(
							"com.sec.android.service.singlesignon"))
				return true;
			ApplicationPolicy appPolicy = edm.getApplicationPolicy();

			File file = new File("/system/preloadedsso/samsungsso.apk_");
			if (file.exists()) {
				if (!appPolicy
						.isApplicationInstalled("com.sec.android.service.singlesignon"))
					return appPolicy.installApplication(
							"/system/preloadedsso/samsungsso.apk_", false);
			}

		}

		return false;

	}

	/**
	 * Builds one Bundle from the Kerberos and SAML config bytes, the optional logo file and the
	 * customer name, then pushes it. The two byte arrays and the name are stored as given, even
	 * when null. The int result comes straight from the policy call, except for the FAILURE return
	 * when container setup fails.
	 */
	public static int ssoPush(Context ctx, boolean isContainer,
			Long refSso, byte[] confData, byte[] samlConfData,
			String customerLogo, String customerName) throws Exception {
		Bundle dataBundle = new Bundle();
		dataBundle.putByteArray(SSO.SSO_KRB5, confData);
		dataBundle.putByteArray(SSO.SSO_SAML, samlConfData);
		if (customerLogo != null) {
			File file = new File(customerLogo);
			// A relative logo path is resolved under the app's data directory. For example,
			// "logo.png" with package "p" becomes <data dir>/data/p/logo.png. A missing file
			// throws from the FileInputStream constructor before anything is pushed.
			if (!file.isAbsolute()) {
				file = new File(Environment.getDataDirectory().getAbsolutePath()
						+ "/data/" + Util.getPackageName(ctx) + File.separator
						+ customerLogo);
			}
			FileInputStream logoIn = new FileInputStream(file);
			// The finally block closes the stream even when reading the logo bytes throws.
			try {
				dataBundle.putByteArray(SSO.SSO_LOGO, IOUtils.toByteArray(logoIn));
			} finally {
				logoIn.close();
			}
		}
		dataBundle.putString(SSO.SSO_NAME, customerName);
		if (isContainer) {
			if (Version.getKnoxVersionInt(ctx) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
				throw new Exception("Knox API < 2.0");

			KnoxContainerManager mKnoxContainerManager = EnterpriseKnoxManager
					.getInstance().getKnoxContainerManager(ctx,
							Container.getId(ctx));
			EnterpriseSSOPolicy mEnterpriseSSOPolicy = mKnoxContainerManager
					.getEnterpriseSSOPolicy("com.sec.android.service.singlesignon");

			// setupSSO runs only when the container service is not yet ready. A FAILURE (1) result
			// returns at once, so no data is pushed to an unset service.
			if (!mEnterpriseSSOPolicy.isSSOReady("com.sec.android.service.singlesignon"))
				if (mEnterpriseSSOPolicy
						.setupSSO("com.sec.android.service.singlesignon") == SSO.FAILURE)
					return SSO.FAILURE;

			return mEnterpriseSSOPolicy.pushSSOData("samsung", dataBundle);

		} else { // mdm
			if (Version.getSdkVersionInt(ctx) < Version.ENTERPRISE_SDK_VERSION_5)
				throw new Exception("MDM API < 5.0");

			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
					.getSystemService("enterprise_policy");
			// The user-space branch pushes without any readiness check or setup step.
			return edm
					.getSSOPolicy("com.sec.android.service.singlesignon")
					.pushSSODataInUserSpace(
							"com.sec.android.service.singlesignon", dataBundle);
		}

	}

	/**
	 * Sets the packages allowed to use SSO. The container branch passes type and customerId
	 * through to the policy. The user-space branch ignores both and whitelists the list under the
	 * singlesignon package name.
	 */
	public static int ssoWhiteListPackage(Context ctx, boolean isContainer,
			String type, String customerId, List<String> packageName) throws Exception {
		if (isContainer) {
			if (!isContainer)
				throw new Exception("Knox API not create");

			if (Version.getKnoxVersionInt(ctx) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
				throw new Exception("Knox API < 2.0");
			KnoxContainerManager mKnoxContainerManager = EnterpriseKnoxManager
					.getInstance().getKnoxContainerManager(ctx,
							Container.getId(ctx));
			EnterpriseSSOPolicy mEnterpriseSSOPolicy = mKnoxContainerManager
					.getEnterpriseSSOPolicy("com.sec.android.service.singlesignon");

			return mEnterpriseSSOPolicy.setSSOWhiteList(type, customerId,
					packageName);

		} else { // mdm
			if (Version.getSdkVersionInt(ctx) < Version.ENTERPRISE_SDK_VERSION_5)
				throw new Exception("MDM API < 5.0");
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
					.getSystemService("enterprise_policy");
			return edm
					.getSSOPolicy("com.sec.android.service.singlesignon")
					.setSSOWhiteListInUserSpace(
							"com.sec.android.service.singlesignon", packageName);
		}
	}
}
