package com.tellelin.avenger.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/***
 * ConfigApn adds, updates or deletes an APN entry in the telephony carriers table.<br/><br/>
 */
public class ConfigApn {

    /**
     * Colonne "NAME"
     */
    private static final int NOM_APN = 1;

    /**
     * ArrayList contenant les clés des APN
     */
    private ArrayList<String> clesApn = null;

    /**
     * ArrayList contenant la valeur des clés APN
     */
    private ArrayList<String> valeurApn = null;

    /**
     * Contexte de l'application 
     */
    private Context mCont;

    /**
     * Instance de l'objet TelephonyManager
     */
    private static TelephonyManager telManager;

    /**
     * Colonnes lues dans la table des APN
     */
    private static final String[] sProjection =
        new String[] {
            Carriers._ID, // 0
            Carriers.NAME, // 1
            Carriers.APN, // 2
            Carriers.PROXY, // 3
            Carriers.PORT, // 4
            Carriers.USER, // 5
            Carriers.SERVER, // 6
            Carriers.PASSWORD, // 7
            Carriers.MMSC, // 8
            Carriers.MCC, // 9
            Carriers.MNC, // 10
            Carriers.NUMERIC, // 11
            Carriers.MMSPROXY, // 12
            Carriers.MMSPORT, // 13
            Carriers.AUTH_TYPE, // 14
            Carriers.TYPE // 15 
        };

    private Cursor mCursor;

    private String mApnType;

    private String mAuthVal;

    private String mMmsPort;

    private String mMmsProxy;

    private String mMmsc;

    private String mServer;

    private String mPort;

    private String mProxy;

    private String mPassword;

    private String mUser;

    private String mApn;

    private String mName;

    /***
     * Class constructor
     * 
     * @param cles : ArrayList containing the keys to configure the APN
     * @param valeur : ArrayList containing the values of the APN keys
     * @param cont : Application context
     * @param getTelephonyManager : Instance on the object TelephonyManager
     */
    public ConfigApn(ArrayList<String> cles, ArrayList<String> valeur,
        Context cont, TelephonyManager getTelephonyManager) {
        // The lists are kept by reference, not copied. configure() removes entries from the key
        // list, so the caller's list is changed too.
        clesApn = cles;
        valeurApn = valeur;
        mCont = cont;
        // This field is static, so every instance uses the manager passed to the most recently
        // built ConfigApn.
        telManager = getTelephonyManager;
    }

