/*
 * Contract for a named registry hive: id, name and comment, creation and modification dates, the
 * operating-system family it targets, a configuration type, and its RegistryKey entries.
 */
package com.melveren.npcommon.om;

import com.melveren.npcommon.OSFamily;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public interface RegistryHive extends Resource, Serializable, Cloneable {

    String getComment();

    Integer getConfigType();

    Date getCreationDate();

    int getId();

    Collection<RegistryKey> getKeys();

    Date getModificationDate();

    String getName();

    OSFamily getOsFamily();

    void setComment(String comment);

    void setConfigType(Integer configType);

    void setCreationDate(Date creationDate);

    void setId(int id);

    void setKeys(Collection<RegistryKey> keys);

    void setModificationDate(Date modificationDate);

    void setName(String name);

    void setOsFamily(OSFamily osFamily);

    /**
     * The CONFIG_TYPE_ codes run from 0 to 4, with 0 meaning unknown; as interface fields they are
     * implicitly public static final.
     */
    static int CONFIG_TYPE_EW = 1;
    static int CONFIG_TYPE_SCHEDULING = 2;
    static int CONFIG_TYPE_UNINSTALL_EW = 3;
    static int CONFIG_TYPE_SAMSUNG_PREMIUM = 4;
    static int CONFIG_TYPE_UNKNOWN = 0;

}
