// Stand-in for the Samsung Knox SDK (device firmware): EnterpriseContainerCallback.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

import android.os.Bundle;

public abstract class EnterpriseContainerCallback {
    public abstract void updateStatus(int resultCode, Bundle data);
}
