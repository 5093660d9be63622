package com.tellelin.avenger.manager;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.DeviceInfo;
import com.tellelin.avenger.configuration.SoftwareCertificate;
import com.tellelin.avenger.configuration.SoftwareInventory;

public class ManagerInventory {
	static final Logger logger = 
			Logger.getLogger("ManagerInventory");
	private Context ctx = null;
	private SHTP shtp = null ;
	private DynamicDataHandler ddh = null;

	public ManagerInventory(Context ctx, SHTP shtp, DynamicDataHandler ddh) {
		this.shtp = shtp;
		this.ddh = ddh;
		this.ctx = ctx;
		this.manager();
	}

	private void manager() {
	    try {
		logger.d("manager()");
		InventoryServiceHandler invServ = (InventoryServiceHandler)ddh.getDataHandler();
		InventoryCommand inCmd = invServ.getCmdList().get(0);


		if(inCmd.getCommandCode() == 1){ // device info

	         	DeviceInfo  info = new DeviceInfo((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));

			new Response(shtp, ServicesEnumeration.INVENTORY,info.information(ctx),false );
		}
		// package and bundle inventory requests
		else if(inCmd.getCommandCode() == 2
			|| inCmd.getCommandCode() == 5
			|| inCmd.getCommandCode() == 6
			|| inCmd.getCommandCode() == 8
			|| inCmd.getCommandCode() == 9){

			SoftwareInventory si=new SoftwareInventory(ctx);
			new Response(shtp,ServicesEnumeration.INVENTORY,si.execute(inCmd.getCommandCode()) ,false);
		}
		else if(inCmd.getCommandCode() == 7){ // certificate check

			new Response(shtp,ServicesEnumeration.INVENTORY, SoftwareCertificate.execute(ctx,inCmd.getCommandCode()),false );
		}
		else
			logger.w("Unknown inventory command ("+inCmd.getCommandCode()+")");

	    } catch (Exception e) {
		logger.e("", e) ;
	    }
	}
}
