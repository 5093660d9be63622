/*
 * Builds the SQL CREATE TABLE statements for the app's local tables and reads and writes those
 * tables through the app's content provider. The static create* methods return DDL strings that
 * TellelinDatabaseHelper.onCreate runs when the database file is first created. Every data method
 * builds its target by appending a table name to ContentProviderDb.CONTENT_URI and then calls the
 * ContentResolver. Instance methods use the Context passed to the constructor, while static
 * methods take a Context argument. Query methods close their cursor themselves and return 0, true
 * or null when nothing matches. Policy rows in several tables are tied together by dcpId and by
 * the shared container-id column.
 */
package com.tellelin.avenger.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tellelin.avenger.android.policy.PolicyLibrary;
import com.tellelin.avenger.android.policy.PolicyPrivileges;
import com.tellelin.avenger.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbAdapter{


	
	/**
	 * Supplies the ContentResolver for the instance methods only; the static methods ignore it and
	 * use the Context they are given.
	 */
	private  Context context;
	
	
	  public static final String TABLE_AUTOSYNC = "AutoSync";
	  public static final String AUTOSYNC_ROWID = "rowId";
	  public static final String AUTOSYNC_USERID = "userId";
	  
	  public static final String TABLE_DOWNLOAD_QUEUE = "DownloadQueue";
	  public static final String DOWNLOAD_QUEUE_ROW_ID = "rowId";
	  public static final String DOWNLOAD_QUEUE_DOCUMENT_ID = "documentId";
	  public static final String DOWNLOAD_QUEUE_FILE_EXIST_CHECK = "isFileExistCheck";
	  
	  
	  /**
	   * Column name used by the DocumentControlPolicy, relation, sub-library, classification-tag,
	   * time-to-live, privilege and document-tag DDL and queries; the string is stored as spelled,
	   * so changing it changes the on-disk schema.
	   */
	  private static final String CONTAINER_containerId = "contatiner_id";
	  private static final String CONTAINER_containerType = "contatinerType";
	  private static final String CONTAINER_schemaVersion = "schemaVersion";
	
	
	  private static final String DCP_rid = "rid";
	  private static final String DCP_name = "name";
	  private static final String DCP_lastmodified = "lastmodified";
	  private static final String DCP_entityId = "entityID";
	  
	  
	  private static final String SUBLIBRARY_SubLibraryId = "SubLibraryId";
	  private static final String SUBLIBRARY_isIncludeSubsites = "isIncludeSubsites";
	  private static final String SUBLIBRARY_path = "path";
	  private static final String SUBLIBRARY_EntityId = "EntityId";
	  
	  private static final String EDPR_Id = "EDPR_Id";
	  private static final String EDPR_EntityId = "EntityId";
	  private static final String EDPR_dcpId = "EDPR_dcpId";
	  
	  private static final String POLICYCLASSIFICATIONTAG_PolicyClassificationTagId = "PolicyClassificationTagId";
	  private static final String POLICYCLASSIFICATIONTAG_name = "name";
	  private static final String POLICYCLASSIFICATIONTAG_value = "value";
	  private static final String POLICYCLASSIFICATIONTAG_dcpId = "dcpId";
	  
	  private static final String POLICYTIMETOLIVE_PolicyTimeToLiveId = "PolicyTimeToLiveId";
	  private static final String POLICYTIMETOLIVE_name = "name";
	  private static final String POLICYTIMETOLIVE_unit = "unit";
	  private static final String POLICYTIMETOLIVE_value = "value";
	  private static final String POLICYTIMETOLIVE_dcpId = "dcpId";
	  
	  private static final String POLICYPRIVILAGE_PolicyPrivilageId = "PolicyPrivilageId";
	  private static final String POLICYPRIVILAGE_name = "name";
	  private static final String POLICYPRIVILAGE_value = "value";
	  private static final String POLICYPRIVILAGE_dcpId = "dcpId";
	  
	  public static final String TABLE_CONTAINER = "Container";
	  public static final String TABLE_DCP = "DocumentControlPolicy";
	  public static final String TABLE_EDPR = "EntityDocumentPolicyReln";
	  public static final String TABLE_SUBLIBRARY = "EntitySubLibrary";
	  public static final String TABLE_POLICYCLASSIFICATIONTAG = "PolicyClassificationTag";
	  public static final String TABLE_POLICYTIMETOLIVE = "PolicyTimeToLive";
	  public static final String TABLE_POLICYPRIVILAGE = "PolicyPrivilage";
	  public static final String TABLE_DOCUMENTTAGS = "DocumentTags";
	  public static int TABLE_CONTAINER_NO =0;
	  
	  
	  private static final String DOCUMENTTAG_NAME = "name";
	  private static final String DOCUMENTTAG_value = "value";
	  private static final String DOCUMENTTAG_containerId = "contatiner_id";
	  private static final String DOCUMENTTAG_documentId = "documentId";
	  private static final String DOCUMENTTAG_siteId = "site_id";
	  public static final String DOCUMENTTAG_userId = "user_id";
	  private static final String DOCUMENTTAG_listId = "list_id";
	
	public DbAdapter(Context con) {
		 context = con;
	}

	public Context getContext(){
		return context;
	}
     
     
        /**
         * Declares only the type and version columns, with no key column; rows are told apart by
         * SQLite's implicit rowid, which getContainerId reads. The result is "CREATE  TABLE
         * Container (contatinerType TEXT ,schemaVersion TEXT);".
         */
        public static String createContainerTable(){
        	
        	StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
        		      + TABLE_CONTAINER + " ("
        		      );
        	
        	createStatment.append(CONTAINER_containerType).append(" TEXT ,");
        	createStatment.append(CONTAINER_schemaVersion).append(" TEXT");
        	

        	createStatment.append(");");
        	
        	return createStatment.toString();
        }

	/**
	 * Inserts without checking for an existing row, so calling it twice with the same pair leaves
	 * two rows. Returns the long that Utils.getLongValue derives from the path
	 * ContentProviderDb.getPath takes from the inserted row's Uri.
	 */
	public long insertContainer(String schemaVersion,String contatinerType) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(CONTAINER_containerType, contatinerType);
		initialValues.put(CONTAINER_schemaVersion, schemaVersion);
		long containerid;

		String path = TABLE_CONTAINER;
		Uri base , uri;
		base = ContentProviderDb.CONTENT_URI;
		uri = Uri.withAppendedPath(base, path);
		Uri ret = context.getContentResolver().insert(uri, initialValues);

		containerid = Utils.getLongValue(ContentProviderDb.getPath(ret));

		return containerid;
	}
	
        public int deleteContainer(String schemaVersion,String contatinerType){
        	
        	String path = TABLE_CONTAINER;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		// Arguments are bound type first and version second to match the placeholders, which
    		// is the reverse of the method's parameter order. String.valueOf on a null String
    		// gives the text "null", so a null argument matches that literal rather than SQL NULL.
    		int rows = context.getContentResolver().delete(uri, CONTAINER_containerType + "= ? and " + CONTAINER_schemaVersion + " = ? ",
    				new String[]{String.valueOf(contatinerType), String.valueOf(schemaVersion)});
    		
    		return rows;
        }
        
        /**
         * Selects the implicit rowid of the rows whose type and version both match. Returns 0 when
         * the cursor is null or empty. If insertContainer stored duplicates, it returns the first
         * row the provider yields, since no sort order is passed.
         */
        public long getContainerId(String schemaVersion,String contatinerType){
        	
        	
        	String path = TABLE_CONTAINER;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		
    		Cursor cursor = context.getContentResolver().query(uri, new String[]{"rowid"},CONTAINER_containerType + "= ? and " + CONTAINER_schemaVersion + " = ? ",
    				new String[]{String.valueOf(contatinerType), String.valueOf(schemaVersion)}, null);
    		long conId = 0;
    		// getCount and moveToFirst are both checked so an empty cursor never reaches getLong,
    		// which would throw.
    		if(cursor !=null && cursor.getCount() > 0 && cursor.moveToFirst()){
    			conId = cursor.getLong(0);    			
    		}
			if (cursor != null) {
				cursor.close();
			}

			
			
			
    		
    		return conId;
        }
        
        
        /**
         * rowId is an autoincrementing key, so every queued entry gets its own id even when the
         * same document is queued twice with different flags.
         */
        public static String createDownloadQueue ()
        {
            StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
          		      + TABLE_DOWNLOAD_QUEUE + " ( "
          		      );
          	
            createStatment.append(DOWNLOAD_QUEUE_ROW_ID).append(" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , ");
            createStatment.append(DOWNLOAD_QUEUE_DOCUMENT_ID).append(" INTEGER ,");
            createStatment.append(DOWNLOAD_QUEUE_FILE_EXIST_CHECK).append(" INTEGER ");
        	
            createStatment.append(");");
          	
          	return createStatment.toString();
        }
       
        
        
        /**
         * Queues a document at most once per (documentId, flag) pair and stores the flag as 1 or
         * 0. It returns 0 when that pair is already queued, or otherwise the id derived from the
         * insert Uri. Example: (42, true) called twice inserts once, and the second call finds
         * documentId = 42 and isFileExistCheck = 1 and returns 0; (42, false) afterwards still
         * adds a second row.
         */
        public static long insertToDownloadQueue(long documentID, boolean isCheckFileExist, Context context){
        	long status = 0;
        	
        	int checkFileExist = 0;
        	if(isCheckFileExist){
        		checkFileExist = 1;
        	} 
        	
        	String path = TABLE_DOWNLOAD_QUEUE;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		// The selection is built by concatenating the long id and the 1/0 flag, so no
    		// selection arguments are passed.
    		Cursor cursor = context.getContentResolver().query(uri, new String[]{DOWNLOAD_QUEUE_DOCUMENT_ID},DOWNLOAD_QUEUE_DOCUMENT_ID +" = "+ documentID + " and "+DOWNLOAD_QUEUE_FILE_EXIST_CHECK + " = "+ checkFileExist, null, null);
    		// A null cursor is treated the same as "not queued", so an insert is attempted.
    		if(cursor ==null || cursor.getCount() == 0){
	    		 path = TABLE_DOWNLOAD_QUEUE;
	    		base = ContentProviderDb.CONTENT_URI;
	    		uri = Uri.withAppendedPath(base, path);
	    		
	    		ContentValues values = new ContentValues();
	    		values.put(DOWNLOAD_QUEUE_DOCUMENT_ID, documentID);
	    		values.put(DOWNLOAD_QUEUE_FILE_EXIST_CHECK, isCheckFileExist);
	    		Uri ret = context.getContentResolver().insert(uri, values);
	    		status = Utils.getLongValue(ContentProviderDb.getPath(ret));
    		}
			if (cursor != null) {
				cursor.close();
			}
    		return status;
    	}
        
        /**
         * Removes every row for the document whatever its file-exist flag, and returns the number
         * deleted.
         */
        public static int deleteFromDownloadQueue(Context context, long documentID){
    		String path = TABLE_DOWNLOAD_QUEUE;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		return context.getContentResolver().delete(uri,DOWNLOAD_QUEUE_DOCUMENT_ID +" = "+ documentID, null);
    	}
        
        /**
         * A null selection deletes every queued row; the count deleted is returned.
         */
        public static int emptyDownloadQueue(Context context){
    		String path = TABLE_DOWNLOAD_QUEUE;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		return context.getContentResolver().delete(uri,null, null);
    	}
        
        /**
         * Reports empty both when there are no rows and when the provider returns a null cursor.
         */
        public static boolean isDownloadQueueEmpty(Context context){
    		boolean status = true;
    		String path = TABLE_DOWNLOAD_QUEUE;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		Cursor cursor = context.getContentResolver().query(uri, new String[]{DOWNLOAD_QUEUE_DOCUMENT_ID},null, null, null);
    		
    		if(cursor != null && cursor.getCount() >0){
    			status = false;
    		}
			if (cursor != null) {
				cursor.close();
			}
    		
    		return status;
    	}
        
        /**
         * Returns the row count, or 0 for a null cursor.
         */
        public static int getDownloadQueueSize(Context context){
    		int size = 0;
    		String path = TABLE_DOWNLOAD_QUEUE;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		Cursor cursor = context.getContentResolver().query(uri, new String[]{DOWNLOAD_QUEUE_DOCUMENT_ID},null, null, null);
    		
    		if(cursor != null && cursor.getCount() >0){
    			size = cursor.getCount();
    		}
			if (cursor != null) {
				cursor.close();
			}

    		return size;
    	}
        
        public static String createAutoSyncCache(){
        	
	  StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
        		      + TABLE_AUTOSYNC + " ( "
        		      );
        	
        	createStatment.append(AUTOSYNC_ROWID).append(" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , ");
        	createStatment.append(AUTOSYNC_USERID).append(" INTEGER ");

        	createStatment.append(");");
        	
        	return createStatment.toString();
        }
        
        /**
         * Adds a row for the user with no duplicate check, so the same userId can appear several
         * times. The return value is derived from the insert Uri, as in insertContainer.
         */
        public static long insertAutoSyncCache(Context context,long userId){
       
        	ContentValues initialValues = new ContentValues();
		    initialValues.put(AUTOSYNC_USERID, userId);
		    
        	long containerid;
        	
        	String path = TABLE_AUTOSYNC;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		Uri ret = context.getContentResolver().insert(uri, initialValues);
    		
    		containerid = Utils.getLongValue(ContentProviderDb.getPath(ret));
    		
    		return containerid;
        }
        
        /**
         * Deletes every row with this userId, including duplicates, and returns the count.
         */
        public static int deleteAutoSyncCache(Context context,long userId) { 
		
        	String path = TABLE_AUTOSYNC;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		int ret = context.getContentResolver().delete(uri, AUTOSYNC_USERID+" = "+userId, null);
    		
    		return ret;
	}
        
        public static int deleteAllAutoSyncCache(Context context) { 
    		
        	String path = TABLE_AUTOSYNC;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		
    		int ret = context.getContentResolver().delete(uri, null, null);
    		
    		return ret;
	}
        /**
         * Returns the userId from the first row the provider yields, or 0 when the table is empty
         * or the cursor is null. No sort order is requested, so "first" follows whatever order the
         * provider returns.
         */
        public static long getFirstUserIdInAutoSyncCache(Context context) {
        	
        	long userId = 0;
        	
        	String path = TABLE_AUTOSYNC;
    		Uri base , uri;
    		base = ContentProviderDb.CONTENT_URI;
    		uri = Uri.withAppendedPath(base, path);
    		
    		Cursor cursor = context.getContentResolver().query(uri, new String[]{AUTOSYNC_USERID},null, null, null);
    		if(cursor != null && cursor.getCount() >0 && cursor.moveToFirst()){
    			userId = cursor.getLong(cursor.getColumnIndex(AUTOSYNC_USERID));
    		}
			if (cursor != null) {
				cursor.close();
			}

    		
    		
    		return userId;
	}
        
        /**
         * Declares no key column, so rows are identified only by the implicit rowid. rid, name and
         * lastmodified are TEXT, and the container id and entityID are INTEGER.
         */
        public static String createDocumentControlPolicy(){
        	
        	StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
      		      + TABLE_DCP + " ( "
      		      );
            	
      		createStatment.append(DCP_rid).append(" ").append("TEXT,")
      		.append(" ").append(DCP_name).append(" ").append(" TEXT, ")
      		.append(" ").append(DCP_lastmodified).append(" ").append("TEXT,")
      		.append(CONTAINER_containerId).append(" INTEGER, ")
      		.append(DCP_entityId).append(" INTEGER ");

      	
            	createStatment.append(");");
            	
            	
            	return createStatment.toString();
        }
        
        /**
         * Each row holds one name/value tag under a policy (dcpId) and a container id, with its
         * own autoincrement key.
         */
        public static String createPolicyClassificationTag(){
        	
        	StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
      		      + TABLE_POLICYCLASSIFICATIONTAG + " (");

      		
            createStatment.append(POLICYCLASSIFICATIONTAG_PolicyClassificationTagId)
      		.append(" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , ")
      		.append(" ").append(POLICYCLASSIFICATIONTAG_name).append(" TEXT,")
      		.append(POLICYCLASSIFICATIONTAG_value).append(" TEXT, ").append(POLICYCLASSIFICATIONTAG_dcpId)
      		.append(" INTEGER , ").append(CONTAINER_containerId).append(" INTEGER ");
            
            createStatment.append(");");
             	
              return createStatment.toString();
        }
        
        /**
         * Like the classification-tag table, but with an extra unit column next to name and value.
         */
        public static String createPolicyTimeToLive(){
        	
        	StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
      		      + TABLE_POLICYTIMETOLIVE + " (");
        
           	
         	createStatment.append(POLICYTIMETOLIVE_PolicyTimeToLiveId).append(" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,")
         	.append(" ").append(POLICYTIMETOLIVE_name).append(" TEXT,").append(POLICYTIMETOLIVE_unit).append(" TEXT,")
         	.append(POLICYTIMETOLIVE_value).append(" TEXT ,").append(" ").append(POLICYTIMETOLIVE_dcpId)
         	.append(" INTEGER , ").append(CONTAINER_containerId).append(" INTEGER ");
        	

         	createStatment.append(");");
          	
            return createStatment.toString();
        }
         
       /**
        * Each row is one named privilege for a policy. Its value column is declared TEXT but is
        * read back with getInt in getPolicyPrivileges.
        */
       public static String createPolicyPrivilage(){
    	   
    	 StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
        		      + TABLE_POLICYPRIVILAGE + " (");
        	    
           	
    	 createStatment.append(POLICYPRIVILAGE_PolicyPrivilageId).append(" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,")
    	 .append(" ").append(POLICYPRIVILAGE_name).append(" TEXT,")
    	 .append(POLICYPRIVILAGE_value).append(" TEXT,")
    	 .append(" ").append(POLICYPRIVILAGE_dcpId).append(" INTEGER , ").append(CONTAINER_containerId)
    	 .append(" INTEGER ");

    	 createStatment.append(");");
         	
           return createStatment.toString();
       }
       
       /**
        * Gathers every privilege row whose dcpId equals the given id into one PolicyPrivileges.
        * The db id and container id are taken from the first row only, and each row adds a name to
        * Boolean entry. A later row with the same name overwrites an earlier one. Example: rows
        * (print, 1) and (copy, 0) give a two-entry map whose values come from Utils.getBoolean.
        * Returns null when no row matches.
        */
       public static PolicyPrivileges getPolicyPrivileges(Context context,long documentControlPolicyId){
    	   
    	   PolicyPrivileges policyPrivileges = null;
    	   String path = TABLE_POLICYPRIVILAGE;
   		   Uri base , uri;
   		   base = ContentProviderDb.CONTENT_URI;
   		   uri = Uri.withAppendedPath(base, path);   		
   		   Cursor cursor = context.getContentResolver().query(uri, new String[]{POLICYPRIVILAGE_PolicyPrivilageId,
    			   POLICYPRIVILAGE_name,POLICYPRIVILAGE_value,CONTAINER_containerId},POLICYPRIVILAGE_dcpId + " = " + documentControlPolicyId , null, null);
   		  
   		   if(cursor != null && cursor.getCount() > 0 ){
      			   policyPrivileges = new PolicyPrivileges();
      			   Map<String,Boolean> map = new HashMap<String, Boolean>();
      			   if(cursor.moveToFirst()){
      				   
      				 policyPrivileges.setDbId(cursor.getInt(cursor.getColumnIndex(POLICYPRIVILAGE_PolicyPrivilageId)));
         			 policyPrivileges.setDocumentControlPolicyId(documentControlPolicyId);
         			 policyPrivileges.setContainerId(cursor.getInt(cursor.getColumnIndex(CONTAINER_containerId)));
         			
	         		 do{
	         			 map.put(cursor.getString(cursor.getColumnIndex(POLICYPRIVILAGE_name)),
	         					Utils.getBoolean(cursor.getInt(cursor.getColumnIndex(POLICYPRIVILAGE_value))));
	         			 }while(cursor.moveToNext());
	         		 policyPrivileges.setPrivilageItem(map);
	         	 }
	         	
         	 }
			if (cursor != null) {
				cursor.close();
			}
   		   
   		   return policyPrivileges;
       }
        

        
        /**
         * Relation rows link an entity id to a policy id (EDPR_dcpId), plus a container id, under
         * an autoincrement key.
         */
        public static String createEntityDocumentPolicyReln(){
        	
        	StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
      		      + TABLE_EDPR  + " (");
            
         	createStatment.append(EDPR_Id).append(" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,").
         	append(" ").append(EDPR_EntityId).append(" INTEGER , ").append(EDPR_dcpId).
         	append(" INTEGER, ").append(CONTAINER_containerId).append(" INTEGER ");

         	createStatment.append(");");
          	
            return createStatment.toString();

        }
        
        /**
         * Inserts one relation row per policy id in the list. The return value is the sum of the
         * ids derived from each insert Uri, not a row count: ids 5 and 6 give 11. An empty list
         * inserts nothing and returns 0.
         */
        public long insertEntityDocumentPolicyReln(List<Long> entityPoliciesList,long entityId,long containerId){
        	long result = 0;
	        for(Long policyDbId:entityPoliciesList){	        	
	        	ContentValues initialValues = new ContentValues();
	    		    initialValues.put(EDPR_EntityId, entityId);
	    		    initialValues.put(EDPR_dcpId,policyDbId);
	    		    initialValues.put(CONTAINER_containerId,containerId);
	    		    long insertedRowId;
	               	
	               	String path = TABLE_EDPR;
	           		Uri base , uri;
	           		base = ContentProviderDb.CONTENT_URI;
	           		uri = Uri.withAppendedPath(base, path);
	           		Uri ret = context.getContentResolver().insert(uri, initialValues);
	           		
	           		insertedRowId = Utils.getLongValue(ContentProviderDb.getPath(ret));
	           		result += insertedRowId;
	        }
        	
        	return result;
        }


        /**
         * Removes every relation row for the entity and returns the count as a long.
         */
        public long deleteEntityDocumentPolicyReln(long entityId) { 
		
	     	String path = TABLE_EDPR;
	 		Uri base , uri;
	 		base = ContentProviderDb.CONTENT_URI;
	 		uri = Uri.withAppendedPath(base, path);
	 		int rows = context.getContentResolver().delete(uri, EDPR_EntityId + "=" + entityId ,null);
	 		
	 		return rows;
		}
        
        /**
         * Returns the policy ids linked to the entity, read with getInt, in the provider's order.
         * When no row matches it returns null, not an empty list, so callers must check for null.
         */
        public List<Integer> getPolicyRelationDbIds(long entityId){
        	List<Integer> entityPoliciesList = null;
        	String path = TABLE_EDPR;
     		Uri base , uri;
     		base = ContentProviderDb.CONTENT_URI;
     		uri = Uri.withAppendedPath(base, path);
     		
     		Cursor cursor = context.getContentResolver().query(uri, new String[]{EDPR_dcpId}, EDPR_EntityId + "=" + entityId, null, null);
     		if(cursor != null &&  cursor.getCount() > 0 ){
     			entityPoliciesList = new ArrayList<Integer>();
     			if(cursor.moveToFirst()){
	     			
	     			do{
	     				entityPoliciesList.add(cursor.getInt(cursor.getColumnIndex(EDPR_dcpId)));
	    				}while(cursor.moveToNext());
     			}
     		 }
			if (cursor != null) {
				cursor.close();
			}

     		
     		return entityPoliciesList;
        }
        
        public static String createEntitySubLibrary(){
        	
        	StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
      		      + TABLE_SUBLIBRARY  + " (");
              	
            createStatment.append(SUBLIBRARY_SubLibraryId).append(" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,").
            append(" ").append(SUBLIBRARY_isIncludeSubsites).append(" TEXT,").append(SUBLIBRARY_path).append(" TEXT, ").append(
            		" ").append(SUBLIBRARY_EntityId).append(" INTEGER, ").append(
            		CONTAINER_containerId).append(" INTEGER ");

            createStatment.append(");");
              	
            return createStatment.toString();

        }
        
        /**
         * Deletes all sub-library rows for the entity and returns the count deleted.
         */
        public int deleteEntitySubLibrary(long entityId) { 
        	
        	String path = TABLE_SUBLIBRARY;
            Uri base , uri;
            base = ContentProviderDb.CONTENT_URI;
            uri = Uri.withAppendedPath(base, path);
            int rows = context.getContentResolver().delete(uri, SUBLIBRARY_EntityId + "=" + entityId ,null);
            
            return rows;
       }
       
       /**
        * Builds one PolicyLibrary per sub-library row of the entity, copying its key, flag, path,
        * entity id and container id. Returns null, not an empty list, when no row matches.
        */
       public List<PolicyLibrary> getSubLibraries(long entityID){
    	   List<PolicyLibrary> policyLibraries = null;
    	   String path = TABLE_SUBLIBRARY;
      	   Uri base , uri;
      	   base = ContentProviderDb.CONTENT_URI;
      	   uri = Uri.withAppendedPath(base, path);
      	  Cursor cursor = context.getContentResolver().query(uri,new String[]{SUBLIBRARY_SubLibraryId,
    			  SUBLIBRARY_isIncludeSubsites,SUBLIBRARY_path,SUBLIBRARY_EntityId,CONTAINER_containerId},
    			  SUBLIBRARY_EntityId + " =" + entityID, null, null);
         	if(cursor != null && cursor.getCount() > 0 ){
         		policyLibraries = new ArrayList<PolicyLibrary>();
         		
         		if(cursor.moveToFirst()){
         			 do{
		    			 PolicyLibrary  policyLibrary = new PolicyLibrary();
		    			 policyLibrary.setDbId(cursor.getLong(cursor.getColumnIndex(SUBLIBRARY_SubLibraryId)));
		    			 // The flag column is declared TEXT in the DDL but read with getInt and
		    			 // passed through Utils.getBoolean.
		    			 policyLibrary.setIncludeSubLibraries(Utils.getBoolean(cursor.getInt(cursor.getColumnIndex(SUBLIBRARY_isIncludeSubsites))));
		    			 policyLibrary.setPath(cursor.getString(cursor.getColumnIndex(SUBLIBRARY_path)));
		    			 policyLibrary.setEntityDbId(cursor.getLong(cursor.getColumnIndex(SUBLIBRARY_EntityId)));
		    			 policyLibrary.setContainerId(cursor.getLong(cursor.getColumnIndex(CONTAINER_containerId)));
		    			 policyLibraries.add(policyLibrary);
         		 	}while(cursor.moveToNext());
         		}
     	    }
			if (cursor != null) {
				cursor.close();
			}

     	    return policyLibraries;
       }
       
       
       /**
        * Declares no key column; each row is one name/value tag for a document, together with
        * container, site, user and list ids.
        */
       public static String createDocumentTags(){

       	StringBuilder createStatment = new StringBuilder("CREATE  TABLE "
     		      + TABLE_DOCUMENTTAGS + " ( ");
     	    
     	
     	createStatment.append(DOCUMENTTAG_NAME).append(" TEXT, ")
     	.append(DOCUMENTTAG_value).append(" TEXT, ");
     	createStatment.append(DOCUMENTTAG_documentId).append(" INTEGER, ").append(CONTAINER_containerId).append(" INTEGER, ")
     	.append(DOCUMENTTAG_siteId).append(" INTEGER, ");
     	createStatment.append(DOCUMENTTAG_userId).append(" INTEGER, ")
     	.append(DOCUMENTTAG_listId).append(" INTEGER ");

     	
       	createStatment.append(");");
       	
       	
       	return createStatment.toString();
   }
       
       
   /**
    * Removes every tag row carrying the list id, across all documents, and returns the count.
    */
   public int deleteDocumentTagWithListId(long listId){
       	
       	
        String path = TABLE_DOCUMENTTAGS;
  		Uri base , uri;
  		base = ContentProviderDb.CONTENT_URI;
  		uri = Uri.withAppendedPath(base, path); 
  		
  		int rows = context.getContentResolver().delete(uri, DOCUMENTTAG_listId +"="+ listId ,null);
  		
  		return rows;
   }
   
   /**
    * Removes all tag rows of one document and returns the count.
    */
   public int deleteDocumentTagWithDocumentId(long documentId){
	   
	   String path = TABLE_DOCUMENTTAGS;
  		Uri base , uri;
  		base = ContentProviderDb.CONTENT_URI;
  		uri = Uri.withAppendedPath(base, path); 
  		
  		int rows = context.getContentResolver().delete(uri, DOCUMENTTAG_documentId +"="+ documentId ,null);
  		
  		return rows;
   }
   
   /**
    * Returns the document's tags as a name to value map, or null when it has none. When two rows
    * share a name, the one read last wins.
    */
   public Map<String,String> getDocumentTag(long documentId){
   	Map<String,String> documentTags = null;
   	String path = TABLE_DOCUMENTTAGS;
    Uri base , uri;
    base = ContentProviderDb.CONTENT_URI;
    uri = Uri.withAppendedPath(base, path);
    Cursor cursor = context.getContentResolver().query(uri, new String[]{DOCUMENTTAG_NAME,DOCUMENTTAG_value}
    ,DOCUMENTTAG_documentId  + "=" + documentId, null, null);
    if(cursor != null && cursor.getCount() > 0 ){
    	documentTags = new HashMap<String, String>();
    	
    		if(cursor.moveToFirst()){
	    			
	    			do{
	    				// Reads by column position, so 0 and 1 depend on the projection listing
	    				// name before value.
	    				documentTags.put(cursor.getString(0), cursor.getString(1));
	    			}while(cursor.moveToNext());
    		}
    	}
		if (cursor != null) {
			cursor.close();
		}

    return documentTags;   	    	
   }
}
