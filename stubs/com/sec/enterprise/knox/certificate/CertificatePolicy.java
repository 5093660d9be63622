// Stand-in for the Samsung Knox SDK (device firmware): CertificatePolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.certificate;

import android.app.enterprise.PolicyState;

public class CertificatePolicy extends PolicyState {
    public CertificatePolicy(String scope) { super(scope); }
    public boolean enableOcspCheck(String packageName, boolean enable) { return set("enableOcspCheck", packageName, enable); }
    public boolean enableRevocationCheck(String packageName, boolean enable) { return set("enableRevocationCheck", packageName, enable); }
}
