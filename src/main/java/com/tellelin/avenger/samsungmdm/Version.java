package com.tellelin.avenger.samsungmdm;

import android.content.Context;

/**
 * Maps the Samsung Enterprise SDK and KNOX SDK on the device to ordered integer constants and
 * version strings. It asks InternalVersion and InternalKnoxVersion when they can answer, and
 * otherwise probes for firmware classes.
 */
public class Version
{
    /**
     * <p>
     * MDM specific resources are not available.<br>
     * {@link #getSdkVersion(Context)} and {@link #getSdkVersionInt(Context)}
     * methods will return values based on the existence of classes in
     * the firmware.
     * </p>
     *
     * @see #getSdkVersion(Context)
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_NONE = -99;

    /**
     * <p>
     * EnterpriseSDK version: 1
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_1 = -1;

    /**
     * <p>
     * EnterpriseSDK version: 2
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_2 = 0;

    /**
     * <p>
     * EnterpriseSDK version: 2.1
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_2_1 = 1;

    /**
     * <p>
     * EnterpriseSDK version: 2.2
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_2_2 = 2;

    /**
     * <p>
     * EnterpriseSDK version: 3
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_3 = 3;

    /**
     * <p>
     * EnterpriseSDK version: 4
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_4 = 4;

    /**
     * <p>
     * EnterpriseSDK version: 4.0.1
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_4_0_1 = 5;

    /**
     * <p>
     * EnterpriseSDK version: 4.1
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_4_1 = 6;

    /**
     * <p>
     * EnterpriseSDK version: 5
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_5 = 7;

    /**
     * <p>
     * EnterpriseSDK version: 5.1
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_5_1 = 8;

    /**
     * <p>
     * EnterpriseSDK version: 5.2
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_5_2 = 9;

    /**
     * <p>
     * EnterpriseSDK version: 5.3
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_5_3 = 10;

    /**
     * <p>
     * EnterpriseSDK version: 5.4
     * </p>
     *
     * @see #getSdkVersionInt(Context)
     */
    public static final int ENTERPRISE_SDK_VERSION_5_4 = 11;

    /**
     * <p>
     * KNOX specific resources are not available.
     * {@link #getKnoxVersionInt(Context)} returns this value in that case.
     * </p>
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_NONE = -99;

    /**
     * <p>
     * KNOX Enterprise SDK 1.0
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_1_0 = 0;

    /**
     * <p>
     * KNOX Enterprise SDK 1.0.1
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_1_0_1 = 1;

    /**
     * <p>
     * KNOX Enterprise SDK 1.0.2
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_1_0_2 = 2;

    /**
     * <p>
     * KNOX Enterprise SDK 1.1.0
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_1_1_0 = 3;

    /**
     * <p>
     * KNOX Enterprise SDK 1.2.0
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_1_2_0 = 4;

    /**
     * <p>
     * KNOX Enterprise SDK 2.0
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_2_0 = 5;

    /**
     * <p>
     * KNOX Enterprise SDK 2.1
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_2_1 = 6;

    /**
     * <p>
     * KNOX Enterprise SDK 2.2
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_2_2 = 7;
    /**
     * <p>
     * KNOX Enterprise SDK 2.3
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_2_3 = 8;
    /**
     * <p>
     * KNOX Enterprise SDK 2.4
     * </p>
     *
     * @see #getKnoxVersionInt(Context)
     */
    public static final int KNOX_ENTERPRISE_SDK_VERSION_2_4 = 9;

