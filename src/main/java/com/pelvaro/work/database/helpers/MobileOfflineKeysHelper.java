/*
 * Queries and deletes rows of the MobileOfflineKeys table, keyed by profileID and vaultName, and
 * builds EncryptionSecrets from the stored blobs. The two cursor getters log a row count and feed
 * the secret getters. Those getters read the Secret1, Secret2 and GeneralSecret blobs and pass
 * them, with the profile and vault, to EncryptionSecrets.createFromEncryptedData. Deletions go by
 * vault, by profile, or over the whole table.
 */
package com.pelvaro.work.database.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.MAM.encryption.EncryptionSecrets;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class MobileOfflineKeysHelper {
	
	/**
	 * Shared by every method here. The lines it writes contain only vault names and counts, never
	 * blob contents.
	 */
	private static final Logger m_logger = Logger.getLogger(MobileOfflineKeysHelper.class);
	
	/**
	 * The caller must close the cursor. The vault name is bound into the filter as an argument but
	 * concatenated into the log line.
	 */
	public static Cursor getMamOfflineKey(AndroidDatabaseHelper db, int profileId, String vaultName) {
        String where = "profileID = ? AND vaultName = ?";
        Cursor ret = db.getDatabase().query("MobileOfflineKeys", null, where, new String[] {String.valueOf(profileId), vaultName}, null, null, null);

        // Log after the query, to be able to know how many rows are returned.
        m_logger.i("Got " + vaultName + ", ret " + ret.getCount());

        return ret;
    }


    /**
     * Returns every key row of every profile, and the caller closes the cursor.
     */
    public static Cursor getMamOfflineKeys(AndroidDatabaseHelper db) {
        Cursor ret = db.getDatabase().query("MobileOfflineKeys", null, null, null, null, null, null);

        // Log after the query, to be able to know how many rows are returned.
        m_logger.i("Got ret " + ret.getCount());

        return ret;
    }
    
    /**
     * Returns the count from SQLiteDatabase.delete, which is 0 when no row matched.
     */
    public static int deleteOfflineKey(AndroidDatabaseHelper db, int profileId, String vaultName) {
    	String where = "profileID = ? AND vaultName = ?";
        int ret = db.getDatabase().delete("MobileOfflineKeys", where, new String[] {String.valueOf(profileId), vaultName});

        m_logger.i("Deleted " + vaultName + ", ret " + ret);
        return ret;
    }
    
    /**
     * Removes every vault row for the profile without logging.
     */
    public static int deleteOfflineKeys(AndroidDatabaseHelper db, int profileId) {
    	String where = "profileID = ?";
        return db.getDatabase().delete("MobileOfflineKeys", where, new String[] {String.valueOf(profileId)});
    }
    
    /**
     * Reads only the GeneralSecret blob of the first row whose vault name equals pkgName, and
     * returns null when there is no such row.
     */
    public static byte[] getRandomSecret(AndroidDatabaseHelper db, int profileid, String pkgName) {
        byte[] randromsecret = null;
        Cursor c = getMamOfflineKey(db, profileid, pkgName);
        if (c.moveToFirst()) {
        	randromsecret = c.getBlob(c.getColumnIndex("GeneralSecret"));
        }
        
        c.close();
        
        return randromsecret;
    }
   
    /**
     * Returns null when no row matches. Otherwise it returns whatever createFromEncryptedData
     * builds from the three blobs, with the profile and vault passed along.
     */
    public static EncryptionSecrets getSecretsFromOfflineKeyDB(AndroidDatabaseHelper db, int profileid, String vaultname) {
    	EncryptionSecrets secrets = null;
    	
    	Cursor offlinekeycursor = MobileOfflineKeysHelper.getMamOfflineKey(db, profileid, vaultname);   
    	if(offlinekeycursor.moveToFirst())
    	{
			secrets = EncryptionSecrets.createFromEncryptedData(offlinekeycursor.getBlob(offlinekeycursor.getColumnIndex("Secret1")),
					offlinekeycursor.getBlob(offlinekeycursor.getColumnIndex("Secret2")),
    				offlinekeycursor.getBlob(offlinekeycursor.getColumnIndex("GeneralSecret")),
    				profileid, vaultname);
    	}
    	
		offlinekeycursor.close();
		
		return secrets;
    }
    
    public static EncryptionSecrets [] getAllSecretsFromOfflineKeyDB(AndroidDatabaseHelper db){
    	List<EncryptionSecrets> secretsList = new ArrayList<EncryptionSecrets>();
    	
    	Cursor offlinekeycursor = MobileOfflineKeysHelper.getMamOfflineKeys(db);
    	
    	// Column indexes are looked up once before the loop, because every row of the cursor
    	// shares the same column layout.
    	if (offlinekeycursor.moveToFirst()) { 
			int indexProfileId = offlinekeycursor.getColumnIndex("profileID");
			int indexVaultName = offlinekeycursor.getColumnIndex("vaultName");
			int indexSecret1 = offlinekeycursor.getColumnIndex("Secret1");
			int indexSecret2 = offlinekeycursor.getColumnIndex("Secret2");
			int indexRandomSecret = offlinekeycursor.getColumnIndex("GeneralSecret");

			// moveToFirst has already placed the cursor on the first row, so the loop reads each
			// row and then advances until isAfterLast.
			while (!offlinekeycursor.isAfterLast()) {
			    EncryptionSecrets secrets = EncryptionSecrets.createFromEncryptedData(offlinekeycursor.getBlob(indexSecret1),
						offlinekeycursor.getBlob(indexSecret2),
						offlinekeycursor.getBlob(indexRandomSecret),
						offlinekeycursor.getInt(indexProfileId), 
						offlinekeycursor.getString(indexVaultName));

                // A null result drops that row, so the array can be shorter than the row count.
                // For example, three rows with one null result give two entries.
                if (secrets != null) {
                    secretsList.add(secrets);
                }

			    offlinekeycursor.moveToNext();
			}
    	}
    	
    	offlinekeycursor.close();
    	
    	// With no rows, or no usable rows, the result is an empty array rather than null.
    	EncryptionSecrets [] ret = new EncryptionSecrets[secretsList.size()];
    	secretsList.toArray(ret);
		
		return ret;
    }
    
    /**
     * Removes all of the profile's key rows on a raw SQLiteDatabase handle, with no logging.
     */
    public static void onDeleteProfile(SQLiteDatabase db, int profileId) {
        String where = "profileID = ?";
        db.delete("MobileOfflineKeys", where, new String [] {Long.toString(profileId)});
    }

    public static void deleteAllOfflineKeys(AndroidDatabaseHelper db) {
        // The where clause "1" is true for every row, so all rows are removed and delete reports
        // how many.
        int nDeleted = db.getDatabase().delete("MobileOfflineKeys", "1", null);
        m_logger.i("Deleted " + nDeleted + " rows from offline keys");
    }

}
