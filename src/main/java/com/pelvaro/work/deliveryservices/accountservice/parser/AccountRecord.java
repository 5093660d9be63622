/*
 * Builds an in-memory list of accounts from an XML account document using XPath, and looks
 * accounts up afterwards. createFromDocument creates an empty record and fills it by running
 * parseAccountRecord once. Each account element becomes an AccountInfo holding at most one
 * AccountDetails. That details entry's services come from ServiceRecordParser, and its metadata,
 * like each service's, comes from ServiceMetadataParser. The parsed account list is the only
 * state, and getDefaultAccount and getAccount read it.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.ServiceRecordParser;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsed Account Record Info.
 */
public class AccountRecord
{
	//XML Paths into the Account Record Info for XPath evaluation.
	public static final String ACCOUNT_EXP = "//accounts/account";
	/**
	 * The paths from here down are relative: they are evaluated against an account, details or
	 * annotated service node rather than the document root.
	 */
	public static final String ID_EXP = "id";
	public static final String NAME_EXP = "name";
	public static final String DESCRIPTION_EXP = "description";
	public static final String PUBLISHED_EXP = "published";
	public static final String CONTENTHASH_EXP = "contentHash";
	public static final String DETAILS_EXP = "details";
	public static final String ANNOTATED_SERVICE_RECORD_EXP = "annotatedServices/annotatedService";
	public static final String SERVICE_RECORD_EXP = "Service";
	public static final String METADATA_EXP = "metadata";
	
	//Constants
	public static final String TRUE_EXP = "true";
	
	public static final String UPDATERTYPE_EXP = "updaterType";
	
	/**
	 * Accounts in document order; only parseAccountRecord appends to this list.
	 */
	private ArrayList<AccountInfo> m_accounts = new ArrayList<AccountInfo>(4);
	
	/**
	 * Returns the first parsed account; if the document had no account elements the list is empty
	 * and get(0) throws IndexOutOfBoundsException.
	 */
	public AccountInfo getDefaultAccount()
	{
		return m_accounts.get(0);
	}
	
	/**
	 * Returns the account owning a service whose store srid matches case-insensitively, or null
	 * for a null or empty srid or no match. The break leaves only the innermost loop, so scanning
	 * goes on and, if several accounts match, the last one found is returned.
	 */
	public AccountInfo getAccount(String srid)
	{
		AccountInfo account = null;
		if (TextUtils.isEmpty(srid) == false)
		{
			for (AccountInfo a : m_accounts)
			{
				for (AccountDetails ad : a.details)
				{
					for (ServiceInfo si : ad.services)
					{
						if (srid.equalsIgnoreCase(si.serviceRecord.srid))
						{
							account = a; 
							break;
						}
					}
				}
			}
		}
		return account;
	}
	
	/**
	 * Any parsing exception propagates, so the caller gets either a fully parsed record or none.
	 */
	public static AccountRecord createFromDocument(Document xmlDoc) throws 
		XPathExpressionException, MalformedURLException, DeliveryServicesException
	{
		AccountRecord accountRecord = new AccountRecord();
        accountRecord.parseAccountRecord(xmlDoc);
        return accountRecord;
    }
    
    private void parseAccountRecord(Document xmlDocument) throws XPathExpressionException,
    	MalformedURLException, DeliveryServicesException
    {
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    NodeList accounts = (NodeList) xpath.evaluate(ACCOUNT_EXP, xmlDocument, XPathConstants.NODESET);
	    
	    // Each account's fields are read relative to its own node; a missing child element
	    // evaluates to an empty string rather than null.
	    for (int accountIdx = 0; accountIdx < accounts.getLength(); accountIdx++)
	    {
	    	String id = (String)xpath.evaluate(ID_EXP, accounts.item(accountIdx), XPathConstants.STRING);
		    String name = (String)xpath.evaluate(NAME_EXP, accounts.item(accountIdx), XPathConstants.STRING);
		    String desc = (String)xpath.evaluate(DESCRIPTION_EXP, accounts.item(accountIdx), XPathConstants.STRING);
		    // Published is true only for the exact lowercase text "true"; "True" or a missing
		    // element gives false.
		    boolean published = TRUE_EXP.equals((String)xpath.evaluate(PUBLISHED_EXP, accounts.item(accountIdx), XPathConstants.STRING));
		    String contentHash = (String)xpath.evaluate(CONTENTHASH_EXP, accounts.item(accountIdx), XPathConstants.STRING);
		    Node details = (Node) xpath.evaluate(DETAILS_EXP, accounts.item(accountIdx), XPathConstants.NODE);
		    
		    ArrayList<AccountDetails> accountDetails = new ArrayList<AccountDetails>(2);
		    // Without a details element the account is still added, with an empty details list.
		    if (details != null)
	        {
		        NodeList servicesList = (NodeList)xpath.evaluate(ANNOTATED_SERVICE_RECORD_EXP, details, XPathConstants.NODESET);
		        ArrayList<ServiceInfo> serviceInfo = new ArrayList<ServiceInfo>(servicesList.getLength());
		        for (int serviceIdx = 0; serviceIdx < servicesList.getLength(); serviceIdx++ )
		        {
		        	ServiceRecord serviceRecord = ServiceRecordParser.createFromServiceRecordNode((Node)xpath.evaluate(SERVICE_RECORD_EXP, servicesList.item(serviceIdx), XPathConstants.NODE));
		        	// Annotated services whose record has no stores are dropped; otherwise only
		        	// the first store is kept, typed Store, with that service's own metadata.
		        	if (serviceRecord.m_stores.size() > 0)
		        	{
		        		Node metadataNode = (Node) xpath.evaluate(METADATA_EXP, servicesList.item(serviceIdx), XPathConstants.NODE);
		                ServiceMetadata sm = ServiceMetadataParser.parseServiceMetadata(metadataNode);
		                serviceInfo.add(new ServiceInfo(ServiceInfo.ServiceType.Store, serviceRecord.m_stores.get(0), sm));
		        	}
		        }
		        // Details-level metadata is parsed apart from the per-service metadata and goes
		        // into the single AccountDetails created, whose updater type is always none here.
		        Node metadataNode = (Node) xpath.evaluate(METADATA_EXP, details, XPathConstants.NODE);
                ServiceMetadata sm = ServiceMetadataParser.parseServiceMetadata(metadataNode);
                accountDetails.add(new AccountDetails(AccountDetails.UpdaterType.none, serviceInfo, sm));
	        }
	        m_accounts.add(new AccountInfo(id, name, desc, published, contentHash, accountDetails));
	    }
    }
}
