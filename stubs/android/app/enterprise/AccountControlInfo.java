// Stand-in for the Samsung enterprise SDK (device firmware): AccountControlInfo.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class AccountControlInfo {

}
