/*
 * Contract for one key in a hive's tree: it links to its hive, parent and children, carries a name
 * and full path, holds RegistryValue entries, and has an action code.
 */
package com.melveren.npcommon.om;

import java.io.Serializable;
import java.util.Collection;

public interface RegistryKey extends Serializable, Cloneable {

    int getAction();

    Collection<RegistryKey> getChildren();

    String getFullPath();

    RegistryHive getHive();

    int getId();

    String getName();

    RegistryKey getParent();

    Collection<RegistryValue> getValues();

    boolean isRoot();

    void setAction(int action);

    void setChildren(Collection<RegistryKey> children);

    void setFullPath(String fullPath);

    void setHive(RegistryHive hive);

    void setId(int id);

    void setName(String name);

    void setParent(RegistryKey parent);

    void setRoot(boolean root);

    void setValues(Collection<RegistryValue> values);

    /**
     * These action codes differ from those in RegistryValue, where create-or-update is 2, so the
     * two sets are not interchangeable.
     */
    static int ACTION_NONE = 0;
    static int ACTION_CREATE_OR_UPDATE = 1;
    static int ACTION_REMOVE = 2;

}
