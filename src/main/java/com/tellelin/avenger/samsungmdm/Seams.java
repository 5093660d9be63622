/*
 * Wraps the SEAMS API around a single SE container. The constructor picks the first container id
 * the API reports and creates a container first when none exists. addApp and removeApp then work
 * through that same SEAMS instance. addApp passes the chosen id, while removeApp takes no id.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.seams.SEAMS;

import java.util.List;

public class Seams {
	static final Logger logger = Logger.getLogger("Seams");
	
	/**
	 * Stays 0 when no container id can be obtained, even after a create attempt.
	 */
	private int id=0;
	private SEAMS seams=null;
	private Context ctx=null;
	
	public 	Seams(Context ctx) {
		
		this.ctx=ctx;
		seams= SEAMS.getInstance(ctx);
	
		 int[] ids=seams.getSEContainerIDs();
		 if (ids==null||ids.length==0){			 
		 	seams.createSEContainer();	
		 	ids= seams.getSEContainerIDs();
		 }
		 if (ids!=null&&ids.length!=0)
		 	id=ids[0];	
	}
		
	/**
	 * Sends each package with its signatures, as char strings, to the container and keeps going
	 * after a failure. It returns -1 if the list is empty, a package has no signatures, or any add
	 * returns -1; otherwise it returns 0. An unknown package name throws and ends the loop, with
	 * earlier packages already added.
	 */
	public int addApp(List<String> apps,int appType) throws PackageManager.NameNotFoundException {
		int ret=0;
	logger.d("apps seams "+apps.size());
		for (String app: apps) {
			logger.d("app "+app);
			Signature[] signs =ctx.getPackageManager().getPackageInfo(app, PackageManager.GET_SIGNATURES).signatures;
			if (signs!=null){
			String[] signsString=new String[signs.length];
			for (int i=0;i<signs.length;i++) {
				signsString[i]=signs[i].toCharsString();
			}
			if (seams.addAppToContainer(app, signsString, id, appType)==-1)
				ret= -1;
			}
			else 
				ret=-1;
		}
		if (apps.isEmpty())		
			ret= -1;
		return ret;
	}
	
	public int removeApp(String packageName,String[] cert){
		return seams.removeAppFromContainer(packageName, cert);

		
		
	}
}
