// Stand-in for the Samsung enterprise SDK (device firmware): DeviceAccountPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import java.util.ArrayList;

public class DeviceAccountPolicy extends PolicyState {
    public DeviceAccountPolicy(String scope) { super(scope); }
    public String[] getSupportedAccountTypes() { return new String[] { "com.google", "com.android.exchange", "com.android.email" }; }
    public boolean addAccountsToAdditionBlackList(String type, ArrayList<String> accounts) { return addAll("additionBlackList." + type, accounts); }
    public boolean addAccountsToAdditionWhiteList(String type, ArrayList<String> accounts) { return addAll("additionWhiteList." + type, accounts); }
    public boolean addAccountsToRemovalBlackList(String type, ArrayList<String> accounts) { return addAll("removalBlackList." + type, accounts); }
    public boolean addAccountsToRemovalWhiteList(String type, ArrayList<String> accounts) { return addAll("removalWhiteList." + type, accounts); }
    public boolean removeAccountsFromAdditionBlackList(String type, ArrayList<String> accounts) { return removeAll("additionBlackList." + type, accounts); }
    public boolean removeAccountsFromAdditionWhiteList(String type, ArrayList<String> accounts) { return removeAll("additionWhiteList." + type, accounts); }
    public boolean removeAccountsFromRemovalBlackList(String type, ArrayList<String> accounts) { return removeAll("removalBlackList." + type, accounts); }
    public boolean removeAccountsFromRemovalWhiteList(String type, ArrayList<String> accounts) { return removeAll("removalWhiteList." + type, accounts); }
    public boolean clearAccountsFromAdditionBlackList(String type) { return clear("additionBlackList." + type); }
    public boolean clearAccountsFromAdditionWhiteList(String type) { return clear("additionWhiteList." + type); }
    public boolean clearAccountsFromAdditionList(String type) { return clear("additionBlackList." + type) && clear("additionWhiteList." + type); }
    public boolean clearAccountsFromRemovalBlackList(String type) { return clear("removalBlackList." + type); }
    public boolean clearAccountsFromRemovalWhiteList(String type) { return clear("removalWhiteList." + type); }
    public boolean clearAccountsFromRemovalList(String type) { return clear("removalBlackList." + type) && clear("removalWhiteList." + type); }
}
