/*
 * Serves a content provider that managed apps call through URIs whose path is "p" plus an
 * operation code, with the API version in query parameter "0". Both query and update look up an
 * authorized package, accept only versions 1 to 3, resolve that package's profile row and then
 * dispatch on the matched code; read results come back as one-column MatrixCursors. A static
 * SparseArray caches each profile's last user interaction time, backed by a database table. Key -1
 * holds the last accepted wall-clock time, which onTimeChange compares with the current clock to
 * detect rollbacks. Cache access runs under the MAMProvider class lock.
 */
package com.pelvaro.work.MAM;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.MAMInteractionsTableHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;

import java.nio.ByteBuffer;

public class MAMProvider extends ContentProvider
{
    /**
     * The ARG_ constants below are used as their decimal strings, such as "0", both for
     * query-parameter names and for ContentValues keys.
     */
    private static final String MY_AUTHORITY = "com.pelvaro.work.MAMProvider";
    private static final String CODE_PATH = "p";
    private static final String COLUMN_0 = "0";
    private static final String INVALID_API_MSG = "Invalid API Version = ";

    /**
     * Each code is appended to CODE_PATH to form the registered path and is what UriMatcher.match
     * returns for it.
     */
    private static final int CODE_GET_API_VERSION = 0;
    private static final int CODE_GET_APP_INFO = 1;
    private static final int CODE_DEVICE_CHECK = 2;
    private static final int CODE_LAST_USER_INTERACTION = 3;
    private static final int CODE_SESSION_CHECK = 4;
    private static final int CODE_USER_ENTROPY_NOTIFICATION = 5;

    /**
     * Reported by getApiVersion; requests for versions 1, 2 and 3 are all served the same way.
     */
    private static final int MY_API_VERSION = 3;
    private static final int API_VERSION_1 = 1;
    private static final int API_VERSION_2 = 2;
    private static final int API_VERSION_3 = 3;
    
    private static final int ARG_API_VERSION = 0;
    private static final int ARG_GET_KEYS = 1;
    private static final int ARG_REFRESH_POLICIES = 2;
    private static final int ARG_APP_TYPE = 3;
    private static final int ARG_LAST_USER_INTERACTION = 4;

    private UriMatcher uriMatcher = null;

    /**
     * Keyed by profile row ID. Key -1 holds System.currentTimeMillis as a clock baseline, while
     * other keys hold interaction times sent by clients or taken from SystemClock.elapsedRealtime.
     * Entries are loaded lazily from MAMInteractionsTableHelper.
     */
    public static SparseArray<Long> mLastUserInteraction = new SparseArray<Long>();

    private static final Logger m_logger = Logger.getLogger(MAMProvider.class);

