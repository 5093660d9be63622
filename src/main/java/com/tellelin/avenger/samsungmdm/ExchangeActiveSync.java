/*
 * Creates, updates and wipes Exchange ActiveSync accounts through ExchangeAccountPolicy, on the
 * device or in a Knox container, and remembers in shared preferences which accounts it manages.
 * configure first looks up an account by domain, user and server, then falls back to matching the
 * email or derived account name. It deletes and recreates the account when the user, server or
 * domain stored for that display name changed; otherwise it updates it in place. Finally it marks
 * the account's keys as managed. selectiveWipe later deletes only device accounts whose display
 * name or email is marked, then clears all four preference files and the email certificate
 * category. refreshCertInventory clears the same state once no listed account is managed.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.Account;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ExchangeActiveSync {
  /**
   * Maps account emails, domains, servers or display names to true; the other three files map an
   * account name to its last configured user, domain or server.
   */
  public static final String PREFS_MANAGED = "managedSamsungEAS";
  private static final String PREFS_USERS = "samsungEASUsers";
  private static final String PREFS_DOMAINS = "samsungEASDomains";
  private static final String PREFS_SERVERS = "samsungEASServers";
	private static Logger logger = Logger.getLogger("samsungmdm.ExchangeActiveSync");

  /**
   * Walks only the device-level policy, not a container.
   */
  public static void selectiveWipe(Context ctx) throws SecurityException {
    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) 
        ctx.getSystemService("enterprise_policy");
    ExchangeAccountPolicy ex = edm.getExchangeAccountPolicy();
    Account[] list = ex.getAllEASAccounts();
    if (list != null) {
      for(Account account : list) {
        // An account counts as managed if either its display name or its email address was
        // recorded by setManaged.
        Set<String> accountKeys = new HashSet<String>();
        if (account.mDisplayName != null)
          accountKeys.add(account.mDisplayName);
        if (account.mEmailAddress != null)
          accountKeys.add(account.mEmailAddress);
        if (isManaged(ctx, accountKeys)) {
          logger.d("wiping " + account.mDisplayName);
          if (!ex.deleteAccount(account.mId))
            logger.w("Could not wipe " + account.mDisplayName);
        } else {
          logger.d("keeping " + account.mDisplayName);
        }
      }
      // Runs after the loop even when some deletes failed, but only if the policy returned a list.
      CertificateInventory.clear(ctx, CertificateInventoryEntry.CERT_SAMSUNG_EMAIL);
      ex.sendAccountsChangedBroadcast();
	    clearManaged(ctx);
    }
  }

  /**
   * Prefers a non-empty id from the container policy; any container failure is logged and falls
   * through to the device policy, whose id is returned as is; null only if that also throws.
   */
  public static String getActiveSyncId(Context ctx) {
    try {
      if (Check.haveKnoxAPI(ctx)) {
        ExchangeAccountPolicy ex = Container.getEAS(ctx);
        if (ex != null) {
          String deviceId = ex.getDeviceId();
          if (deviceId != null && deviceId.length() > 0) {
            logger.d("Fetching ActiveSync ID from container");
            return deviceId;
          }
        }
      }
    } catch (Exception ee) {
      logger.w("", ee);
    }
    try {
      EnterpriseDeviceManager edm = (EnterpriseDeviceManager) 
          ctx.getSystemService("enterprise_policy");
      ExchangeAccountPolicy ex = edm.getExchangeAccountPolicy();
      logger.d("Fetching ActiveSync ID from device");
      return ex.getDeviceId();
    } catch (Exception ee) {
      logger.w("", ee);
    }
    return null;
  }

  public static void configure(Context ctx, String email, String user, String domain, String server, String pwd, 
      boolean useSSL, boolean acceptAllCertificates, boolean isDefault, 
      boolean syncContacts, boolean syncCalendar, 
      boolean useCert, String clientCertBase64, String clientCertId, String clientCertPwd,
      boolean isContainer, boolean allowSettingChange, Long accid, boolean allowEmailAdress
      ) throws Exception {
    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) 
        ctx.getSystemService("enterprise_policy");
    // Chooses between the two addNewAccount overloads and how a client certificate is cleared when
    // none is wanted.
    boolean isICS = Util.SDK_VERSION >= 14; // Android 4.0 (Ice Cream Sandwich)
    ExchangeAccountPolicy ex;
    if (isContainer) {
      if (!Check.haveKnoxAPI(ctx)) 
        throw new Exception("Knox API not available");
      ex = Container.getEAS(ctx);
      if (ex == null)
        throw new Exception("Knox container not available");
    } else {
		ex = edm.getExchangeAccountPolicy();
    }
    // Applied only from enterprise SDK level 5 with an account id; forwarding is set only when
    // allowEmailAdress is true, so false makes no call rather than disabling it.
    if ((edm.getEnterpriseSdkVer().ordinal() >= Version.ENTERPRISE_SDK_VERSION_5) && (accid != null))
    		{
    	edm.getEmailPolicy().allowEmailSettingsChange(allowSettingChange,accid);
    	if(allowEmailAdress)
    	{
    		edm.getEmailPolicy().setAllowEmailForwarding(email, allowEmailAdress);
    	}
    		}
    byte[] clientCert;
    // A requested certificate with null text leaves clientCert empty, so no certificate is
    // applied. Text that decodes to nothing, or a missing id, throws before any account change. An
    // empty array stands for "no certificate", so later checks test only its length.
    if (useCert && clientCertBase64 != null){
      clientCert = Base64.decode(clientCertBase64);
      if (clientCert == null || clientCert.length == 0) {
      	logger.e(clientCertBase64);
        throw new Exception("Could not set " + email + " certificate");
      }
      if (clientCertId == null || clientCertId.length() == 0)
        throw new Exception("Could not set " + email + " certificate");
    } else {
      clientCert = new byte[0];
    }
    // Keys to mark as managed on success; the update branch also adds the existing account's
    // email.
    Set<String> accountKeys = new HashSet<String>();
    if (email != null)
      accountKeys.add(email);
    if (domain != null)
      accountKeys.add(domain);
    if (server != null)
      accountKeys.add(server);
    if (Logger.isDebugEnabled())
    	logger.d("Configuring Exchange account: " + email + " " + user + " " + domain + " " + server );
    String accName;
    if (domain != null && domain.length() > 0)
      accName = new String(domain);
    else if (email != null && email.length() > 0) {
      int i = email.indexOf("@");
      if (i > 0 && i < email.length()-2)
        accName = new String(email.substring(i+1));
      else
        accName = new String(email);
    } else
      accName = new String(server);
    long id = ex.getAccountId(domain, user, server);
    // Fallback scan compares case-insensitively and takes the first account whose email matches or
    // whose display name equals accName.
    if (id < 0 && email != null) {
      Account[] list = ex.getAllEASAccounts();
      if (list != null) {
        for(Account account : list) {
        	logger.d("Checking account: " + account.mEmailAddress + " " + account.mDisplayName );
          if ((account.mEmailAddress != null && account.mEmailAddress.equalsIgnoreCase(email))
              || (account.mDisplayName != null && account.mDisplayName.equalsIgnoreCase(accName))) {
            id =  account.mId; 
            break;
          }
        }
      }
    }
    Account details = null;
    // Only a positive id is treated as an existing account.
    if (id > 0) {
        
      /*
       * Overwrite values
       */
      details = ex.getAccountDetails(id);
      if (details == null)
        throw new Exception("Could not get details for account " + id);
      if (details.mDisplayName != null) {
        String storedServer = retrieveServer(ctx, details.mDisplayName);
        String storedUser = retrieveUser(ctx, details.mDisplayName);
        String storedDomain = retrieveDomain(ctx, details.mDisplayName);
        // A null stored value, meaning this code never stored one for that name, never forces
        // recreation. Any case-insensitive difference deletes the account and sets id to -1 so the
        // create branch runs.
        if ((storedDomain != null && !storedDomain.equalsIgnoreCase(domain))
            || (storedServer != null && !storedServer.equalsIgnoreCase(server))
            || (storedUser != null && !storedUser.equalsIgnoreCase(user))) {
          logger.i("Removing and recreating " + details.mDisplayName + " EAS account");
          ex.deleteAccount(id);
          id = -1;
        }
      }
    }
      // Each setter failure throws, leaving the settings already applied in place; task and note
      // sync flags are kept from the current details.
      if (id > 0) {
	      if (details.mEmailAddress != null)
	        accountKeys.add(details.mEmailAddress);
        if (isDefault && !ex.setAsDefaultAccount(id)) 
	        throw new Exception("Could not set " + email + " as default account");
	      if (!ex.setDataSyncs(syncCalendar, syncContacts, details.mSyncTasks, details.mSyncNotes, id))
	        throw new Exception("Could not set " + email + " sync options");
	      // A null or empty password keeps the account's current password.
	      if (pwd != null && pwd.length() > 0 && !ex.setPassword(pwd, id))
	        throw new Exception("Could not set " + email + " Exchange account password");
	      if (!ex.setSSL(useSSL, id)) 
	        throw new Exception("Could not set " + email + " SSL");
	      if (useSSL) {
	        if (!ex.setAcceptAllCertificates(acceptAllCertificates, id)) 
	          throw new Exception("Could not set " + email + " AcceptAllCertificates");
	        // Certificate handling runs only with SSL. With useCert, a certificate is set only if
	        // content was given. Without it, ICS and later clear the certificate with nulls, while
	        // older versions pass the empty array and the given password.
	        if (useCert) {
	        	if(clientCert.length > 0)
	        		ex.setClientAuthCert(clientCert, clientCertPwd, id);
	        } else if (isICS) {
	          ex.setClientAuthCert(null, null, id);
	        } else {
	          ex.setClientAuthCert(clientCert, clientCertPwd, id);
	        }
	      }
        // Stored under the existing display name, the key read back by the retrieve calls above.
        if (details.mDisplayName != null) {
          storeUser(ctx, details.mDisplayName, user);
          storeServer(ctx, details.mDisplayName, server);
          storeDomain(ctx, details.mDisplayName, domain);
        }
    } else {
      // From SDK level 4 a pending account with the same email, user, domain and server is removed
      // first; failures there are only logged.
      if (edm.getEnterpriseSdkVer().ordinal() >= Version.ENTERPRISE_SDK_VERSION_4) 
        ExchangeActiveSyncV4.removePendingAccount(ex, 
            email, user, domain, server);
      if (!isICS) {
        // Pre-ICS overload; sync options, certificate and stored settings are applied only when
        // creation returned a non-negative id, and are keyed by accName.
        id = ex.addNewAccount(accName, email, user, domain, 3, 
            -2,  isDefault, user, 
            "12.1", null, 
            false, false, server, 
            useSSL,
            useSSL,
            acceptAllCertificates, pwd, null);
        if (id >= 0) {
          details = ex.getAccountDetails(id);
          ex.setDataSyncs(syncCalendar, syncContacts, 
              details.mSyncTasks, details.mSyncNotes, id);
          if (clientCert.length > 0)
            ex.setClientAuthCert(clientCert, clientCertPwd, id);
          storeUser(ctx, accName, user);
          storeServer(ctx, accName, server);
          storeDomain(ctx, accName, domain);
        }
      } else {
        // ICS overload takes the sync flags as 1/0 and the certificate directly, passing null for
        // an empty certificate or password.
        id = ex.addNewAccount(accName, email, user, domain, 3, 
            -2,  isDefault, user, 
            "12.1", null, 
            false, false, server, 
            useSSL,
            useSSL,
            acceptAllCertificates, pwd, null,
            480, 1080, 62, 
            -2, 0,
            0, 9,
            3,
            true, syncContacts?1:0, syncCalendar?1:0, 
            clientCert.length > 0 ? clientCert : null,
            clientCertPwd != null && clientCertPwd.length() > 0 ? clientCertPwd : null);
            storeUser(ctx, accName, user);
	          storeServer(ctx, accName, server);
	          storeDomain(ctx, accName, domain);
      }
      if (id < 0)
        throw new Exception("Could not create " + email + " Exchange account");
    }
    // Reached only on success, so failed calls never mark keys as managed.
    ex.sendAccountsChangedBroadcast();
    setManaged(ctx, accountKeys);
    // The email certificate category is cleared unless a certificate was requested without
    // content, so an id-only call keeps the recorded certificate; new content is then recorded.
    if (!useCert || clientCert.length > 0)
      CertificateInventory.clear(ctx, CertificateInventoryEntry.CERT_SAMSUNG_EMAIL);
    if (clientCert.length > 0)
      Security.addCertToInventory(ctx, CertificateInventoryEntry.CERT_SAMSUNG_EMAIL, clientCertId, clientCert, clientCertPwd);
  }

  /**
   * Clears all four preference files; apply writes each one asynchronously.
   */
  private static void clearManaged(Context ctx) {
      SharedPreferences preference = ctx.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = preference.edit();
      edit.clear();
      edit.apply();
      preference = ctx.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
      edit = preference.edit();
      edit.clear();
      edit.apply();
      preference = ctx.getSharedPreferences(PREFS_SERVERS, Context.MODE_PRIVATE);
      edit = preference.edit();
      edit.clear();
      edit.apply();
      preference = ctx.getSharedPreferences(PREFS_DOMAINS, Context.MODE_PRIVATE);
      edit = preference.edit();
      edit.clear();
      edit.apply();
  }
  private static void setManaged(Context ctx, Set<String> accountKeys) {
	    SharedPreferences preference = ctx.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = preference.edit();
	    for(String key : accountKeys) {
	      // Keys of four characters or fewer are not recorded; for example the domain "corp" is
	      // skipped while "corp.example" is stored.
	      if (key.length() > 4)
	        edit.putBoolean(key, true);
	    }
	    edit.apply();
	  }

  /**
   * Returns true as soon as any one key is marked.
   */
  private static boolean isManaged(Context ctx, Set<String> accountKeys) {
    boolean managed = false;
    SharedPreferences preference = ctx.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
    for(String key : accountKeys) {
      if (preference.getBoolean(key, false)) {
        managed = true;
        break;
      }
    }
    return managed;
  }

  /**
   * Collects accounts from the device and, when available, the container; container errors are
   * logged and ignored. If none is managed, including when there are no accounts, managed state
   * and the email certificate category are cleared.
   */
  public static void refreshCertInventory(Context ctx) {
    try {
      EnterpriseDeviceManager edm = (EnterpriseDeviceManager) 
          ctx.getSystemService("enterprise_policy");
      ExchangeAccountPolicy ex = edm.getExchangeAccountPolicy();
      boolean haveOneManaged = false;
      Account[] array = ex.getAllEASAccounts();
      ArrayList<Account> allAccounts = new ArrayList<Account>();
      if (array != null) {
        for(Account account : array) {
          allAccounts.add(account);
        }
      }
      try { 
        if (Check.haveKnoxAPI(ctx)) {
          ex = Container.getEAS(ctx);
          if (ex != null) {
            array = ex.getAllEASAccounts();
            if (array != null) {
              for(Account account : array) {
                allAccounts.add(account);
              }
            }        
          }
        }
      } catch(Exception ee) {
        logger.w("", ee);
      }
      for(Account account : allAccounts) {
        Set<String> accountKeys = new HashSet<String>();
        if (account.mDisplayName != null)
          accountKeys.add(account.mDisplayName);
        if (account.mEmailAddress != null)
          accountKeys.add(account.mEmailAddress);
        if (isManaged(ctx, accountKeys)) {
          haveOneManaged = true;
          break;
        }
      }
      if (!haveOneManaged) {
        clearManaged(ctx);
        CertificateInventory.clear(ctx, CertificateInventoryEntry.CERT_SAMSUNG_EMAIL);
      }
    } catch(Exception ee) {
      logger.w("", ee);
    }
  }
  /**
   * Each store helper writes one string under the account name; the retrieve helpers return null
   * when nothing is stored.
   */
  private static void storeUser(Context ctx, String accountName, String userName) {
    SharedPreferences preference = ctx.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preference.edit();
    edit.putString(accountName, userName);
    edit.apply();
  }
  private static void storeDomain(Context ctx, String accountName, String domainName) {
      SharedPreferences preference = ctx.getSharedPreferences(PREFS_DOMAINS, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = preference.edit();
      edit.putString(accountName, domainName);
      edit.apply();
  }
    private static String retrieveUser(Context ctx, String accountName) {
    SharedPreferences preference = ctx.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
    return preference.getString(accountName, null);
  }
  private static void storeServer(Context ctx, String accountName, String serverName) {
      SharedPreferences preference = ctx.getSharedPreferences(PREFS_SERVERS, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = preference.edit();
      edit.putString(accountName, serverName);
      edit.apply();
    }

    private static String retrieveServer(Context ctx, String accountName) {
      SharedPreferences preference = ctx.getSharedPreferences(PREFS_SERVERS, Context.MODE_PRIVATE);
      return preference.getString(accountName, null);
    }
    private static String retrieveDomain(Context ctx, String accountName) {
      SharedPreferences preference = ctx.getSharedPreferences(PREFS_DOMAINS, Context.MODE_PRIVATE);
      return preference.getString(accountName, null);
    }
  
  /**
   * Calls configure with fixed sample values: container mode, SSL with all certificates accepted
   * and no client certificate. Any error is logged.
   */
  public static void test(Context ctx) {
    try {
      configure(ctx, "test@corp.example", "test", "corp", "mobile.corp.example", "test", 
          true, true, true, 
          true, false, 
          false, null, null, "", true, false, null, false);
    } catch(Exception e) {
      logger.e("", e);
    }
  }
}
