// Stand-in for the Samsung Knox SDK (device firmware): ContainerConfigurationPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.container;

import android.app.enterprise.PolicyState;

public class ContainerConfigurationPolicy extends PolicyState {
    public ContainerConfigurationPolicy(String scope) { super(scope); }
    public boolean enforceMultifactorAuthentication(Boolean enable) { return set("enforceMultifactorAuthentication", enable); }
    public boolean setEnforceAuthForContainer(Boolean enable) { return set("setEnforceAuthForContainer", enable); }
    public boolean setUseSecureKeypad(Boolean enable) { return set("setUseSecureKeypad", enable); }
}
