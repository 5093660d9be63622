// Stand-in for the Samsung Knox SDK (device firmware): ContainerPasswordPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

import android.content.ComponentName;
import java.util.List;
import android.app.enterprise.PolicyState;

public class ContainerPasswordPolicy extends PolicyState {
    public ContainerPasswordPolicy(String scope) { super(scope); }
    public boolean isActivePasswordSufficient() { return get("setPasswordMinimumLength", 0) == 0 && get("setPasswordQuality", 0) == 0; }
    public boolean enforcePwdChange() { return set("enforcePwdChange"); }
    public boolean resetPassword() { return set("resetPassword"); }
    public boolean setForbiddenStrings(List<String> strings) { return set("setForbiddenStrings", strings); }
    public boolean setMaximumCharacterOccurrences(int value) { return set("setMaximumCharacterOccurrences", value); }
    public boolean setMaximumCharacterSequenceLength(int value) { return set("setMaximumCharacterSequenceLength", value); }
    public boolean setMaximumNumericSequenceLength(int value) { return set("setMaximumNumericSequenceLength", value); }
    public boolean setMinimumCharacterChangeLength(int value) { return set("setMinimumCharacterChangeLength", value); }
    public boolean setPasswordVisibilityEnabled(boolean enable) { return set("setPasswordVisibilityEnabled", enable); }
    public boolean setMaximumFailedPasswordsForDeviceDisable(ComponentName admin, int value) { return set("setMaximumFailedPasswordsForDeviceDisable", admin, value); }
    public boolean setMaximumTimeToLock(ComponentName admin, int value) { return set("setMaximumTimeToLock", admin, value); }
    public boolean setMinPasswordComplexChars(ComponentName admin, int value) { return set("setMinPasswordComplexChars", admin, value); }
    public boolean setPasswordExpires(ComponentName admin, int value) { return set("setPasswordExpires", admin, value); }
    public boolean setPasswordHistory(ComponentName admin, int value) { return set("setPasswordHistory", admin, value); }
    public boolean setPasswordMinimumLength(ComponentName admin, int value) { return set("setPasswordMinimumLength", admin, value); }
    public boolean setPasswordQuality(ComponentName admin, int value) { return set("setPasswordQuality", admin, value); }
}
