/*
 * Applies the container-related Boolean fields of a Restriction to the device's first Knox
 * configuration type and first container. Any field left null leaves its setting untouched. Each
 * setting sits in its own try that catches only SecurityException, so one refused permission does
 * not stop the rest. Any other exception jumps to the outer catch, which logs it and skips every
 * later setting. Results of the policy calls are only logged, and apply returns nothing to report
 * them.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.content.Context;

import com.sec.enterprise.knox.AdvancedRestrictionPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.auditlog.AuditLog;
import com.sec.enterprise.knox.container.ContainerConfigurationPolicy;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.enterprise.knox.keystore.TimaKeystore;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;

import java.util.List;

public class Knox2Restriction extends Restriction {

	/**
	 * At least one configuration type must exist: get(0) on an empty list throws outside any try,
	 * so the exception reaches the caller. The export and import flags are set on that
	 * configuration type object only.
	 */
	public static void apply(RestrictionPolicy rp, Context context, Restriction cfg) {
		List<KnoxConfigurationType> knoxConfigurationTypes = KnoxContainerManager.getConfigurationTypes();
		KnoxConfigurationType knoxConfigurationType = knoxConfigurationTypes.get(0);
		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		Boolean v;
		if ((v=cfg.allowExportFiles)!=null) {
			knoxConfigurationType.setAllowExportFiles(v);
		}
		if ((v=cfg.allowImportFiles)!=null) {
			knoxConfigurationType.setAllowImportFiles(v);
		}



		try {
			// If no container exists, get(0) throws. The outer catch logs it and no container
			// setting is applied.
			Integer first_container = KnoxContainerManager.getContainers().get(0);
			KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(context, first_container);
			RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
			ApplicationPolicy appPolicy = containerMgr.getApplicationPolicy();
			ContainerConfigurationPolicy containerConfigurationPolicy = containerMgr.getContainerConfigurationPolicy();
			AdvancedRestrictionPolicy advancedRestrictionPolicy = containerMgr.getAdvancedRestrictionPolicy();
			SmartCardBrowserPolicy smartCardBrowserPolicy = containerMgr.getSmartCardBrowserPolicy();



			try {

				if ((v=cfg.allowMoveAppsToContainer)!=null) {
					// A false return from the policy call is logged and not reported further.
					logger.d(	"cfg.allowMoveAppsToContainer " + rcpPolicy.allowMoveAppsToContainer(v));
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}




			try {
				// false disables and true enables the same sixteen packages in the same order, so
				// keep both lists matching when editing. Each result is logged, and a false result
				// does not stop the later packages.
				v = cfg.allowEnableGoogleApps;
				logger.d("cfg.allowEnableGooleApps " + v);
				if (v!=null) {
					if (!v) {
						logger.d("com.google.android.gm "
								+ appPolicy.setDisableApplication("com.google.android.gm"));

						logger.d("com.android.chrome "
								+ appPolicy.setDisableApplication("com.android.chrome"));

						logger.d("com.google.android.apps.maps "
								+ appPolicy.setDisableApplication("com.google.android.apps.maps"));
						logger.d("com.google.android.gms "
								+ appPolicy.setDisableApplication("com.google.android.gms"));
						logger.d("com.google.android.gsf "
								+ appPolicy.setDisableApplication("com.google.android.gsf"));
						logger.d("com.google.android.setupwizard "
								+ appPolicy.setDisableApplication("com.google.android.setupwizard"));
						logger.d("com.google.android.gsf.login "
								+ appPolicy.setDisableApplication("com.google.android.gsf.login"));
						logger.d("com.google.android.feedback "
								+ appPolicy.setDisableApplication("com.google.android.feedback"));
						logger.d("com.android.vending "
								+ appPolicy.setDisableApplication("com.android.vending"));



						logger.d("com.google.android.street "
								+ appPolicy.setDisableApplication("com.google.android.street"));

						logger.d("com.google.android.backuptransport "
								+ appPolicy.setDisableApplication("com.google.android.backuptransport"));

						logger.d("com.google.android.configupdater "
								+ appPolicy.setDisableApplication("com.google.android.configupdater"));




						logger.d("com.google.android.syncadapters.contacts "
								+ appPolicy.setDisableApplication("com.google.android.syncadapters.contacts"));

						logger.d("com.google.android.syncadapters.calendar "
								+ appPolicy.setDisableApplication("com.google.android.syncadapters.calendar"));

						logger.d("com.google.android.tts "
								+ appPolicy.setDisableApplication("com.google.android.tts"));

						logger.d("com.google.android.partnersetup "
								+ appPolicy.setDisableApplication("com.google.android.partnersetup"));
					}
					else {
						logger.d("com.google.android.gm "
								+ appPolicy.setEnableApplication("com.google.android.gm"));

						logger.d("com.android.chrome "
								+ appPolicy.setEnableApplication("com.android.chrome"));

						logger.d("com.google.android.apps.maps "
								+ appPolicy.setEnableApplication("com.google.android.apps.maps"));
						logger.d("com.google.android.gms "
								+ appPolicy.setEnableApplication("com.google.android.gms"));
						logger.d("com.google.android.gsf "
								+ appPolicy.setEnableApplication("com.google.android.gsf"));
						logger.d("com.google.android.setupwizard "
								+ appPolicy.setEnableApplication("com.google.android.setupwizard"));
						logger.d("com.google.android.gsf.login "
								+ appPolicy.setEnableApplication("com.google.android.gsf.login"));
						logger.d("com.google.android.feedback "
								+ appPolicy.setEnableApplication("com.google.android.feedback"));
						logger.d("com.android.vending "
								+ appPolicy.setEnableApplication("com.android.vending"));



						logger.d("com.google.android.street "
								+ appPolicy.setEnableApplication("com.google.android.street"));

						logger.d("com.google.android.backuptransport "
								+ appPolicy.setEnableApplication("com.google.android.backuptransport"));

						logger.d("com.google.android.configupdater "
								+ appPolicy.setEnableApplication("com.google.android.configupdater"));




						logger.d("com.google.android.syncadapters.contacts "
								+ appPolicy.setEnableApplication("com.google.android.syncadapters.contacts"));

						logger.d("com.google.android.syncadapters.calendar "
								+ appPolicy.setEnableApplication("com.google.android.syncadapters.calendar"));

						logger.d("com.google.android.tts "
								+ appPolicy.setEnableApplication("com.google.android.tts"));

						logger.d("com.google.android.partnersetup "
								+ appPolicy.setEnableApplication("com.google.android.partnersetup"));
					}
				}


			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}

			try {
				v = cfg.allowEnableODETrustedBootVerification;
				if (v!=null) {
					// The returned status is only logged; the CC mode setting below follows the
					// same pattern.
					logger.d("allowEnableODETrustedBootVerification " +  advancedRestrictionPolicy.enableODETrustedBootVerification(v));
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}




			try {
				if ((v=cfg.allowCCMode)!=null) {
					logger.d("allowCCMode " +  advancedRestrictionPolicy.setCCMode(v));
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}



			try {
				v = cfg.allowEnableTimaKeystore;
				if (v!=null) {
					// The keystore policy is fetched only when the field is set, so a null field
					// makes no call.
					TimaKeystore tk = ekm.getTimaKeystorePolicy(context);
					logger.d("allowEnableTimaKeystore " +  tk.enableTimaKeystore(v));
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}



			try {
				v = cfg.allowEnforceAuthForContainer;
				if (v!=null) {
					logger.d("allowEnforceAuthForContainer " +  containerConfigurationPolicy.setEnforceAuthForContainer(v));
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}

			// This is the container's restriction policy from containerMgr, not the rp passed in.
			RestrictionPolicy restrictionPolicy = containerMgr.getRestrictionPolicy();

			try {
				if ((v=cfg.allowShareList)!=null) {
					boolean allowShared = restrictionPolicy.allowShareList(v);
					logger.d("allowShareList " + allowShared);
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}

			try {
				v = cfg.allowEnableAuditLog; // Boolean
				if (v!=null) {
					AuditLog al = ekm.getEnterpriseAuditLogPolicy(context);
					// true enables and logs the result. false disables without logging, then
					// writes false back into cfg, the same value it read.
					if (v) {
						logger.d("cfg.allowEnableAuditLog " + al.enableAuditLog());
					}
					else {
						al.disableAuditLog();
						// revert
						cfg.allowEnableAuditLog = false;
					}
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}

			try {
				v = cfg.allowUseSecureKeypad;
				if (v != null) {
					logger.d("cfg.allowUseSecureKeypad "
							+ containerConfigurationPolicy.setUseSecureKeypad(v));
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}

			try {
				v = cfg.allowAuthenticationSmartCardBrowser;
				if (v != null) {
					// Same pattern as the audit log: true enables and logs, false disables and
					// writes false back into cfg.
					if (v) {
						logger.d("cfg.allowEnableGooleApps "
								+ smartCardBrowserPolicy.enableAuthentication());
					}
					else {
						smartCardBrowserPolicy.disableAuthentication();
						// revert
						cfg.allowAuthenticationSmartCardBrowser = false;
					}
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}

			try {
				v = cfg.allowEnforceMultifactorAuthentication;
				// The field is logged before the null check, so a null value is logged too; the
				// enforce call's result is not logged.
				logger.d("allowEnforceMultifactorAuthentication " + v);
				if (v!=null) {
					containerConfigurationPolicy.enforceMultifactorAuthentication(v);
				}
			} catch (SecurityException e) {
				logger.w("SecurityException: " + e);
			}
		} catch (Exception e) {
			// Reached by any exception other than a per-setting SecurityException, including a
			// failed container lookup; all later settings are skipped.
			logger.w("Exception: " + e);
		}
	}
}
