/*
 * Result of downloading account records: the credentials and domain, gateway and storefront
 * information, and the parsed account list, plus a description. The list holds the AccountInfo
 * entries that AccountRecord builds.
 */
package com.pelvaro.work.deliveryservices.accountservice.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.profile.AccessGatewayInformation;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;

import java.util.ArrayList;

public class DSDownloadAccountRecordResult extends DeliveryServicesResult
{
	public String m_username;
	public String m_password;
	public String m_domain;
	public AccessGatewayInformation m_agInfo;
	public ArrayList<AccountInfo> m_accountRecords;
	public StorefrontInformation m_dsInfo;
    public String m_description;
}