    /**
     * Returns the EnterpriseSDK version
     *
     * @param ctx
     *            The Context of the calling Application
     * @return The EnterpriseSDK version
     * @see #ENTERPRISE_SDK_VERSION_1
     * @see #ENTERPRISE_SDK_VERSION_2
     * @see #ENTERPRISE_SDK_VERSION_2_1
     * @see #ENTERPRISE_SDK_VERSION_2_2
     * @see #ENTERPRISE_SDK_VERSION_3
     * @see #ENTERPRISE_SDK_VERSION_4
     * @see #ENTERPRISE_SDK_VERSION_5
     * @see #ENTERPRISE_SDK_VERSION_NONE
     */
    public static int getSdkVersionInt(Context ctx)
    {
        // When the MDM version cannot be read, the version is inferred from which enterprise
        // classes exist.
        return mdmCanRead(ctx) ? InternalVersion.getSdkVersionInt(ctx) : testVersion();
    }

    /**
     * Probes enterprise classes in ascending order and raises the version after each one found.
     * The first missing class stops the search, so a device with FirewallPolicy but without
     * AppControlInfo yields ENTERPRISE_SDK_VERSION_2.
     */
    private static int testVersion()
    {
        // With no ExchangeAccountPolicy class the result stays ENTERPRISE_SDK_VERSION_NONE (-99),
        // which sorts below every other constant.
        int version = ENTERPRISE_SDK_VERSION_NONE;
        try
        {
            Class.forName("android.app.enterprise.ExchangeAccountPolicy");
            version = 		ENTERPRISE_SDK_VERSION_1;
            Class.forName("android.app.enterprise.FirewallPolicy");
            version = 		ENTERPRISE_SDK_VERSION_2;
            Class.forName("android.app.enterprise.AppControlInfo");
            version = 		ENTERPRISE_SDK_VERSION_2_1;
            Class.forName("android.app.enterprise.ControlInfo");
            version = 		ENTERPRISE_SDK_VERSION_2_2;
            Class.forName("android.app.enterprise.ApplicationPermissionControlPolicy");
            version = 		ENTERPRISE_SDK_VERSION_3;
            Class.forName("android.app.enterprise.AccountControlInfo");
            version = 		ENTERPRISE_SDK_VERSION_4;
            Class.forName("android.app.enterprise.kioskmode.KioskSetting");
            version = 		ENTERPRISE_SDK_VERSION_5;
        }
        catch (ClassNotFoundException e)
        {
            // The version reached before the missing class is returned.
            return version;
        }
        return version;
    }

    /**
     * Same probing as testVersion, but it can only yield NONE, 1.0 or 2.0. The finer KNOX levels
     * cannot be told apart by these two classes.
     */
    private static int testVersionKnox()
    {
        int version = KNOX_ENTERPRISE_SDK_VERSION_NONE;
        try
        {
            // Without EnterpriseKnoxManager the result stays KNOX_ENTERPRISE_SDK_VERSION_NONE.
            Class.forName("com.sec.enterprise.knox.EnterpriseKnoxManager");
            version = 	KNOX_ENTERPRISE_SDK_VERSION_1_0;
            Class.forName("com.sec.enterprise.knox.container.KnoxContainerManager");
            version = 	KNOX_ENTERPRISE_SDK_VERSION_2_0;
        }
        catch (ClassNotFoundException e)
        {
            return version;
        }
        return version;
    }

