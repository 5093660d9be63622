/*
 * Adds an EAS account using the display name, domain, email, password, server address, SSL flag
 * and user name supplied through the setParm_ methods before perform.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_EasAccountAdd;

public interface Op_EasAccountAdd extends Op
{
    OpResult_EasAccountAdd perform ();

    public void setParm_DisplayName (String displayName);
    public void setParm_DomainName (String domainName);
    public void setParm_EmailAddress (String emailAddress);
    public void setParm_Password (String password);
    public void setParm_ServerAddress (String serverAddress);
    public void setParm_UseSsl (boolean useSsl);
    public void setParm_UserName (String userName);
}
