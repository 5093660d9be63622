/*
 * Looks up and deletes rows of GatewaysTable and turns matching rows into Gateway objects through
 * Gateway.createFromCursor. Lookups by address match on part of GatewayAddress across all
 * profiles, while getAllGateways selects only the rows of one profile.
 */
package com.pelvaro.work.database.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Gateway;

import java.util.ArrayList;
import java.util.Collection;

/** 
 * Gateway table updates
 * 
 */
public class GatewayHelper {
	protected static void onDeleteProfile(SQLiteDatabase db, int profileRowID) {
		String where = "profileId = ?";
		db.delete("GatewaysTable", where, new String[]{Long.toString(profileRowID)});	
	}
	
	public static Cursor getGatewayByAddress(AndroidDatabaseHelper dbHelper, String agAddress){
		// LIKE with % on both sides matches anywhere in the address, so "10.0.0" finds every
		// address containing it. A % or _ inside agAddress also acts as a wildcard.
		String where = "GatewayAddress LIKE ?";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The cursor is returned open, and the caller must close it.
		return db.query("GatewaysTable", null, where, new String[]{"%" + agAddress + "%"}, null, null, null);
	}
	
	/**
	 * Uses only the first matching row and returns null when nothing matches.
	 */
	public static Gateway getGateway(AndroidDatabaseHelper dbHelper, String agAddress){
		Gateway retAgRecord = null;
		Cursor cursor = getGatewayByAddress(dbHelper, agAddress);                       
		if(cursor.moveToFirst()){
			retAgRecord = Gateway.createFromCursor(dbHelper, cursor);
		} 
		cursor.close();
		return retAgRecord;
	}
	
    public static Collection<Gateway> getAllGateways(AndroidDatabaseHelper dbHelper, int profileRowID) {
    	Collection<Gateway> retGWs = new ArrayList<Gateway>();
    	String where = "profileId = ?";
    	Cursor cursor = null;
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        
    	// The finally block closes the cursor even if createFromCursor throws partway through the
    	// rows. The do-while runs only after moveToFirst has confirmed there is at least one row.
    	try {
    		cursor = db.query("GatewaysTable", null,
                    where, new String[]{Long.toString(profileRowID)}, null, null, null);
    		
    		if(cursor.moveToFirst()){
        		do{
        			Gateway gw = Gateway.createFromCursor(dbHelper, cursor);
        			retGWs.add(gw);        			
        		} while(cursor.moveToNext());
        	} 
    	}
    	finally {
    		if(cursor != null){
        		cursor.close();
        	}
    	}
    	
        return retGWs;
    }
}
