package com.pelvaro.work.deliveryservices.utilities;

import android.webkit.URLUtil;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.httputilities.HttpConstants;

import java.net.MalformedURLException;
import java.net.URL;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSUtils
{
	private static final Logger m_logger = Logger.getLogger(DNSUtils.class);

	/**
	 * Builds a URL from the chosen SRV record's target and port. Returns null when the lookup
	 * yields no records.
	 */
	public static URL GetAddressUsingSRVRecords(String sBaseUrl) throws TextParseException, MalformedURLException {
		URL result = null;
		// get rid of existing cached records
		Lookup.getDefaultCache(Type.A).clearCache();
		Lookup.getDefaultCache(Type.ANY).clearCache();
		Lookup lookup = new Lookup(sBaseUrl, Type.SRV);
		Record[] records = lookup.run();
		m_logger.i("Lookup result: " + lookup.getResult());
		SRVRecord record = getSRVRecordWithHighestPriorityAndHighestWeight(records);
		if (record != null) {
			m_logger.i("Host " + record.getTarget() + " has priority " + record.getPriority() + " with weight " + record.getWeight() + " on port " + record.getPort() + " has additional name " +record.getAdditionalName());
			
			String externalForm = record.getTarget().toString();
			externalForm = externalForm.trim();
			// For example, "sf.example.com." becomes "sf.example.com".
			if (externalForm.endsWith("."))	// This is a FQDN, so remove the '.' at the end
				externalForm = externalForm.substring(0, externalForm.length() - 1);
			
			// Is this a properly formatted URL (certain URLs are ill-formatted so
			// we ensure that "via" DNS returns valid addresses for backup authentication attempt.
			if (!URLUtil.isValidUrl(externalForm)) 
				externalForm = "https://" + externalForm;			
			
			URL originalURL = new URL(externalForm);
			int port = record.getPort(); // Reused for both cases below
			// Port 0 forces https on 443. Any other port keeps the scheme of externalForm, which
			// is https unless the target already parsed as a URL.
			if (port == 0) { // If port not specified than substitute the default for Secure Connections.
				port = HttpConstants.HTTPS_PORT;	
				result = new URL("https", originalURL.getHost(), port,
						originalURL.getPath());
			} else { // Port is specified by the record so use it.
				result = new URL(originalURL.getProtocol(), originalURL.getHost(), port,
						originalURL.getPath());
			}
		}
		return result;
	}

	/**
	 * Picks the SRV record with the lowest priority value and, among those,
	 * the highest weight. Returns null if there are no records.
	 */
	private static SRVRecord getSRVRecordWithHighestPriorityAndHighestWeight(Record[] records)
	{		
		SRVRecord highestPriorityAndHighestWeightRecord = null;
		if (null != records) {
			// Records with priority above 1000, or at 1000 with weight 0, are never chosen. Ties
			// in both priority and weight keep the earlier record.
			int highestPriority = 1000;
			int highestWeight = 0;
			for (int i = 0; i < records.length; i++)
			{
				// Assumes every record is an SRVRecord, as a Type.SRV lookup returns. Any other
				// type throws ClassCastException.
				SRVRecord record = (SRVRecord) records[i];
				if (record.getPriority() < highestPriority) {
					highestPriorityAndHighestWeightRecord = record;
					highestPriority = record.getPriority();
					highestWeight = record.getWeight();
				} else if ((record.getPriority() == highestPriority)
						&& (record.getWeight() > highestWeight)) {
					highestPriorityAndHighestWeightRecord = record;
					highestWeight = record.getWeight();
				}
			}
		}
		
		return highestPriorityAndHighestWeightRecord;
	}
}