    /**
     * Returns the EnterpriseSDK version string
     *
     * @param ctx
     *            The Context of the calling Application
     * @return The EnterpriseSDK version string
     * @see #ENTERPRISE_SDK_VERSION_1
     * @see #ENTERPRISE_SDK_VERSION_2
     * @see #ENTERPRISE_SDK_VERSION_2_1
     * @see #ENTERPRISE_SDK_VERSION_2_2
     * @see #ENTERPRISE_SDK_VERSION_3
     * @see #ENTERPRISE_SDK_VERSION_4
     * @see #ENTERPRISE_SDK_VERSION_5
     * @see #ENTERPRISE_SDK_VERSION_NONE
     */
    public static String getSdkVersion(Context ctx)
    {
        if (mdmCanRead(ctx))
        {
            return InternalVersion.getSdkVersion(ctx);
        }
        // Version strings from the fallback path come only from the probed values. Anything
        // unmatched, including NONE, gives an empty string.
        int version = testVersion();
        switch (version)
        {
            case ENTERPRISE_SDK_VERSION_1:
                return "1";
            case ENTERPRISE_SDK_VERSION_2:
                return "2";
            case ENTERPRISE_SDK_VERSION_2_1:
                return "2.1";
            case ENTERPRISE_SDK_VERSION_2_2:
                return "2.2";
            case ENTERPRISE_SDK_VERSION_3:
                return "3";
            case ENTERPRISE_SDK_VERSION_4:
                return "4";
            case ENTERPRISE_SDK_VERSION_4_0_1:
                return "4.0.1";
            case ENTERPRISE_SDK_VERSION_4_1:
                return "4.1";
            case ENTERPRISE_SDK_VERSION_5:
                return "5";
            case ENTERPRISE_SDK_VERSION_5_1:
                return "5.1";
            case ENTERPRISE_SDK_VERSION_5_2:
                return "5.2";
            case ENTERPRISE_SDK_VERSION_5_3:
                return "5.3";
            case ENTERPRISE_SDK_VERSION_5_4:
                return "5.4";
        }
        // An empty string means the version is unknown.
        return "";
    }

    /**
     * InternalKnoxVersion is consulted only when EnterpriseKnoxManager loads. A missing class
     * returns false without calling it.
     */
    private static boolean knoxCanRead(Context ctx)
    {
        try
        {
            Class.forName("com.sec.enterprise.knox.EnterpriseKnoxManager");
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
        // A readable KNOX version is one that InternalKnoxVersion reports as something other than
        // NONE.
        return (InternalKnoxVersion.getKnoxVersionInt(ctx) != KNOX_ENTERPRISE_SDK_VERSION_NONE);
    }

    /**
     * Returns the KNOX Enterprise SDK version string
     *
     * @param ctx
     *            The Context of the calling Application
     * @return The KNOX Enterprise SDK version string
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_0
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_0_1
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_0_2
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_1_0
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_2_0
     * @see #KNOX_ENTERPRISE_SDK_VERSION_2_0
     */
    public static String getKnoxVersion(Context ctx)
    {
        if (knoxCanRead(ctx))
        {
            return InternalKnoxVersion.getKnoxVersion(ctx);
        }
        // The fallback gives only "1", "2" or "" here.
        int version = testVersionKnox();
        switch (version)
        {
            case KNOX_ENTERPRISE_SDK_VERSION_1_0:
                return "1";
            case KNOX_ENTERPRISE_SDK_VERSION_2_0:
                return "2";
            default:
                return "";
        }
    }

    /**
     * Returns the KNOX Enterprise SDK version
     *
     * @param ctx
     *            The Context of the calling Application
     * @return The KNOX Enterprise SDK version
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_0
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_0_1
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_0_2
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_1_0
     * @see #KNOX_ENTERPRISE_SDK_VERSION_1_2_0
     * @see #KNOX_ENTERPRISE_SDK_VERSION_2_0
     */
    public static int getKnoxVersionInt(Context ctx)
    {
        // Unlike getSdkVersionInt, this has no class-probe fallback. When KNOX cannot be read it
        // returns NONE directly.
        return knoxCanRead(ctx) ? InternalKnoxVersion.getKnoxVersionInt(ctx) : KNOX_ENTERPRISE_SDK_VERSION_NONE;
    }

    /**
     * InternalVersion is asked only when FirewallPolicy loads. Without that class this returns
     * false and callers fall back to testVersion.
     */
    private static boolean mdmCanRead(Context ctx)
    {
        try
        {
            Class.forName("android.app.enterprise.FirewallPolicy");
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
        // A NONE answer from InternalVersion also counts as unreadable, which sends callers to the
        // class probe.
        return (InternalVersion.getSdkVersionInt(ctx) != ENTERPRISE_SDK_VERSION_NONE);
    }
}