    /***
     * Service configuration method by DM
     * 
     * @return Code d'erreur 0 si la procédure d' installation c'est bien passée
     */
    public int configure() {

        boolean nameFound = false;
        boolean ajout;

        int ret = 0;

        // The first value chooses the mode: "delete" removes the APN, and any other value adds or
        // updates it. An empty value list throws here.
        if (valeurApn.get(0).equals("delete")) {
            ajout = false;
        } else {
            ajout = true;
        }

        if (ajout) {
            // The key at index NOM_APN (1) is the APN name itself, not a key. It is kept as mName
            // and taken out of the key list so the lookups below do not treat it as a setting.
            for (int i = 0; i < clesApn.size(); i++) {
                if (i == NOM_APN) {
                    mName = clesApn.get(i);
                    clesApn.remove(i);
                }
            }

            // These two entries are grouping keys that map to no column, so they are dropped from
            // the key list.
            for (int i = 0; i < clesApn.size(); i++) {
                if (clesApn.get(i).equals("CM_GPRSentries")
                    || clesApn.get(i).equals("DevSpecificCellular")) {
                    clesApn.remove(i);
                    i--;
                }
            }

            clesApn.get(0);
            valeurApn.get(0);

            // Each recognised key takes the value at the same index. Unknown keys are ignored. A
            // key that is absent leaves its field null, or holding the value from an earlier
            // configure() on this instance.
            for (int i = 0; i < clesApn.size(); i++) {
                if (clesApn.get(i).equals("UserName")) {
                    mUser = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("Password")) {
                    mPassword = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("GPRSInfoAccessPointName")) {
                    mApn = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("Proxy")) {
                    mProxy = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("ProxyPort")) {
                    mPort = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("Server")) {
                    mServer = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("MMSC")) {
                    mMmsc = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("MMSProxy")) {
                    mMmsProxy = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("MMSPort")) {
                    mMmsPort = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("APNType")) {
                    mApnType = valeurApn.get(i);
                }
                if (clesApn.get(i).equals("AuthType")) {
                    mAuthVal = valeurApn.get(i);
                }
            }

            String id = "";
            mCursor = mCont.getContentResolver().query(
                Carriers.CONTENT_URI, sProjection, null, null, null);
            int cpt = 0;

            // Columns are looked up by name, so the order of sProjection does not matter here.
            int nameColumn = mCursor.getColumnIndex(Carriers.NAME);
            int idColumn = mCursor.getColumnIndex(Carriers._ID);

            // Every row is scanned. If several rows share the name, id ends up as the _id of the
            // last one.
            if (mCursor.moveToFirst()) {
                do {
                    String name = mCursor.getString(nameColumn);
                    if (name.equals(mName)) {
                        id = mCursor.getString(idColumn);
                        nameFound = true;
                    }
                    cpt++;
                } while (mCursor.moveToNext()); // move to next row in the table
            }
            mCursor.close();

            // getSimOperator() returns MCC followed by MNC. The MCC is always 3 digits and the
            // rest is the MNC, e.g. "12345" gives mcc "123" and mnc "45". A SIM that is not ready
            // gives an empty string, hence an empty mcc and mnc.
            String op = netOpe();
            String mnc = op.length() >= 3 ? op.substring(3) : "";
            String mcc = op.length() >= 3 ? op.substring(0, 3) : op;

            ContentValues values = new ContentValues();

            values.put(Carriers.NAME, mName);
            values.put(Carriers.APN, mApn);
            values.put(Carriers.USER, mUser);
            values.put(Carriers.PASSWORD, mPassword);
            values.put(Carriers.MCC, mcc);
            values.put(Carriers.MNC, mnc);
            // NUMERIC stores the whole MCC+MNC string, unsplit.
            values.put(Carriers.NUMERIC, netOpe());
            values.put(Carriers.PROXY, mProxy);
            values.put(Carriers.PORT, mPort);
            values.put(Carriers.SERVER, mServer);
            values.put(Carriers.MMSC, mMmsc);
            values.put(Carriers.MMSPROXY, mMmsProxy);
            values.put(Carriers.MMSPORT, mMmsPort);
            values.put(Carriers.TYPE, mApnType);
            // AuthType must be a decimal integer. If it is missing or not numeric, parseInt throws
            // before anything is written to the table.
            values.put(
                Carriers.AUTH_TYPE, Integer.parseInt(mAuthVal));

            // An existing row with the same name is updated in place, so no duplicate is created.
            // Otherwise a new row is inserted.
            if (nameFound) {
                final String where = "_id = " + id;
                mCont.getContentResolver().update(
                    Carriers.CONTENT_URI, values, where, null);
            } else {
                mCont.getContentResolver().insert(Carriers.CONTENT_URI, values);
            }

        } else // delete
        {
            mCursor = mCont.getContentResolver().query(
                Carriers.CONTENT_URI, sProjection, null, null, null);
            int cpt = 0;

            int nameColumn = mCursor.getColumnIndex(Carriers.NAME);
            int idColumn = mCursor.getColumnIndex(Carriers._ID);

            // In delete mode the name is read from index NOM_APN and is not removed from the key
            // list.
            for (int i = 0; i < clesApn.size(); i++) {
                if (i == NOM_APN) {
                    mName = clesApn.get(i);
                }
            }

            if (mCursor.moveToFirst()) {
                do {
                    String name = mCursor.getString(nameColumn);
                    // Every row whose name matches is deleted, not just the first.
                    if (name.equals(mName)) {
                        // Suppression
                        String id = mCursor.getString(idColumn);
                        final String where = "_id = " + id;
                        mCont.getContentResolver().delete(
                            Carriers.CONTENT_URI, where, null);
                    }
                    cpt++;
                } while (mCursor.moveToNext()); // move to next row in the table
            }
            mCursor.close();
        }

        // This is always 0. Failures reach the caller as exceptions, not as a return code.
        return ret;

    }

    /***
     * Method return the MCC and the MNC of the SIM card
     * 
     * @return MCC and MNC of the operator
     */
    private String netOpe() {
        return telManager.getSimOperator();
    }

    /***
     * Carriers
     *
     */
    public static final class Carriers implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
        	Uri.parse("content://telephony/carriers");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER =
                "name ASC";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NAME = "name";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String APN = "apn";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PROXY = "proxy";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PORT = "port";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MMSPROXY = "mmsproxy";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MMSPORT = "mmsport";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String USER = "user";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String SERVER = "server";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PASSWORD = "password";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MMSC = "mmsc";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MCC = "mcc";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MNC = "mnc";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NUMERIC = "numeric";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TYPE = "type";

        /**
         * Authentication type.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String AUTH_TYPE = "authtype";
    }
}
