/*
 * Holds one inventory command or result entry: file, registry, application, certificate or
 * device-info data, chosen by a command code that is fixed at construction. Setters fill only the
 * fields that command uses, and the rest stay at 0 or null. The int field flags is a bit field
 * whose meaning depends on the command code. Bit 0 is the recurse-subdirs bit for some commands
 * and the container bit for CMD_APPS_NEW/CMD_APPS_NEW2, so the app-flag accessors check the code
 * first. toString renders the fields that suit the code, and newServiceHandler wraps this object
 * in an InventoryServiceHandler.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.util.XTools;

public class InventoryCommand extends CommandMessageBase<InventoryServiceHandler>
{
    /**
     * Values taken by setRecurseSubdirs and returned by getRecurseSubdirs; the getter only ever
     * yields 0 or 1, matching these two.
     */
    public static final int NO_RECURSE_SUBDIRS                    = 0;
    public static final int RECURSE_SUBDIRS                       = 1;

    /**
     * Device-info indices, numbered 0 to 73 with no gaps or repeats; one of them is stored in
     * devInfoIndex next to its string value, and toString prints it as the number after "DevInfo".
     */
    public static final int devSerial                               = 0;
    public static final int devModelName                            = 1;
    public static final int devPlatform                             = 2;
    public static final int devOsVersion                            = 3;
    public static final int devImei                                 = 4;
    public static final int devOwner                                = 5;
    public static final int devEWversion                            = 6;
    public static final int devEWrevision                           = 7;
    public static final int devEWtimestamp                          = 8;
    public static final int devPreferredSignature                   = 9;
    public static final int devImsi                                 = 10;
    public static final int devCurrentCarrierNetwork                = 11;
    public static final int devCpuType                              = 12;
    public static final int devCpuSpeed					            = 13;
    public static final int devMemory					            = 14;
    public static final int devFreeDisk					            = 15;
    public static final int devOsBuild					            = 16;
    public static final int devMemoryAvailable			            = 17;
    public static final int devTotalDiskSpace			            = 18;
    public static final int devSystemLanguage			            = 19;
    public static final int devUserLanguage				            = 20;
    public static final int devScreenWidth				            = 21;
    public static final int devScreenHeight				            = 22;
    public static final int devScreenNbColors			            = 23;
    public static final int devMainBatteryPercent		            = 24;
    public static final int devBackupBatteryPercent		            = 25;
    public static final int devBatteryCharging			            = 26;
    public static final int devExternalStorage1Name		            = 27;
    public static final int devExternalStorage1TotalSpace           = 28;
    public static final int devExternalStorage1AvaibleSpace         = 29;
    public static final int devExternalStorage2Name		            = 30;
    public static final int devExternalStorage2TotalSpace           = 31;
    public static final int devExternalStorage2AvaibleSpace	        = 32;
    public static final int devUserDefined1				            = 33;
    public static final int devUserDefined2				            = 34;
    public static final int devUserDefined3				            = 35;
    public static final int devRootAccess				            = 36;
    public static final int devPushToken				            = 37;
    public static final int devApiLevel				                = 38;
    public static final int devOutOfCompliance		                = 39;
    public static final int devActiveSyncId                         = 40;
    public static final int devCurrentMCC                           = 41;
    public static final int devCurrentMNC                           = 42;
    public static final int devSIMCarrierNetwork                    = 43;
    public static final int devSIMMCC			                    = 44;
    public static final int devSIMMNC			                    = 45;
    public static final int devMSISDN			                    = 46;
    public static final int devLocalEncryption                      = 47;
    public static final int devWifiMac			                    = 48;
    public static final int devPasswordCompliance	                = 49;
    public static final int devTouchDownFound		                = 50;
    public static final int devXmlSettingsTD		                = 51;
    public static final int devScreenSize			                = 52;
    public static final int devSamsungMDM              			    = 53;
    public static final int devSamsungMDMVersion					= 54;
    public static final int devFirmwareVersion					    = 55;
    public static final int devModemFirmwareVersion				    = 56;
    public static final int devHtcMdm              			        = 57;
    public static final int devHtcMdmVersion              			= 58;
    public static final int devExternalEncryption                   = 59;
    public static final int devICCID                                = 60;
    public static final int devZSAPolicy                            = 61;
    public static final int devSamsungKnox              			= 62;
    public static final int devSamsungKnoxVersion              	    = 63;
    public static final int devIsKiosk                              = 64;
    public static final int devTermsAndConditions                   = 65;
    public static final int devXdpi                                 = 66;
    public static final int devYdpi                                 = 67;
    public static final int devAmazonMDM              			    = 68;
    public static final int devAdminDisabled                   	    = 69;
    public static final int devHasContainer                         = 70;
    public static final int devSonyMDM                              = 71;
    public static final int devSonyMDMVersion				   		= 72;
    public static final int devBTMAC							    = 73;

    /**
     * Recurse-subdirs lives in bit 0 of flags; the offset shifts that bit down and the mask keeps
     * only it.
     */
    private static final int RECURSE_SUBDIRS_OFFSET = 0;
    private static final int RECURSE_SUBDIRS_MASK   = 0x1;

	/**
	 * Set only in the constructors and never changed, so every later flag accessor and toString
	 * branch sees the same code.
	 */
	private final int commandCode;

	/**
	 * Payload fields shared by all command kinds; each command fills only a subset, and unused
	 * ones keep the Java defaults of 0 or null.
	 */
	private long timeStamp;
	private long size;
	private int type;
	/**
	 * toString uses depth to choose between entry shapes for the advanced-app and certificate
	 * commands.
	 */
	private int depth;
	private long id;
	private int hashAlgo;
	/**
	 * Bit field; bit 0 means recurse-subdirs or belongs-to-container depending on commandCode, and
	 * bits 0x2, 0x4 and 0x80 are used by the app-list codes.
	 */
	private int flags;
	private String path;
	private String devInfoValue; // Device Info value
	private int devInfoIndex;    // An index in Device Info array
	private String appName;
	private String packageName;
	private String packageId;
	private long numVersion;
	private String dir;
	private byte[] hash;

	/**
	 * Registry entry data; of these, toString prints only regName, for CMD_REG.
	 */
	private String regName;
	private int regValueType;
	private long regDwordValue;
	private String[] regStringValues;
	private byte[] regBinaryValue;

    /**
     * companyName, fileVersion and productVersion appear in the app-list and advanced-app output
     * of toString.
     */
    private String companyName;
    private String fileVersion;
    private String productVersion;
    private int touchDownFound;
    private String xmlSettingsTD;
    /**
     * Certificate data; toString renders it only for CMD_CERTIFICATES at depth 0, mapping certType
     * 0 to 5 to labels and printing the fingerprint as hex.
     */
    private int certType;
    private String certId;
    private byte[] certFingerprint;

	/**
	 * Device-info entry: the command code is always 1, and both the index (one of the dev*
	 * constants) and its value are stored together.
	 */
	public InventoryCommand(int idx, String infoValue)
	{
		this.commandCode = 1;
		devInfoValue = infoValue;
		devInfoIndex = idx;
	}

	/**
	 * Only the code is set; every payload field starts at 0 or null until a setter fills it.
	 */
	public InventoryCommand(int cmdCode)
	{
		commandCode = cmdCode;
	}

	public int getCommandCode()
	{
		return commandCode;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * Returns this so calls can be chained; only some setters here do that, others return void.
	 */
	public InventoryCommand setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
		return this;
	}

	public long getSize()
	{
		return size;
	}

	public InventoryCommand setSize(long size)
	{
		this.size = size;
		return this;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getHashAlgo()
	{
		return hashAlgo;
	}

	public void setHashAlgo(int hashAlgo)
	{
		this.hashAlgo = hashAlgo;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getDevInfoValue()
	{
		return devInfoValue;
	}

	public int getDevInfoIndex()
	{
		return devInfoIndex;
	}

	/**
	 * Sets index and value in one call so the pair cannot be left half-updated.
	 */
	public void setDevInfo(int idx, String infoValue)
	{
	    this.devInfoValue = infoValue;
	    devInfoIndex = idx;
	}

	public int getDepth()
	{
		return depth;
	}

	public void setDepth(int depth)
	{
		this.depth = depth;
	}

    public String getAppName()
    {
        return appName;
    }

    public InventoryCommand setAppName(String appName)
    {
        this.appName = appName;
        return this;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public InventoryCommand setPackageName(String packageName)
    {
        this.packageName = packageName;
        return this;
    }

    public String getPackageId()
    {
        return packageId;
    }

    public InventoryCommand setPackageId(String packageId)
    {
        this.packageId = packageId;
        return this;
    }

    public long getNumVersion()
    {
        return numVersion;
    }

    public InventoryCommand setNumVersion(long numVersion)
    {
        this.numVersion = numVersion;
        return this;
    }

    public String getDir()
    {
        return dir;
    }

    public void setDir(String dir)
    {
        this.dir = dir;
    }

    public byte[] getHash()
    {
        return hash;
    }

    public void setHash(byte[] hash)
    {
        this.hash = hash;
    }

    public String getRegName()
    {
        return regName;
    }

    public void setRegName(String regName)
    {
        this.regName = regName;
    }

    public int getRegValueType()
    {
        return regValueType;
    }

    public void setRegValueType(int regValueType)
    {
        this.regValueType = regValueType;
    }

    public long getRegDwordValue()
    {
        return regDwordValue;
    }

    public void setRegDwordValue(long regDwordValue)
    {
        this.regDwordValue = regDwordValue;
    }

    public String[] getRegStringValues()
    {
        return regStringValues;
    }

    public void setRegStringValues(String[] regStringValues)
    {
        this.regStringValues = regStringValues;
    }

    public byte[] getRegBinaryValue()
    {
        return regBinaryValue;
    }

    public void setRegBinaryValue(byte[] regBinaryValue)
    {
        this.regBinaryValue = regBinaryValue;
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public InventoryCommand setCompanyName(String compantName)
    {
        this.companyName = compantName;
        return this;
    }

    public String getFileVersion()
    {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion)
    {
        this.fileVersion = fileVersion;
    }

    public String getProductVersion()
    {
        return productVersion;
    }

    public InventoryCommand setProductVersion(String productVersion)
    {
        this.productVersion = productVersion;
        return this;
    }

    public int getTouchDownFound()
    {
        return touchDownFound;
    }

    public void setTouchDownFound(int touchDownFound)
    {
        this.touchDownFound = touchDownFound;
    }

    public String getXmlSettingsTD()
    {
        return xmlSettingsTD;
    }

    public void setXmlSettingsTD(String xmlSettingsTD)
    {
        this.xmlSettingsTD = xmlSettingsTD;
    }

    /**
     * Builds a company name by swapping the first two dot-separated parts of a package name. For
     * "com.example.app", split gives ["com","example","app"], and the result is "example.com". A
     * single part such as "app" is returned as is, and null gives "". The pattern "[.]" matches a
     * literal dot, because a bare "." in a regex matches any character. Trailing empty parts are
     * dropped by split, so ".." yields no tokens and gives "". An empty string yields one empty
     * token, giving "". ".abc" yields ["","abc"], giving "abc.".
     */
    public static String companyNameFromPackage(String packageName)
    {
        String result;
        if(packageName == null)
        {
            result = "";
        }
        else
        {
            String token[] = packageName.split("[.]");
            if(token.length == 0)
                result = "";
            else if(token.length == 1)
                result = token[0];
            else
                result = token[1] + '.' + token[0];
        }
        return result;
    }
    public int getCertType()
    {
        return certType;
    }

    public void setCertType(int certType)
    {
        this.certType = certType;
    }

    public String getCertId()
    {
        return certId;
    }

    public void setCertId(String certId)
    {
        this.certId = certId;
    }

    public byte[] getCertFingerprint()
    {
        return certFingerprint;
    }

    public void setCertFingerprint(byte[] certFingerprint)
    {
        this.certFingerprint = certFingerprint;
    }

    /**
     * Shifts bit 0 down and masks it, so the result is 0 or 1 whatever other bits flags holds.
     */
    public int getRecurseSubdirs()
    {
        return (flags >> RECURSE_SUBDIRS_OFFSET) & RECURSE_SUBDIRS_MASK;
    }

    /**
     * Only RECURSE_SUBDIRS sets the bit; any other value, 0 or otherwise, clears it, and other
     * bits of flags are untouched.
     */
    public void setRecurseSubdirs(int value)
    {
        if(value == RECURSE_SUBDIRS)
            flags |= (1 << RECURSE_SUBDIRS_OFFSET);
        else
            flags &= ~(1 << RECURSE_SUBDIRS_OFFSET);
    }

    /**
     * App-list flag bits, meaningful only for CMD_APPS_NEW and CMD_APPS_NEW2; all fit in the low
     * byte that toString passes to binOutput. Mask 0x1 is the same bit used for recurse-subdirs.
     */
    static final int APPS_NEW_BELONGS_TO_CONTAINER_MASK = 0x1;
    static final int APPS_REMOVED                       = 0x2;
    static final int APPS_MAM_PACKAGE_ID_INCLUDED       = 0x4;
    static final int APPS_NEW_EMPTY_ANSWER              = 0x80;

    /**
     * Throws IllegalStateException unless the code is CMD_APPS_NEW or CMD_APPS_NEW2, since for
     * other codes these bits can mean something else; otherwise it tests bit 0x80.
     */
    public boolean isEmptyAnswer()
    {
        if(commandCode != InventoryServiceHandler.CMD_APPS_NEW && commandCode != InventoryServiceHandler.CMD_APPS_NEW2)
            throw new IllegalStateException ("This method can be called only for CMD_APPS_NEW inventory command");
        return (flags & APPS_NEW_EMPTY_ANSWER) != 0;
    }

    /**
     * Same code check as the getter, then sets or clears only bit 0x80 and returns this for
     * chaining.
     */
    public InventoryCommand setEmptyAnswer(boolean value)
    {
        if(commandCode != InventoryServiceHandler.CMD_APPS_NEW && commandCode != InventoryServiceHandler.CMD_APPS_NEW2)
            throw new IllegalStateException ("This method can be called only for CMD_APPS_NEW inventory command");
        if(value)
            flags |= APPS_NEW_EMPTY_ANSWER;
        else
            flags &= ~APPS_NEW_EMPTY_ANSWER;
        return this;
    }

    /**
     * Tests bit 0x1 after the app-list code check; for other codes this bit is recurse-subdirs,
     * which is why the check throws.
     */
    public boolean isBelongsToContainer()
    {
        if(commandCode != InventoryServiceHandler.CMD_APPS_NEW && commandCode != InventoryServiceHandler.CMD_APPS_NEW2)
            throw new IllegalStateException ("This method can be called only for CMD_APPS_NEW inventory command");
        return (flags & APPS_NEW_BELONGS_TO_CONTAINER_MASK) != 0;
    }

    /**
     * Sets or clears bit 0x1 after the code check, leaving the other bits as they are.
     */
    public InventoryCommand setBelongsToContainer(boolean value)
    {
        if(commandCode != InventoryServiceHandler.CMD_APPS_NEW && commandCode != InventoryServiceHandler.CMD_APPS_NEW2)
            throw new IllegalStateException ("This method can be called only for CMD_APPS_NEW inventory command");
        if(value)
            flags |= APPS_NEW_BELONGS_TO_CONTAINER_MASK;
        else
            flags &= ~APPS_NEW_BELONGS_TO_CONTAINER_MASK;
        return this;
    }

    /**
     * Tests bit 0x2 after the app-list code check.
     */
    public boolean isRemovedApp()
    {
        if(commandCode != InventoryServiceHandler.CMD_APPS_NEW && commandCode != InventoryServiceHandler.CMD_APPS_NEW2)
            throw new IllegalStateException ("This method can be called only for CMD_APPS_NEW inventory command");
        return (flags & APPS_REMOVED) != 0;
    }

    /**
     * Sets or clears bit 0x2 after the code check; toString never prints this bit's meaning, only
     * the raw binary of the low byte.
     */
    public InventoryCommand setRemovedApp(boolean value)
    {
        if(commandCode != InventoryServiceHandler.CMD_APPS_NEW && commandCode != InventoryServiceHandler.CMD_APPS_NEW2)
            throw new IllegalStateException ("This method can be called only for CMD_APPS_NEW inventory command");
        if(value)
            flags |= APPS_REMOVED;
        else
            flags &= ~APPS_REMOVED;
        return this;
    }

	/**
	 * Two layouts: app-list codes get a one-line summary with decoded flags and return early, and
	 * every other code gets labelled lines for whichever fields are set, then command-specific
	 * lines and device info.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

        if(commandCode == InventoryServiceHandler.CMD_APPS_NEW || commandCode == InventoryServiceHandler.CMD_APPS_NEW2)
        {
            sb.append("CommandCode:").append(commandCode);
            // The (byte) cast passes only the low 8 bits of flags, which covers every app-list
            // mask.
            sb.append("; Flags (").append(XTools.binOutput((byte)flags)).append("):");
            // When ServiceDataHandler.isClient is true, flags are not decoded and no app fields
            // are printed: 0 shows "unset", anything else shows "???".
            if(ServiceDataHandler.isClient)
            {
                if(flags == 0)
                    sb.append(" unset");
                else
                    sb.append(" ???");
            }
            else
            {
                // isEmptyAnswer cannot throw here because this branch is reached only for
                // CMD_APPS_NEW or CMD_APPS_NEW2. An empty answer prints just that label and no app
                // fields.
                if(isEmptyAnswer())
                    sb.append(" emptyAnswer\n");
                else
                {
                    // Nonzero flags print a label only when bit 0x1 is set. With flags 0x2,
                    // nothing follows "):" before the app fields.
                    if(flags == 0)
                        sb.append(" unset");
                    else
                    {
                        if(isBelongsToContainer())
                            sb.append(" applyOnContainer");
                    }

                    // Null string fields print as "null"; numeric fields print their default 0
                    // when unset.
                    sb.append("; appName: ").append(appName)
                      .append("; pkgName: ").append(packageName)
                      .append("; pkgVersion: ").append(numVersion)
                      .append("; companyName: ").append(companyName)
                      .append("; productVersion: ").append(productVersion)
                      .append("; installTime: ").append(timeStamp)
                      .append("; size: ").append(size).append('\n');
                }
            }
            // Returns early so the app-list layout never gets the generic fields or device info
            // below.
            return sb.toString();
        }
        else
        {
            sb.append("CommandCode:").append(commandCode).append('\n');

            // Code 1, the device-info constructor's code, skips depth; any higher code prints it
            // even when it is 0.
            if (commandCode > 1)
                sb.append(" Depth:").append(depth).append('\n');
            // hashAlgo and flags are printed only when nonzero, so a value of 0 leaves no line.
            if (hashAlgo != 0)
                sb.append(" HashAlgo:").append(hashAlgo).append('\n');
            if (flags != 0)
                sb.append(" Flags:").append(flags).append('\n');

            // Generic string fields are printed only when non-null, each on its own line with a
            // leading space.
            if (path != null)
                sb.append(" Path:").append(path).append('\n');
            if (appName != null)
                sb.append(" AppName:").append(appName).append('\n');
            if (dir != null)
                sb.append(" Dir:").append(dir).append('\n');

            // Adds lines specific to the command; codes not listed add nothing here.
            switch (commandCode) {
                case InventoryServiceHandler.CMD_FILES:
                    sb.append("Type:").append(type).append('\n');
                    // Size is printed only for type 0; other file types show just the type.
                    if (type == 0)
                        sb.append("Size:").append(size).append('\n');
                    break;

                case InventoryServiceHandler.CMD_REG:
                    sb.append("Name:").append(regName).append("\n");
                    break;

                case InventoryServiceHandler.CMD_APPS_ADV:
                case InventoryServiceHandler.CMD_APPS_ADV2:
                    // Depth 0 prints an application entry and depth 1 a file entry; any other
                    // depth adds nothing.
                    if (depth == 0) {
                        sb.append("App Name:").append(appName)
                                .append(" dir:").append(dir)
                                .append(" time:").append(timeStamp)
                                .append('\n');
                    } else if (depth == 1) {
                        sb.append("file path:").append(path)
                                .append(" size:").append(size)
                                .append(" company:").append(companyName)
                                .append(" version:").append(fileVersion)
                                .append(" product:").append(productVersion)
                                .append('\n');
                    }
                    break;

                case InventoryServiceHandler.CMD_CERTIFICATES:
                    // Depth 0 prints one certificate; any other depth prints "<empty cert list>",
                    // and both are followed by a newline.
                    switch(depth)
                    {
                        case 0:
                        {
                            sb.append(" certType:");
                            // Known types 0 to 5 get a label, and any other value is printed as
                            // its number.
                            switch(certType)
                            {
                                case 0:  sb.append("ca"); break;
                                case 1:  sb.append("certificate"); break;
                                case 2:  sb.append("wifi"); break;
                                case 3:  sb.append("touchdown-email"); break;
                                case 4:  sb.append("samsung-vpn"); break;
                                case 5:  sb.append("samsung-email"); break;
                                default: sb.append(certType); break;
                            }
                            sb.append(" certId:").append(certId);
                            sb.append(" certFingerprint:");
                            if(certFingerprint != null)
                            {
                                // Masking with 0xFF stops sign extension, so byte -1 prints "FF"
                                // rather than "FFFFFFFF"; a null fingerprint leaves the label
                                // empty.
                                for(byte fpr: certFingerprint)
                                    sb.append(String.format("%02X", (int)fpr&0xFF));
                            }
                            break;
                        }
                        default: sb.append(" <empty cert list>"); break;
                    }
                    sb.append('\n');
                    break;
            }

            // Device info is added for any non-app-list code whose value is set, with no trailing
            // newline; with index 4 and value "X" it adds "DevInfo4:X".
            if (devInfoValue != null)
                sb.append("DevInfo").append(devInfoIndex).append(":").append(devInfoValue);
        }

		return sb.toString();
	}

    /**
     * Each call creates a new handler built from this command; no handler is cached.
     */
    @Override
    public InventoryServiceHandler newServiceHandler()
    {
        return new InventoryServiceHandler(this);
    }
}
