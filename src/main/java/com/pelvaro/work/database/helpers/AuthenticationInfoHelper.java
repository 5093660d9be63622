/*
 * Stores offline sign-in data for each profile in the AuthenticationInfo table: a random number,
 * that number encrypted with a key derived from the password, and an updated timestamp.
 * insertMAMAuthInfo first creates the row with both numbers set to zero. updatePassword then draws
 * a fresh random number, encrypts it through generateEncryptedRandomNumber and writes both values.
 * authenticate reads the stored pair back, encrypts the stored random number again with the
 * offered password and compares the result with the stored encrypted value. Every read and update
 * selects on profileId, and the readers return 0 when no row matches.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.AuthenticationInfo;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Deprecated
public class AuthenticationInfoHelper {

	/**
	 * Stamps the profile's row with the current time in milliseconds. Like every update here, it
	 * changes nothing if insertMAMAuthInfo has not yet created a row for the profile.
	 */
	public static void updateMAMLogOnOffTime (AndroidDatabaseHelper dbHelper, int profileRowID){
		ContentValues values = new ContentValues();
		values.put("updated", Calendar.getInstance().getTimeInMillis());
		String where = "profileId = ?";
		dbHelper.getDatabase().update("AuthenticationInfo", values, where, new String[]{String.valueOf(profileRowID)});	
	}
	
	public static void insertMAMAuthInfo (AndroidDatabaseHelper dbHelper, int profileRowID)
	{
		// No row is ever created for the INVALID_ROW_ID placeholder (-1). The two zero numbers
		// stay until updatePassword replaces them.
		if (profileRowID != Constants.INVALID_ROW_ID)
		{
			ContentValues values = new ContentValues();
			values.put("profileId", profileRowID);
			values.put("updated", Calendar.getInstance().getTimeInMillis());
			values.put("randomNumber", 0);
			values.put("encryptedRandomNumber", 0);
			dbHelper.getDatabase().insert("AuthenticationInfo", null, values);
		}
	}
	
	public static void setEncryptedRandomNumbersForOfflineMAMAuth(AndroidDatabaseHelper dbHelper, int profileRowID, int randomNumber, int encryptedRandomNumber)
	{
		setEncryptedRandomNumbersForOfflineMAMAuth(dbHelper.getDatabase(), profileRowID, randomNumber, encryptedRandomNumber);
	}

	/**
	 * Overwrites both numbers in the profile's existing row. The pair must come from one
	 * generateEncryptedRandomNumber call, or authenticate will return false for the right
	 * password.
	 */
	public static void setEncryptedRandomNumbersForOfflineMAMAuth(SQLiteDatabase db, int profileRowID, int randomNumber, int encryptedRandomNumber)
	{
		ContentValues values = new ContentValues();
		values.put("randomNumber", randomNumber);
		values.put("encryptedRandomNumber", encryptedRandomNumber);
		String where = "profileId = ?";
		db.update("AuthenticationInfo", values, where, new String[]{String.valueOf(profileRowID)});
	}
	
	/**
	 * Returns the value from the first matching row, or 0 when the profile has no row.
	 */
	public static int getEncryptedRandomNumberForOfflineMAMAuth(AndroidDatabaseHelper mDb, int profileRowId)
    {
        int encryptedRandomNumber = 0;
        String where = "profileId = ?";
        String columns[] = new String[] { "encryptedRandomNumber" };
        Cursor cursor = mDb.getDatabase().query("AuthenticationInfo", columns, where, new String[] { Integer.toString(profileRowId) }, null, null, null);
        if (cursor.moveToFirst())
            encryptedRandomNumber = cursor.getInt(cursor.getColumnIndex("encryptedRandomNumber"));
        cursor.close();
        return encryptedRandomNumber;
    }
	
	/**
	 * Uses the same lookup as the encrypted reader and also falls back to 0 when no row exists.
	 */
	public static int getRandomNumberForOfflineMAMAuth(AndroidDatabaseHelper mDb, int profileRowId)
    {
        int randomNumber = 0;
        String where = "profileId = ?";
        String columns[] = new String[] { "randomNumber" };
        Cursor cursor = mDb.getDatabase().query("AuthenticationInfo", columns, where, new String[] { Integer.toString(profileRowId) }, null, null, null);
        if (cursor.moveToFirst())
            randomNumber = cursor.getInt(cursor.getColumnIndex("randomNumber"));
        cursor.close();
        return randomNumber;
    }
	
	public static AuthenticationInfo get(AndroidDatabaseHelper helper, int profileRowId)
	{
		return AuthenticationInfo.getAuthenticationInfo(helper, profileRowId);
	}
	
	/**
	 * Returns 0 when no row exists, which is also the value clearLoginData writes, so the two
	 * cases read the same.
	 */
	public static long getLastUpdatedTime(AndroidDatabaseHelper mDb, int profileRowId)
    {
        long lastUpdatedTime = 0;
        String where = "profileId = ?";
        String columns[] = new String[] { "updated" };
        Cursor cursor = mDb.getDatabase().query("AuthenticationInfo", columns, where, new String[] { Integer.toString(profileRowId) }, null, null, null);
        if (cursor.moveToFirst())
            lastUpdatedTime = cursor.getLong(cursor.getColumnIndex("updated"));
        cursor.close();
        return lastUpdatedTime;
    }
	
    protected static void onDeleteProfile(SQLiteDatabase db, int profileRowID)
    {
        String where = "profileId = ?";
        db.delete("AuthenticationInfo", where, new String[] { Long.toString(profileRowID) });
    }
    
    /**
     * Both reads fall back to 0 when the profile has no row. The check holds because encryption is
     * deterministic: the same password and random number always give the same int.
     */
    public static boolean authenticate(String password, AndroidDatabaseHelper dbHelper, int profileId) {
    	final int storedEncrytedRandomNumber = getEncryptedRandomNumberForOfflineMAMAuth(dbHelper, profileId);
    	final int randomNumber = getRandomNumberForOfflineMAMAuth(dbHelper, profileId);
    	
    	int genratedEncryptedRandomNumber = generateEncryptedRandomNumber(password, randomNumber);
    	return (storedEncrytedRandomNumber == genratedEncryptedRandomNumber);
    }
    
    /**
     * Returns 0 when any of the caught exceptions occurs; each is printed and the result is left
     * at its initial value.
     */
    public static int generateEncryptedRandomNumber(String password, int randomNumber) {
		int encyptedRandomNumber = 0;
    	
    	try {
    		// Generate AES key for encrypting the random number
    		byte[] key = password.getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			// SHA-1 yields 20 bytes; keeping the first 16 gives the 128-bit length that AES
			// accepts.
			key = Arrays.copyOf(key, 16); // use only first 128 bit
			SecretKey secretKey = new SecretKeySpec(key, "AES");
			
			// Encrypt random number
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(key));
			// The int is written as 4 big-endian bytes, so 1 becomes 00 00 00 01. PKCS5 padding
			// fills these to one 16-byte block, and getInt keeps only the first 4 of the 16
			// ciphertext bytes.
			byte[] result = cipher.doFinal(ByteBuffer.allocate(4).putInt(randomNumber).array());
			encyptedRandomNumber = ByteBuffer.wrap(result).getInt();
			
			Arrays.fill(result, (byte) 0x00);	// Clear bytes result from memory
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e){
			e.printStackTrace();
		}
    	
    	return encyptedRandomNumber;
    }
    
    public static void updatePassword(AndroidDatabaseHelper dbHelper, int profileId, String password) {
    	updatePassword(dbHelper.getDatabase(), profileId, password);
    }
    
    /**
     * Each call draws a new random number from WorxCrypto.nextRandomInt, so setting the same
     * password twice stores a different pair each time.
     */
    public static void updatePassword(SQLiteDatabase db, int profileId, String password) {
         int randomNumber = WorxCrypto.nextRandomInt();
         int encryptedRandomNumber = generateEncryptedRandomNumber(password, randomNumber);        
         setEncryptedRandomNumbersForOfflineMAMAuth(db, profileId, randomNumber, encryptedRandomNumber);
    }

    /**
     * Resets only the timestamp; the stored numbers stay, so authenticate still accepts the
     * password afterwards.
     */
    public static void clearLoginData(AndroidDatabaseHelper dbHelper, int profileRowID)
    {
        ContentValues values = new ContentValues();
        values.put("updated", 0);
        String where = "profileId = ?";
        dbHelper.getDatabase().update("AuthenticationInfo", values, where, new String[] { String.valueOf(profileRowID) });
    }
}
