// Stand-in for the Samsung enterprise SDK (device firmware): ExchangeAccountPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;

public class ExchangeAccountPolicy extends PolicyState {
    private static final List<Account> ACCOUNTS = new ArrayList<Account>();
    private static long nextId = 1;
    public ExchangeAccountPolicy(String scope) { super(scope); }
    private Account find(long id) { synchronized (ACCOUNTS) { for (Account a : ACCOUNTS) if (a.mId == id) return a; return null; } }
    public Account[] getAllEASAccounts() { synchronized (ACCOUNTS) { List<Account> l = new ArrayList<Account>(); for (Account a : ACCOUNTS) if (scope.equals(get("account." + a.mId, null))) l.add(a); return l.toArray(new Account[0]); } }
    public Account getAccountDetails(long id) { return scope.equals(get("account." + id, null)) ? find(id) : null; }
    public long getAccountId(String domain, String user, String server) { synchronized (ACCOUNTS) { for (Account a : getAllEASAccounts()) if ((domain + "\\" + user + "@" + server).equals(a.mHostAuthRecv)) return a.mId; return -1; } }
    public String getDeviceId() { return "SEC" + Integer.toHexString(scope.hashCode()).toUpperCase(); }
    public long addNewAccount(String displayName, String emailAddress, String user, String domain, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean useSSLforSending, boolean useTLSforSending, String server, boolean useSSL, boolean useTLS, boolean acceptAllCertificates, String password, String certificateAlias) { if (emailAddress == null || server == null || user == null) return -1; if (getAccountId(domain, user, server) >= 0) return -1; Account a = new Account(); synchronized (ACCOUNTS) { a.mId = nextId++; a.mDisplayName = displayName; a.mEmailAddress = emailAddress; a.mHostAuthRecv = domain + "\\" + user + "@" + server; ACCOUNTS.add(a); } set("account." + a.mId, scope); set("password." + a.mId, password); set("ssl." + a.mId, useSSL); set("acceptAllCertificates." + a.mId, acceptAllCertificates); if (isDefault) setAsDefaultAccount(a.mId); return a.mId; }
    public long addNewAccount(String displayName, String emailAddress, String user, String domain, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean useSSLforSending, boolean useTLSforSending, String server, boolean useSSL, boolean useTLS, boolean acceptAllCertificates, String password, String certificateAlias, int peakStartTime, int peakEndTime, int peakDays, int offPeakSyncSchedule, int roamingSyncSchedule, int retrivalSize, int periodCalendar, int emailNotificationVibrateAlways, boolean vibrateWhenSilent, int syncContacts, int syncCalendar, byte[] certificateData, String certificatePassword) { long id = addNewAccount(displayName, emailAddress, user, domain, syncLookback, syncInterval, isDefault, senderName, protocolVersion, signature, useSSLforSending, useTLSforSending, server, useSSL, useTLS, acceptAllCertificates, password, certificateAlias); if (id >= 0) { setDataSyncs(syncCalendar == 1, syncContacts == 1, 0, 0, id); if (certificateData != null) setClientAuthCert(certificateData, certificatePassword, id); } return id; }
    public boolean deleteAccount(long id) { synchronized (ACCOUNTS) { Account a = getAccountDetails(id); return a != null && ACCOUNTS.remove(a) && clear("account." + id); } }
    public boolean removePendingAccount(String emailAddress, String user, String domain, String server) { return getAccountId(domain, user, server) < 0; }
    public boolean setAsDefaultAccount(long id) { return getAccountDetails(id) != null && set("defaultAccount", id); }
    public boolean setPassword(String password, long id) { return getAccountDetails(id) != null && set("password." + id, password); }
    public boolean setSSL(boolean enable, long id) { return getAccountDetails(id) != null && set("ssl." + id, enable); }
    public boolean setAcceptAllCertificates(boolean accept, long id) { return getAccountDetails(id) != null && set("acceptAllCertificates." + id, accept); }
    public boolean setDataSyncs(boolean syncCalendar, boolean syncContacts, int syncTasks, int syncNotes, long id) { Account a = getAccountDetails(id); if (a == null) return false; a.mSyncTasks = syncTasks; a.mSyncNotes = syncNotes; return set("syncCalendar." + id, syncCalendar) && set("syncContacts." + id, syncContacts); }
    public void setClientAuthCert(byte[] certData, String password, long id) { if (getAccountDetails(id) != null) set("clientAuthCert." + id, certData == null ? null : certData.length); }
    public void sendAccountsChangedBroadcast() { set("accountsChanged", System.currentTimeMillis()); }
}
