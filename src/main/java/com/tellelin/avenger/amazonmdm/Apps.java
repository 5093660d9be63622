package com.tellelin.avenger.amazonmdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.PolicyMetadata;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.ShellCommand;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.configuration.PackageDesinstallation;
import com.tellelin.avenger.configuration.PackageInstallation;
import com.tellelin.avenger.configuration.TouchDownActivate;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class Apps {

    /**
     * Preferences holding the packages that must not be uninstalled.
     */
    public static final String PREFS_UNINSTALL_RESTR = "amazonNoUninstall";

    /** The logger */
	private static Logger logger = Logger.getLogger("amazonmdm.Apps");

	/** The shtp. */
	private static SHTP mshtp;

	/** The pending installs. */
    private static ArrayList<ShellCommand> pendingInstalls = new ArrayList<ShellCommand>();

    /**
     * installs the apk with Amazon MDM API.
	 *
	 * @param context Context of the application
	 * @param path Path of the apk file
	 * @throws Exception the exception
	 */
	public static void install(Context context, String path) throws Exception {
		ComponentName mPolicyAdmin = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(context);
		ArrayList<String> tmp_uri_list = new ArrayList<String>();
		tmp_uri_list.add(path);
		Bundle params = new Bundle();
		params.putStringArrayList("uri_list", tmp_uri_list);

        amznPolicyMgr.setPolicy(mPolicyAdmin, Policy.newPolicy("POLICY_MANAGE_APPS")
                .addMetadata(PolicyMetadata.newMetadata().addValue("INSTALL_APPS", params)));
	}

    /**
     * install wrapper.
	 *
	 * @param context
	 *            the context
	 * @param shtp
	 *            the shtp
	 * @param path
	 *            the path
	 * @param sc
	 *            the sc
	 * @throws Exception
	 *             the exception
	 */
    public static synchronized void install(Context context, SHTP shtp, String path, ShellCommand sc) throws Exception {
        try {
            install(context, path);
            pendingInstalls.add(sc);
            sc.setParameters(path);
            if (shtp != null) {
                mshtp = shtp;
            }
		} catch (Exception e) {
			try {
				if (sc.isDeleteFile()) {
					new File(path).delete();
				}
			} catch (Exception f) {
				logger.w("", f);
			}
			throw e;
		}
	}

	/**
	 * post install wrapper.
	 *
	 * @param context
	 *            the context
	 * @param packageName
	 *            the package name
	 */
    public static synchronized void postInstall(Context context, String packageName) {
        for (ShellCommand sc : pendingInstalls) {
            if (sc.getData().startsWith(packageName)) {
                // mark the app as managed
                PackageInstallation.setManaged(context, packageName);
                try {
                    if (sc.isDeleteFile()) {
                        new File(sc.getParameters()).delete();
                    }
                } catch (Exception e) {
                    logger.w("", e);
                }
                try {
                    allowUninstall(context, packageName, sc.isUninstallable());
                } catch (Exception e) {
                    logger.w("", e);
                }
                // send a response message to the server
                new Response(mshtp, ServicesEnumeration.NPC_SHELL, 0, sc
                        .getReference(), true);
                pendingInstalls.remove(sc);
                break;
            }
        }
	}

	/**
	 * Uninstalls the app with Amazon MDM API.
	 *
	 * @param context Context of the application
	 * @param packageName Name of the package
	 * @throws Exception the exception
	 */
	public static void uninstall(Context context, String packageName) throws Exception {
		try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageDesinstallation.clearManaged(context, packageName);
            return;
        }
		ComponentName mPolicyAdmin = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(context);
		ArrayList<String> tmp_package_list = new ArrayList<String>();
		tmp_package_list.add(packageName);
		Bundle params = new Bundle();
		params.putStringArrayList("package_list", tmp_package_list);

        amznPolicyMgr.setPolicy(mPolicyAdmin, Policy.newPolicy("POLICY_MANAGE_APPS")
                .addMetadata(PolicyMetadata.newMetadata().addValue("UNINSTALL_APPS", params)));

        PackageDesinstallation.clearManaged(context, packageName);
    }

    /**
     * Selective wipe.
	 *
	 * @param context
	 *            the context
	 * @throws SecurityException
	 *             the security exception
	 */
    public static void selectiveWipe(Context context) throws SecurityException {
		ComponentName mPolicyAdmin = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(context);
		amznPolicyMgr.deletePolicy(mPolicyAdmin, "POLICY_MANAGE_APPS");

		SharedPreferences preference = context.getSharedPreferences(PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.clear();
        edit.apply();

        amznPolicyMgr.setDeactivationBlocked(mPolicyAdmin, false);
        Admin.storeAdminActivationBlocked(context, false);

		ArrayList<String> managedApp = PackageDesinstallation.getAppManaged(context);
		if (managedApp == null || managedApp.isEmpty()) {
			logger.i("no managed app to wipe");
		} else {
			String tdPackage = TouchDownActivate.getTDPackageName(context);
            for (String en : managedApp) {
                if ( (tdPackage == null) || (!en.equals(tdPackage)) ) {
                    logger.i("wiping " + en);
                    try {
                        uninstall(context, en);
                    } catch (Exception e) {
                        logger.w(en, e);
                    }
                }
            }
        }
    }

	/**
	 * Checks if is managed.
	 *
	 * @param context Context of the application
	 * @param packageName Name of the package
	 * @return true, if is managed
	 */
    public static boolean isManaged(Context context, String packageName) {
		if (packageName == null) {
            return false;
        }
		return PackageInstallation.isManaged(context, packageName);
	}

	/**
	 * Sets the policy to deactivate the uninstall restriction.
	 *
	 * @param context Context of the application
	 * @param packageName Name of the package
	 * @param allow true, if is uninstallable
	 */
    public static void allowUninstall(Context context, String packageName, boolean allow) {
		ComponentName mPolicyAdmin = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(context);
        if (allow) {
            removeFromDoNotUninstall(context, packageName);
        } else {
            addToDoNotUninstall(context, packageName);
        }

        Set<String> whitelist = getDoNotUninstall(context);

        amznPolicyMgr.setPolicy(mPolicyAdmin,
                Policy.newPolicy("POLICY_MANAGE_APPS").addAttribute(
                        PolicyAttribute.newListAttribute("PREVENT_UNINSTALL_APPS", whitelist)));

        if (packageName.equals(Util.getPackageName(context))) {
            amznPolicyMgr.setDeactivationBlocked(mPolicyAdmin, !allow);
            Admin.storeAdminActivationBlocked(context, !allow);
        }
	}

    private static void addToDoNotUninstall(Context context, String r) {
        SharedPreferences preference = context.getSharedPreferences(PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean(r, true);
        edit.apply();
    }

    private static void removeFromDoNotUninstall(Context context, String r) {
        SharedPreferences preference = context.getSharedPreferences(PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.remove(r);
        edit.apply();
    }

    public static Set<String> getDoNotUninstall(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE);
        return preference.getAll().keySet();

	}
}
