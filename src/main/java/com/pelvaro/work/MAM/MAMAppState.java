package com.pelvaro.work.MAM;

/*A Container class stores the states of application  */

public class MAMAppState{	
	public boolean m_bentitled;	
	public String  m_subscriptionstatus;
	public boolean m_isappinstalledReceiver;
	public boolean m_isappinstalledDevice;
    public int     m_installedstoreprofileid;
    public String  m_installedPkgGUID;

	
	/**
	 * Strings start empty rather than null. An installed profile id of -1 means the app was
	 * installed for no store profile.
	 */
	public MAMAppState(){
		m_bentitled = false;
		m_subscriptionstatus = new String();
		m_isappinstalledReceiver = false;
		m_isappinstalledDevice = false;
        m_installedstoreprofileid = -1;
        m_installedPkgGUID = new String();
	}
	
	public boolean getentitlement(){
		return m_bentitled;
	}
	
	public String getsubscriptionStatus(){
		return m_subscriptionstatus;
	}

	public boolean getAppInstalledReceiver(){
		return m_isappinstalledReceiver;
	}

	public boolean getAppInstalledDevice(){
		return m_isappinstalledDevice;
	}
	
	//property to indicate if app is installed on device on behalf of store profile
	public int getInstalledStoreProfileId()
	{
		return m_installedstoreprofileid;
	}
	
	public String getInstalledStorePkgGUID()
	{
		return m_installedPkgGUID;
	}
}
