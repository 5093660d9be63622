package com.tellelin.avenger.manager;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.GpsCommand;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.RemoteGPSBts;

import java.util.List;

public class ManagerGps {
	private Context ctxGps = null;
	private DynamicDataHandler ddhGps = null;
	private SHTP shtpGps = null ;
	static Logger logger = Logger.getLogger("ManagerGps");	
	
	public ManagerGps(Context ctx, SHTP shtp, DynamicDataHandler ddh){
		ctxGps = ctx;
		shtpGps = shtp;
		ddhGps = ddh;
		manager();
	}
	
	private void manager(){
		List<GpsCommand> cmdListLoca;		
		GpsServiceHandler gsh = (GpsServiceHandler)ddhGps.getDataHandler();
		cmdListLoca = gsh.getCmdList();
		// Traitement des commandes une par une
		for (GpsCommand gc : cmdListLoca) {
			try {
				int command = gc.getCommandCode();
				if(command == 0){ // gps ping
					RemoteGPSBts rGpsBts = new RemoteGPSBts(ctxGps);
					rGpsBts.remoteGpsBtsRunnable.start();
				}
			} catch (Exception e) {
				logger.d("",e);
			new Response(shtpGps, ServicesEnumeration.GPS, 1, null) ;
			}		
		}
	
	}
	
}
