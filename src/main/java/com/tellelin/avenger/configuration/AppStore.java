/*
 * Returns the web app store URL from apkPullList.xml in the app's data directory. It reads the
 * whole file, parses it with ParsingXML into parallel name and value lists, and logs every entry.
 * The value is returned only when "url" is the first name. A missing, unreadable or short file, a
 * wrong layout, or any exception all give null.
 */
package com.tellelin.avenger.configuration;

import android.content.Context;
import android.os.Environment;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.xml.ParsingXML;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class AppStore {
	private static final String KEY_WEB_STORE_URL = "url";
	private static final Logger logger = Logger.getLogger("AppStore");
	
	public static String getUrl(Context ctx) {
		try {
			String XML_FILE = Environment.getDataDirectory().getAbsolutePath() + "/data/" + Util.getPackageName(ctx) + "/apkPullList.xml";
			
			final File file = new File(XML_FILE);
			// Files shorter than 20 bytes are treated as absent.
			if (file.exists() && file.canRead() && file.length() >= 20) {
		        StringBuffer fileData = new StringBuffer(1000);
		        BufferedReader reader = new BufferedReader(new FileReader(XML_FILE));
		        char[] buf = new char[1024];
		        int numRead = 0;
		        // Reads in 1024-char chunks; numRead limits each append to the chars actually read
		        // in that chunk.
		        while((numRead = reader.read(buf)) != -1){
		            String readData = String.valueOf(buf, 0, numRead);
		            fileData.append(readData);
		            buf = new char[1024];
		        }
		        reader.close();
		        
		        ParsingXML parseur = new ParsingXML(fileData.toString());
		        parseur.read(ctx);
		        ArrayList<String> nameList = parseur.getNom();
		        ArrayList<String> valueList = parseur.getValeur();
		        logger.d("web app store entries:");
		        for (int i=0; i<valueList.size(); i++) { 
		        	logger.d(nameList.get(i) + " " + valueList.get(i));
		        }
		        int index = nameList.indexOf(KEY_WEB_STORE_URL);
		        // The URL must be the first entry. If "url" is at index 2 or missing (index -1),
		        // the file is logged as bad and null is returned.
		        if (index == 0) {
		        	logger.d("web app store url:" + valueList.get(0));
		        	return valueList.get(0);
		        } else {
		        	logger.w("bad " + XML_FILE );
		        }
		    }
			else {
				logger.d(XML_FILE + " does not exist");
			}
		} catch (Exception e) {
			logger.e("Failed to get app store url.", e);
		}
		return null;
	}
}
