/*
 * Holds the string keys under which activities put and read intent extras for authentication
 * results, server address and type, account row ids, preference fragments and user login input.
 */
package com.pelvaro.work.common;

public class Constants
{

    public static final String AG_AUTH_RESULT_KEY = "agAuthResultKey";
    public static final String NETWORK_LOCATION   = "networkLocation";
    public static final String SERVER_ADDRESS_INTENT_KEY = "serverAddressIntentKey";

    /**
     * LaunchIntentClient puts a ServerType name under this key; sender and receiver have to agree
     * on the string values, not on the field names.
     */
    public static final String TYPE_OF_SERVER_INTENT_KEY = "typeOfServerIntentKey";

    public static final String SERVER_TYPE_INTENT_KEY = "serverTypeIntentKey";

    // DB row Id for the account to pass in intent
    public static final String ACCOUNT_DB_ROW_ID_INTENT_KEY = "accountDBRowIdIntentKey";

    public static final String PREFERENCE_ACTIVITY_FRAGMENT_KEY = "preferenceActivityFragementKey";

    //user login input key
    public static final String USER_INPUT_USERNAME_INTENT_KEY = "userInputUsernameIntentKey";
    public static final String USER_INPUT_PASSWORD_INTENT_KEY = "userInputPasswordIntentKey";
    public static final String USER_INPUT_EMAIL_OR_SERVER_ADDRESS_INTENT_KEY = "userInputEmailOrServerAddressIntentKey";
}
