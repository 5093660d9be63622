/*
 * Builds a Samsung enterprise APN from parallel key and value lists, then creates it on the device
 * or updates the stored entry with the same APN string. The constructor strips marker keys and
 * copies recognized values into string fields. createApn calls apnExist, and then create or
 * updateApn fills an ApnSettings object from those fields and the SIM operator's MCC and MNC,
 * through the EnterpriseDeviceManager's ApnSettingsPolicy.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.ApnSettings;
import android.app.enterprise.ApnSettingsPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * To create/set Access Point Name.
 */

/**
 * To create an APN manually from the payloads.
 */

public class Apn {

	/**
	 * Position in the keys list whose entry becomes the APN name.
	 */
	private static final int NOM_APN = 1;

	private Context ctx;
	
	private String mName;
	private String mUser;
	private String mPassword;
	private String mApn;
	private String mApnType;
	private String mProxy;
	private String mPort;
	private String mServer;
	private String mMmsc;
	private String mMmsProxy;
	private String mMmsPort;
	private String mAuthVal;

	
	public Apn(ArrayList<String> keys, ArrayList<String> value, Context context) {
		
		// Only index NOM_APN matches, so the key at position 1 is stored as mName and removed from
		// keys.
		for(int i=0;i< keys.size();i++){
			if(i == NOM_APN){
				mName = keys.get(i);
				keys.remove(i);
			}
		}
		
		// Drops the CM_GPRSentries and DevSpecificCellular marker keys; the size check guards the
		// second test after a removal at the last index.
		for(int i=0;i< keys.size();i++){
			if(keys.get(i).equals("CM_GPRSentries")){
				keys.remove(i);
			}
			if(i < keys.size() && keys.get(i).equals("DevSpecificCellular")){
				keys.remove(i);
			}
		}
		
		// Both calls throw IndexOutOfBoundsException when their list is empty, so empty input
		// fails before any field is set.
		keys.get(0);
		value.get(0);

		// Each recognized key copies the value at the same index; a repeated key leaves the last
		// value, and fields with no matching key stay null.
		for(int i=0;i< keys.size();i++){
			if(keys.get(i).equals("UserName")){
				mUser = value.get(i);
			}
			if(keys.get(i).equals("Password")){
				mPassword = value.get(i);
			}
			if(keys.get(i).equals("GPRSInfoAccessPointName")){
				mApn = value.get(i);
			}
			if(keys.get(i).equals("Proxy")){
				mProxy = value.get(i);
			}
			if(keys.get(i).equals("ProxyPort")){
				mPort = value.get(i);
			}
			if(keys.get(i).equals("Server")){
				mServer = value.get(i);
			}
			if(keys.get(i).equals("MMSC")){
				mMmsc = value.get(i);
			}
			if(keys.get(i).equals("MMSProxy")){
				mMmsProxy = value.get(i);
			}
			if(keys.get(i).equals("MMSPort")){
				mMmsPort = value.get(i);
			}
			if(keys.get(i).equals("APNType")){
				mApnType = value.get(i);
			}
			if(keys.get(i).equals("AuthType")){
				mAuthVal = value.get(i);
			}
		}
		this.ctx = context;
	}
	
	/**
	 * Returns false only when creation reports -1; for an APN that already exists, the result of
	 * updateApn is returned.
	 */
	public boolean createApn(){
		long id = apnExist(mApn);
		if(id==-1){
			if(create()==-1){
				return false;
			}
		}
		else{
			return updateApn(id);
		}
		return true;
	
	}
	private long create(){
		android.app.enterprise.EnterpriseDeviceManager edm = (android.app.enterprise.EnterpriseDeviceManager)ctx.getSystemService("enterprise_policy");
		android.app.enterprise.ApnSettingsPolicy apnSettingsPolicy = edm.getApnSettingsPolicy();
		android.app.enterprise.ApnSettings as = new android.app.enterprise.ApnSettings();
		as.apn = this.mApn;
		// parseInt throws NumberFormatException when AuthType or ProxyPort is missing or not
		// numeric, so both keys are required.
		as.authType = Integer.parseInt(this.mAuthVal);
		as.mcc = simMcc();
		as.mmsPort = this.mMmsPort;
		as.mmsProxy = this.mMmsProxy;
		as.mmsc = this.mMmsc;
		as.mnc = simMnc();
		as.name = this.mName;
		as.password = this.mPassword;
		as.port = Integer.parseInt(this.mPort);
		as.proxy = this.mProxy;
		as.server = this.mServer;
		as.type = this.mApnType;
		as.user = this.mUser;
		return apnSettingsPolicy.createApnSettings(as);
	}
	
	private String netOpe(){
		TelephonyManager telManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getSimOperator();
	}
	
	/**
	 * The MCC is the first three characters of the SIM operator code, e.g. "310260" gives "310"; a
	 * shorter code is returned whole.
	 */
	private String simMcc(){
		String op = netOpe();
		return op.length() >= 3 ? op.substring(0,3) : op;
	}
	
	/**
	 * The MNC is everything after the first three characters, e.g. "310260" gives "260"; a code of
	 * three or fewer characters gives an empty string.
	 */
	private String simMnc(){
		String op = netOpe();
		return op.length() >= 3 ? op.substring(3) : "";
	}
	
	private long apnExist(String apn){
		android.app.enterprise.EnterpriseDeviceManager edm = (android.app.enterprise.EnterpriseDeviceManager)ctx.getSystemService("enterprise_policy");
		android.app.enterprise.ApnSettingsPolicy apnSettingsPolicy = edm.getApnSettingsPolicy();
		List<ApnSettings> listApnSettings = apnSettingsPolicy.getApnList();
		for(ApnSettings as : listApnSettings){
			// The reference check lets a null APN match a stored null APN; the id of the first
			// match is returned.
			if(as.apn==apn || (as.apn!=null && as.apn.equals(apn))){
				return as.id;
			}
		}
		return -1;
	}
	
	/**
	 * Loads the stored settings by id and overwrites every field, so values missing from the
	 * payload become null there.
	 */
	private boolean updateApn(long id){
		android.app.enterprise.EnterpriseDeviceManager edm = (android.app.enterprise.EnterpriseDeviceManager)ctx.getSystemService("enterprise_policy");
		android.app.enterprise.ApnSettingsPolicy apnSettingsPolicy = edm.getApnSettingsPolicy();
		android.app.enterprise.ApnSettings as = apnSettingsPolicy.getApnSettings(id);
		as.apn = this.mApn;
		as.authType = Integer.parseInt(this.mAuthVal);
		as.mcc = simMcc();
		as.mmsPort = this.mMmsPort;
		as.mmsProxy = this.mMmsProxy;
		as.mmsc = this.mMmsc;
		as.mnc = simMnc();
		as.name = this.mName;
		as.password = this.mPassword;
		as.port = Integer.parseInt(this.mPort);
		as.proxy = this.mProxy;
		as.server = this.mServer;
		as.type = this.mApnType;
		as.user = this.mUser;
		return apnSettingsPolicy.updateApnSettings(as);
	}
}
