/*
 * Holds an account's type and authentication type, and turns textual names into their enum values.
 * Both fields start as Unknown and are public, so callers may read or assign them directly as well
 * as through the setters.
 */
package com.pelvaro.mdx.lib;

import android.text.TextUtils;

public class AccountInfo {
    public enum ACCOUNT_TYPE {
        Unknown, MDX, MDM_MDX, MDM
    }

    public enum AUTH_TYPE {
        Unknown, Domain, Domain_Token, Cert, Cert_Domain, Cert_Token, Other
    }

    public ACCOUNT_TYPE m_AccountType = ACCOUNT_TYPE.Unknown;

    public AUTH_TYPE    m_AuthType    = AUTH_TYPE.Unknown;

    /**
     * Matches the name case-insensitively against the enum constant names, so "mdm_mdx" gives
     * MDM_MDX. Null, empty or unrecognised names leave Unknown because the field is reset first.
     */
    public void setAccountType(String typeName) {
        m_AccountType = ACCOUNT_TYPE.Unknown;
        if (!TextUtils.isEmpty(typeName)) {
            if (ACCOUNT_TYPE.Unknown.name().equalsIgnoreCase(typeName)) {
                m_AccountType = ACCOUNT_TYPE.Unknown;
            } else if (ACCOUNT_TYPE.MDX.name().equalsIgnoreCase(typeName)) {
                m_AccountType = ACCOUNT_TYPE.MDX;
            } else if (ACCOUNT_TYPE.MDM_MDX.name().equalsIgnoreCase(typeName)) {
                m_AccountType = ACCOUNT_TYPE.MDM_MDX;
            } else if (ACCOUNT_TYPE.MDM.name().equalsIgnoreCase(typeName)) {
                m_AccountType = ACCOUNT_TYPE.MDM;
            }
        }
    }

    /**
     * Uses the same case-insensitive matching as setAccountType. Other has no branch, so "Other",
     * like any unmatched name, yields Unknown.
     */
    public void setAuthType(String typeName) {
        m_AuthType = AUTH_TYPE.Unknown;
        if (!TextUtils.isEmpty(typeName)) {
            if (AUTH_TYPE.Unknown.name().equalsIgnoreCase(typeName)) {
                m_AuthType = AUTH_TYPE.Unknown;
            } else if (AUTH_TYPE.Domain.name().equalsIgnoreCase(typeName)) {
                m_AuthType = AUTH_TYPE.Domain;
            } else if (AUTH_TYPE.Domain_Token.name().equalsIgnoreCase(typeName)) {
                m_AuthType = AUTH_TYPE.Domain_Token;
            } else if (AUTH_TYPE.Cert.name().equalsIgnoreCase(typeName)) {
                m_AuthType = AUTH_TYPE.Cert;
            } else if (AUTH_TYPE.Cert_Token.name().equalsIgnoreCase(typeName)) {
                m_AuthType = AUTH_TYPE.Cert_Token;
            } else if (AUTH_TYPE.Cert_Domain.name().equalsIgnoreCase(typeName)) {
                m_AuthType = AUTH_TYPE.Cert_Domain;
            }
        }
    }

}
