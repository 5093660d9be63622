/*
 * Contract for a named value under a RegistryKey: a type code, an action code, a default flag, and
 * accessors for string, expandable-string, multi-string, DWORD and binary data, plus generic
 * string and typed forms.
 */
package com.melveren.npcommon.om;

import java.io.Serializable;

public interface RegistryValue extends Serializable, Cloneable {

    int getAction();

    byte[] getBinary();

    int getDWORD();

    String getExpandSz();

    int getId();

    boolean getIsDefault();

    String[] getMultiSz();

    RegistryKey getParent();

    String getSz();

    Object getTypedValue();

    String getValue();

    String getValueName();

    int getValueType();

    void setAction(int action);

    void setBinary(byte[] binary);

    void setDWORD(int dword);

    void setExpandSz(String expandSz);

    void setId(int id);

    void setIsDefault(boolean isDefault);

    void setMultiSz(String[] multiSz);

    void setParent(RegistryKey parent);

    void setSz(String sz);

    void setValue(String value);

    void setValueName(String valueName);

    void setValueType(int valueType);

    /**
     * Type codes run from -1, meaning invalid, up to 4.
     */
    static int REG_INVALID = -1;
    static int REG_DWORD = 0;
    static int REG_SZ = 1;
    static int REG_EXPAND_SZ = 2;
    static int REG_BINARY = 3;
    static int REG_MULTI_SZ = 4;

    /**
     * Value action codes start at 2; no 0 or 1 is defined here.
     */
    static int ACTION_CREATE_OR_UPDATE = 2;
    static int ACTION_REMOVE = 3;

}
