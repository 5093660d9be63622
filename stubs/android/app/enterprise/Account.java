// Stand-in for the Samsung enterprise SDK (device firmware): Account.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class Account {
    public long mId;
    public String mDisplayName;
    public String mEmailAddress;
    public String mHostAuthRecv;
    public int mSyncTasks;
    public int mSyncNotes;
}
