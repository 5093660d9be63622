// Stand-in for the Samsung enterprise SDK (device firmware): PasswordPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import java.util.List;

public class PasswordPolicy extends BasePasswordPolicy {
    public PasswordPolicy(String scope) { super(scope); }
    public boolean deleteAllRestrictions() { return clear("setForbiddenStrings") && clear("setRequiredPasswordPattern"); }
    public boolean enforcePwdChange() { return set("enforcePwdChange"); }
    public void reboot(String reason) { set("reboot", reason); }
    public boolean setForbiddenStrings(List<String> strings) { return set("setForbiddenStrings", strings); }
    public boolean setMaximumCharacterOccurrences(int value) { return set("setMaximumCharacterOccurrences", value); }
    public boolean setMaximumCharacterSequenceLength(int value) { return set("setMaximumCharacterSequenceLength", value); }
    public boolean setMaximumFailedPasswordsForDeviceDisable(int value) { return set("setMaximumFailedPasswordsForDeviceDisable", value); }
    public boolean setMaximumNumericSequenceLength(int value) { return set("setMaximumNumericSequenceLength", value); }
    public boolean setMinPasswordComplexChars(android.content.ComponentName admin, int value) { return set("setMinPasswordComplexChars", admin, value); }
    public boolean setMinimumCharacterChangeLength(int value) { return set("setMinimumCharacterChangeLength", value); }
    public boolean setPasswordExpires(android.content.ComponentName admin, int value) { return set("setPasswordExpires", admin, value); }
    public boolean setPasswordHistory(android.content.ComponentName admin, int value) { return set("setPasswordHistory", admin, value); }
    public boolean setPasswordVisibilityEnabled(boolean enable) { return set("setPasswordVisibilityEnabled", enable); }
    public boolean setRequiredPasswordPattern(String regex) { return set("setRequiredPasswordPattern", regex); }
}