    @Override
    public boolean onCreate()
    {
        // Paths are built by string concatenation, so code 0 registers path "p0" and code 3
        // registers "p3".
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(MY_AUTHORITY, CODE_PATH + CODE_GET_API_VERSION, CODE_GET_API_VERSION);
        uriMatcher.addURI(MY_AUTHORITY, CODE_PATH + CODE_GET_APP_INFO, CODE_GET_APP_INFO);
        uriMatcher.addURI(MY_AUTHORITY, CODE_PATH + CODE_DEVICE_CHECK, CODE_DEVICE_CHECK);
        uriMatcher.addURI(MY_AUTHORITY, CODE_PATH + CODE_LAST_USER_INTERACTION, CODE_LAST_USER_INTERACTION);
        uriMatcher.addURI(MY_AUTHORITY, CODE_PATH + CODE_SESSION_CHECK, CODE_SESSION_CHECK);
        uriMatcher.addURI(MY_AUTHORITY, CODE_PATH + CODE_USER_ENTROPY_NOTIFICATION, CODE_USER_ENTROPY_NOTIFICATION);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(getContext());
        // A null package means no authorized caller; such callers can still reach only the
        // API-version and app-info codes.
        String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        Integer code = uriMatcher.match(uri);
        if (pkgName != null || code == CODE_GET_API_VERSION || code == CODE_GET_APP_INFO)
        {
            // The version parameter is required: a missing or non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            int apiVersion = Integer.valueOf(uri.getQueryParameter(String.valueOf(ARG_API_VERSION)));
            if (apiVersion >= API_VERSION_1 && apiVersion <= API_VERSION_3)
            {
            	int profileRowID = -1;
            	// Profile lookup and cache warm-up run only for an authorized package; other
            	// callers keep profileRowID at -1.
            	if (pkgName != null)
            	{
            		profileRowID = commonInit(getContext(), db, pkgName);
            	}
                // Unboxes the matched code; every branch that sets no cursor makes query return
                // null.
                switch (code)
                {
                    case UriMatcher.NO_MATCH:
                    {
                        m_logger.e("Unmatched URI = " + uri.toString());
                    }
                    break;

                    case CODE_GET_API_VERSION:
                    {
                        cursor = getApiVersion(apiVersion, uri);
                    }
                    break;

                    case CODE_GET_APP_INFO:
                    {
                        cursor = getAppInfo(apiVersion, getContext(), pkgName, db, uri);
                    }
                    break;

                    case CODE_DEVICE_CHECK:
                    {
                        cursor = deviceCheck(apiVersion, getContext(), pkgName, db, uri);
                    }
                    break;
                    	
                	case CODE_LAST_USER_INTERACTION:
                	{
                		cursor = getLastUserInteraction(apiVersion, getContext(), uri, profileRowID, db);
                	}
                	break;

                    case CODE_SESSION_CHECK:
                    {
                        cursor = getSessionCheck(apiVersion, pkgName, db, uri);
                    }
                    break;

                    // Entropy notification is a write action, so a query on this code leaves the
                    // cursor null.
                    case CODE_USER_ENTROPY_NOTIFICATION:
                    {
                        //handled in update
                    }
                    break;

                    default:
                    {
                        m_logger.e("unhandled URI Match = " + code);
                    }
                    break;
                }
            }
            else
            {
                m_logger.e(INVALID_API_MSG + apiVersion);
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int nrows = 0;
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(getContext());
        String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        // Unlike query, update requires an authorized package for every code.
        if (pkgName != null)
        {
            int apiVersion = Integer.valueOf(uri.getQueryParameter(String.valueOf(ARG_API_VERSION)));
            if (apiVersion >= API_VERSION_1 && apiVersion <= API_VERSION_3)
            {
            	int profileRowID = commonInit(getContext(), db, pkgName);
            	// Profile init runs before matching, so even an unmatched URI from an authorized
            	// app can warm the cache and trigger the first clock check.
            	int code = uriMatcher.match(uri);
            	switch (code)
                {
                    case UriMatcher.NO_MATCH:
                    {
                        m_logger.e("Unmatched URI = " + uri.toString());
                    }
                    break;

                    case CODE_GET_API_VERSION:
                    case CODE_GET_APP_INFO:
                    case CODE_DEVICE_CHECK:
                    {
                        m_logger.e("Attempt to update Read-Only URI code = " + code);
                    }
                    break;
                	
                	case CODE_LAST_USER_INTERACTION:
                	{
                		nrows = setLastUserInteraction(apiVersion, getContext(), uri, profileRowID, db, values);
                	}
                	break;

                    case CODE_USER_ENTROPY_NOTIFICATION:
                    {
                        // Reports one row affected whatever the notification call does.
                        nrows = 1;
                        UserEntropyHelper.createNotification(getContext(), pkgName, true);
                    }
                    break;
                    
                	// CODE_SESSION_CHECK lands here, because session checks are answered only by
                	// query.
                	default:
                	{
                		m_logger.e("unhandled URI Match = " + code);
                	}
                	break;
                }
            }
            else
            {
                m_logger.e(INVALID_API_MSG + apiVersion);
            }
        }

        return nrows;
    }

    /**
     * No MIME type, inserts or deletes are served; the API is carried by query and update alone.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

	/**
	 * Loads one profile's stored interaction into the cache on first use. Later calls for the same
	 * key keep the cached value and do not reread the table. The check and put are atomic under
	 * the class lock.
	 */
	private static synchronized void commonInit(Context context, AndroidDatabaseHelper db, int profileRowID)
	{
    	if (mLastUserInteraction.indexOfKey(profileRowID) < 0)
    	{
    		mLastUserInteraction.put(profileRowID, MAMInteractionsTableHelper.getLastUserInteraction(db.getReadableDatabase(), profileRowID));
    	}	
	}
	
	/**
	 * Resolves the package to its profile row. For a known profile it first runs onTimeChange when
	 * the cache is still empty, which loads key -1 and checks for rollback, and then caches the
	 * profile's value. Returns -1 for a package without a profile, skipping both steps.
	 */
	private static int commonInit(Context context, AndroidDatabaseHelper db, String pkgName)
	{
        int profileRowID = MobileAppManagementHelper.getMamAppProfileIdFromDb(db, pkgName);
		if (profileRowID != -1)
        {
        	boolean empty;
        	synchronized (MAMProvider.class)
        	{
        		empty = mLastUserInteraction.size() == 0;
        	}
        	if (empty)
        	{
        		onTimeChange(context);
        	}
        	commonInit(context, db, profileRowID);
        }
		return profileRowID;
	}
	
    /**
     * Answers in a single row with the provider's own version, 3, whichever supported version the
     * caller sent.
     */
    private Cursor getApiVersion(int apiVersion, Uri uri)
    {
        Cursor cursor = null;
        switch (apiVersion)
        {
            case API_VERSION_1:
            case API_VERSION_2:
            case API_VERSION_3:
            {
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{COLUMN_0});
                matrixCursor.addRow(new Object[]{MY_API_VERSION});
                cursor = matrixCursor;
            }
            break;

            default:
            {
                m_logger.e(INVALID_API_MSG + apiVersion);
            }
            break;

        }

        return cursor;
    }

	/**
	 * Returns 0 when the profile has no cached entry; it does not consult the database.
	 */
	private static synchronized long getLastUserInteraction(int profileRowID)
	{
		long val = 0;
		Long obj = mLastUserInteraction.get(profileRowID);
		if (obj != null)
		{
			val = obj.longValue();
		}
		return val;
	}
	
	/**
	 * Entry point for other classes: loads the profile's value from the table into the cache if
	 * absent, then reads it from the cache.
	 */
	public static long getLastUserInteraction(Context context, AndroidDatabaseHelper db, int profileRowID)
	{
		commonInit(context, db, profileRowID);
		return getLastUserInteraction(profileRowID);
	}
    
    private Cursor getLastUserInteraction(int apiVersion, Context context, Uri uri, int profileRowID, AndroidDatabaseHelper db)
    {
    	Cursor cursor = null;
    	
    	switch (apiVersion)
        {
            case API_VERSION_1:
            case API_VERSION_2:
            case API_VERSION_3:
            {
            	MatrixCursor matrixCursor = new MatrixCursor(new String[]{COLUMN_0});
            	// A -1 profile yields a cursor with the column but no rows.
            	if (profileRowID != -1)
            	{
            		long value;
            		// Same load-if-absent step as commonInit, done inline under the class lock so
            		// the value returned is the one cached.
            		synchronized (MAMProvider.class)
            		{
            		if (mLastUserInteraction.indexOfKey(profileRowID) < 0)
            		{
            			value = MAMInteractionsTableHelper.getLastUserInteraction(db.getReadableDatabase(), profileRowID);
            			mLastUserInteraction.put(profileRowID, value);
            		}
            		else
            		{
            			value = mLastUserInteraction.get(profileRowID);
            		}
            		}
            		matrixCursor.addRow(new Object[]{value});
            	}
            	cursor = matrixCursor;
            }
            break;

            default:
            {
                m_logger.e(INVALID_API_MSG + apiVersion);
            }
            break;

        }

        return cursor;
    }
    
    private Cursor getAppInfo(int apiVersion, Context context, String pkgName, AndroidDatabaseHelper db, Uri uri)
    {
        Cursor cursor = null;
        switch (apiVersion)
        {
            case API_VERSION_1:
            case API_VERSION_2:
            case API_VERSION_3:
            {
                cursor = new MatrixCursor(new String[]{String.valueOf(COLUMN_0)});
                // Boolean.valueOf treats a missing parameter, or anything other than "true"
                // ignoring case, as false.
                boolean bGetKeys = Boolean.valueOf(uri.getQueryParameter(String.valueOf(ARG_GET_KEYS)));
                boolean bRefresh = Boolean.valueOf(uri.getQueryParameter(String.valueOf(ARG_REFRESH_POLICIES)));
                // May be null when absent; the empty one-column cursor is handed to
                // handleRefreshAPI and returned afterwards.
                String sAppType = uri.getQueryParameter(String.valueOf(ARG_APP_TYPE));
                MDXProvider.handleRefreshAPI(context, pkgName, (MatrixCursor) cursor, db, uri, bGetKeys, bRefresh, sAppType);
            }
            break;

            default:
            {
                m_logger.e(INVALID_API_MSG + apiVersion);
            }
            break;

        }

        return cursor;
    }

    private Cursor deviceCheck(int apiVersion, Context context, String pkgName, AndroidDatabaseHelper db, Uri uri)
    {
        Cursor cursor = null;
        switch (apiVersion)
        {
            case API_VERSION_1:
            case API_VERSION_2:
            case API_VERSION_3:
            {
                cursor = new MatrixCursor(new String[]{String.valueOf(COLUMN_0)});
                MDXProvider.handleDeviceCheckAPI(context, pkgName, (MatrixCursor) cursor, db);
            }
            break;

            default:
            {
                m_logger.e(INVALID_API_MSG + apiVersion);
            }
            break;

        }

        return cursor;
    }

    /**
     * Updates the cache first, then the table. An update touching 0 rows falls through to an
     * insert, and the error is logged only when the insert also returns 0. Both steps hold the
     * class lock, so cache and table change together relative to other synchronized callers.
     */
    private static synchronized void setLastUserInteraction(AndroidDatabaseHelper db, int profileRowID, long lastUserInteraction)
    {
    	mLastUserInteraction.put(profileRowID, new Long(lastUserInteraction));
    	if (MAMInteractionsTableHelper.setLastUserInteraction(db.getWritableDatabase(), profileRowID, lastUserInteraction) == 0
    			&& MAMInteractionsTableHelper.insertLastUserInteraction(db.getWritableDatabase(), profileRowID, lastUserInteraction) == 0)
    	{
    		m_logger.e("Failed to insert lastUserInteraction for profile ID = " + profileRowID);
    	}
    }
    
    /**
     * A backward clock move of up to 70 minutes, 4,200,000 ms, is tolerated before it is treated
     * as a rollback.
     */
    final private static int ROLLBACK_MS_ALLOWED = 70 * 60 * 1000; //1 hour 10 mins
    
    /**
     * Stores milliseconds since boot, which do not move when the wall clock is changed. This clock
     * restarts at zero on reboot, when onBootCompleted clears the stored interactions.
     */
    public static void updateLastUserInteraction(AndroidDatabaseHelper db, int profileRowID)
    {
    	setLastUserInteraction(db, profileRowID, SystemClock.elapsedRealtime());
    }
    
    /**
     * Records the current wall-clock time under key -1, the baseline that onTimeChange compares
     * against.
     */
    public static void updateValidClock(AndroidDatabaseHelper db)
    {
    	setLastUserInteraction(db, -1, System.currentTimeMillis());
    }
    
    private int setLastUserInteraction(int apiVersion, Context context, Uri uri, int profileRowID, AndroidDatabaseHelper db, ContentValues values)
    {
    	int nrows = 0;
    	switch (apiVersion)
        {
            case API_VERSION_1:
            case API_VERSION_2:
            case API_VERSION_3:
            {
            	// getAsLong returns null when the key is absent, and unboxing it then throws
            	// NullPointerException.
            	long lastUserInteraction = values.getAsLong(String.valueOf(ARG_LAST_USER_INTERACTION));
            	// A zero time or a package without a profile is ignored, yet the update still
            	// reports one row.
            	if (lastUserInteraction != 0 && profileRowID != -1)
            	{
            		setLastUserInteraction(db, profileRowID, lastUserInteraction);
            	}
                nrows = 1;
            }
            break;

            default:
            {
                m_logger.e(INVALID_API_MSG + apiVersion);
            }
            break;

        }
    	return nrows;
    }
    
    private Cursor getSessionCheck(int apiVersion, String pkgName, AndroidDatabaseHelper db, Uri uri)
    {
        Cursor cursor = null;
        switch (apiVersion)
        {
            case API_VERSION_1:
            case API_VERSION_2:
            case API_VERSION_3:
            {
                cursor = new MatrixCursor(new String[]{String.valueOf(COLUMN_0)});
                int profileRowID = MobileAppManagementHelper.getMamAppProfileIdFromDb(db, pkgName);
                // The profile row is looked up again here, and -1 is passed on when the package
                // has none; the returned int is sent back as the single row.
                int sessionError = SilentAuthHandler.getSessionCheck(getContext(), pkgName, profileRowID);
                ((MatrixCursor) cursor).addRow(new Object[]{sessionError});
            }
            break;

            default:
            {
                m_logger.e(INVALID_API_MSG + apiVersion);
            }
            break;

        }

        return cursor;
    }
    
    /**
     * Compares the wall clock with the saved baseline under key -1, loading it from the table
     * first. With saved = 10,000,000: now = 5,000,000 gives 9,200,000 < saved, so all profiles are
     * logged off and reason 1 is stored. now = 6,000,000 gives 10,200,000, which is neither a
     * rollback nor later, so nothing is saved. now = 12,000,000 moves the baseline forward.
     */
    public static void onTimeChange(Context context)
    {
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
        commonInit(context, db, -1);
        long saved = getLastUserInteraction(-1);
        long now = System.currentTimeMillis();
        
        if (now + ROLLBACK_MS_ALLOWED < saved)
        {
        	m_logger.e("Clock rollback detected");
        	ProfileManager pm = ProfileManager.getInstance();
        	pm.logOffAllProfiles(context, db);
        	// Written as a big-endian int that MAMAuthInfo reads back with getInt, producing
        	// "enterpriseLogonRequired:1".
        	byte[] reason = ByteBuffer.allocate(Integer.SIZE).putInt(1).array();
        	if (!GenericSecretVault.setValue(context,"enterpriseLogonReason", reason))
        	{
        		m_logger.e("Failed to set enterprise log on reason = 1");
        	}
        }
        else if (now > saved)
        {
        	m_logger.i("Clock change detected");
        	// Only forward moves update the baseline. Small rollbacks therefore keep the higher
        	// saved time, and repeated ones are still caught once the total exceeds the limit.
        	setLastUserInteraction(db, -1, now);
        }
        else
        {
        	//now is not after saved, but within ROLLBACK_MS_ALLOWED
        	m_logger.i("Minor Clock rollback");
        }
    }
    
    /**
     * Clears the stored interaction rows in the table; the in-memory cache is left as it is.
     */
    public static void onBootCompleted(Context context)
    {
    	m_logger.i("Boot completed");
    	AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
    	MAMInteractionsTableHelper.clearLastUserInteractions(db.getDatabase());
    }
}
