package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A helper class to decompose the subject, issuer, and validity names of certificate.
 */
public class CertificateInfo
{
	private final String CN_KEY = "CN";
	private final String ORG_KEY = "O";
	private final String ORG_UNIT_KEY = "OU";

	/**
	 * Fields start empty; the javax constructor leaves a field empty when that name part is
	 * missing.
	 */
	public String issuedToCommonName = "";
	public String issuedToOrganization = "";
	public String issuedToOrganizationalUnit = "";

	public String issuedByCommonName = "";
	public String issuedByOrganization = "";
	public String issuedByOrganizationalUnit = "";

	public String issuedOn = "";
	public String expiresOn = "";

	/**
	 * Constructor
	 * @param certificate Android SslCertificate
	 */
	public CertificateInfo(final SslCertificate certificate)
	{
		instantiate(certificate);
	}

	/**
	 * Constructor
	 * @param certificate java.security X509 certificate
	 */
	public CertificateInfo(final X509Certificate certificate)
	{
		// Converted to the Android type so both constructors share instantiate.
		SslCertificate sslCertificate = new SslCertificate(certificate);
		instantiate(sslCertificate);
	}

	/**
	 * Constructor
	 * @param certificate javax.security X509 certificate
	 */
	public CertificateInfo(final javax.security.cert.X509Certificate certificate)
	{
		//Subject (Issued To) decomposition
		String subject = certificate.getSubjectDN().getName();
		// Splits the name on commas, then on "=". For example, "CN=host,O=Org" gives CN and O.
		// Keys are trimmed, so a part following ", " is stored without a leading space.
		Properties issuedToProperties = getProperties(subject);
		this.issuedToCommonName = issuedToProperties.getProperty(CN_KEY, "");
		this.issuedToOrganization = issuedToProperties.getProperty(ORG_KEY, "");
		this.issuedToOrganizationalUnit = issuedToProperties.getProperty(ORG_UNIT_KEY, "");

		//Issuer (Issued By) decomposition
		String issuer = certificate.getIssuerDN().getName();
		Properties issuedByProperties = getProperties(issuer);
		this.issuedByCommonName = issuedByProperties.getProperty(CN_KEY, "");
		this.issuedByOrganization = issuedByProperties.getProperty(ORG_KEY, "");
		this.issuedByOrganizationalUnit = issuedByProperties.getProperty(ORG_UNIT_KEY, "");

		//Validity decomposition
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Dates use the default locale's medium format.
		this.issuedOn = dateFormat.format(certificate.getNotBefore());
		this.expiresOn = dateFormat.format(certificate.getNotAfter());
	}

	private void instantiate(final SslCertificate certificate)
	{
		//Subject (Issued To) decomposition
		SslCertificate.DName issuedToProperties = certificate.getIssuedTo();
		this.issuedToCommonName = issuedToProperties.getCName();
		this.issuedToOrganization = issuedToProperties.getOName();
		this.issuedToOrganizationalUnit = issuedToProperties.getUName();

		//Issuer (Issued By) decomposition
		SslCertificate.DName issuedByProperties = certificate.getIssuedBy();
		this.issuedByCommonName = issuedByProperties.getCName();
		this.issuedByOrganization = issuedByProperties.getOName();
		this.issuedByOrganizationalUnit = issuedByProperties.getUName();

		//Validity decomposition
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		this.issuedOn = dateFormat.format(certificate.getValidNotBeforeDate());
		this.expiresOn = dateFormat.format(certificate.getValidNotAfterDate());
	}

	/**
	 * Returns a Properties object with that key-value pairs extracted from the string argument.
	 */
	private static Properties getProperties(final String string)
	{
		Properties returnDictionary = new Properties();
		StringTokenizer tokenizer = new StringTokenizer(string, ",");
		while(tokenizer.hasMoreTokens())
		{
			String nameValuePair = tokenizer.nextToken();
			String[] nameValue = nameValuePair.split("=");
			// A part without exactly one "=" is skipped, and a repeated key keeps its last value.
			if(nameValue.length == 2)
			{
				returnDictionary.setProperty(nameValue[0].trim(), nameValue[1]);
			}
		}
		return returnDictionary;
	}
}
