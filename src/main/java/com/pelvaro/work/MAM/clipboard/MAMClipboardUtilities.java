/*
 * Turns a Parcelable into a Base64 string through a Parcel and back, so clip data can travel as
 * text in a content value or cursor.
 */
package com.pelvaro.work.MAM.clipboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

public class MAMClipboardUtilities {
    public static Parcelable readParcelable(String base64encodedbytes) {
        Parcelable parcelleddata = null;
        // Expects a string in the form produced by getBase64String.
        byte[] clipdatabytes = Base64.decode(base64encodedbytes, Base64.DEFAULT);
        
        if (clipdatabytes != null) {
            parcelleddata = readParcelable(clipdatabytes);
        }

        return parcelleddata;
    }
    
    public static Parcelable readParcelable(byte[] clipdatabytes) {
        Parcel parcel = Parcel.obtain();
        
        parcel.unmarshall(clipdatabytes, 0, clipdatabytes.length);
        // unmarshall leaves the read position at the end, so it is reset to 0 before reading.
        parcel.setDataPosition(0);
        
        Parcelable parcelleddata =  (Parcelable) parcel.readValue(Parcelable.class.getClassLoader());
        // The Parcel goes back to the pool and must not be touched after this.
        parcel.recycle();
        
        return parcelleddata;
    }
    
    public static String getBase64String(Parcelable clipdata) {
        Parcel parcel = Parcel.obtain();
        // writeValue stores a type tag before the object, which readValue uses to rebuild it.
        parcel.writeValue(clipdata);
        
        String parcel64 = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
        parcel.recycle();

        return parcel64;
    }
}
