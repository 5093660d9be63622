/*
 * Serves one in-memory clipboard entry through query and insert calls, keyed by a command string.
 * Reads of content require a matching security group. Writes require a strictly newer timestamp,
 * and a text write clears the clip data and the reverse, so at most one of them is set.
 */
package com.pelvaro.work.MAM.clipboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Parcelable;

import com.pelvaro.work.log.Logger;

public class MAMClipboardHelper {
    private static final Logger m_logger = Logger.getLogger(MAMClipboardHelper.class);
    private MAMClipboardData data = null;
    
    public MAMClipboardHelper(Context context) {
        data = new MAMClipboardData();
    }
    
    /**
     * Returns null for a null subcommand, an unknown one, a group mismatch or empty content;
     * otherwise it returns a one-row cursor whose only column is named after the subcommand.
     */
    public Cursor handleQuery(String projection[], String securitygroup) {
        Cursor cursor = null;
        String subcommand = projection[0];
        
        if (subcommand == null) {
            return cursor;
        }
        MatrixCursor matrixcursor = new MatrixCursor(new String[] { subcommand });
        
        if ("GetClipData".equals(subcommand)) {
            if (data.isSameSecurityGroup(securitygroup) == true) {
                Parcelable cliptobesent = data.getClipdata();
                if (cliptobesent != null) {
                    // Clip data leaves as a Base64 string built by MAMClipboardUtilities.
                    matrixcursor.addRow(new Object[] { MAMClipboardUtilities.getBase64String(cliptobesent) });
                    cursor = matrixcursor;
                }
            }
        } else if ("GetClipText".equals(subcommand)) {
            if ((securitygroup != null) && (securitygroup.equals(data.getSecurityGroup()) == true)) {
                CharSequence cliptext = data.getClipText();
                if (cliptext != null) {
                    matrixcursor.addRow(new Object[] { cliptext });
                    cursor = matrixcursor;
                }
            }
        } else if ("HasClipData".equals(subcommand)) {
            matrixcursor.addRow(new Object[] { Boolean.valueOf(data.getClipdata() == null ? false : true) });
            cursor = matrixcursor;
        } else if ("HasClipText".equals(subcommand)) {
            matrixcursor.addRow(new Object[] { Boolean.valueOf(data.getClipText() == null ? false : true) });
            cursor = matrixcursor;
        } else {
            // Unknown command
            m_logger.e("Unknown Clipboad sub command = " +  subcommand);
        }
        
        return cursor;
    }
    
    /**
     * Put commands from any non-null group replace the entry and take over its group. For example,
     * with time 50 stored in group g1, a PutClipText at 40 is ignored, while one at 60 from g2
     * replaces the entry and the group becomes g2. Clear needs a newer time and the same group.
     */
    public void handleInsert(ContentValues values, String securitygroup) {
        String command = values.getAsString("ClipboardAction");
        long timestamp = values.getAsLong("ExtraClipTime");
        
        if ("PutClipText".equals(command)) {
            if ((data.isOlderThanTimestamp(timestamp) == true) && (securitygroup != null)) {
                data.setClipdata(null);
                data.setClipText(values.getAsString("ExtraClipText"));
                data.setMetaData(securitygroup, timestamp);
            }
            
        } else if ("PutClipData".equals(command)) {
            if ((data.isOlderThanTimestamp(timestamp) == true) && (securitygroup != null)) {
                data.setClipText(null);
                data.setClipdata(MAMClipboardUtilities.readParcelable(values.getAsString("ExtraClipData")));
                data.setMetaData(securitygroup, timestamp);
            }
            
        } else if ("Clear".equals(command)) {
            if ((data.isOlderThanTimestamp(timestamp) == true) && (securitygroup != null) && (data.isSameSecurityGroup(securitygroup) == true)) {
                data.setMetaData(securitygroup, timestamp);
                data.setClipdata(null);
                data.setClipText(null);
            }
        } else {
            m_logger.d("Unknown insert command");
        }   
    }
}
