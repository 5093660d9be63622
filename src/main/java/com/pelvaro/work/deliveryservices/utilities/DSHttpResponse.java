package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * The response and its entity are set together by setHttpResponse and cleared together by consume.
 */
public class DSHttpResponse extends DeliveryServicesResult
{
	private HttpResponse m_httpResponse;
	private HttpEntity m_entity;
	/**
	 * This method is no different than HttpResponse.getStatusLine().getStatusCode()
	 * Right now it's simply a convenience method with no added value, but it might be a place to track / traces status codes
	 * as they pass through the system, so learn it if you don't know already...
	 *
	 * @return inbound.getStatusLine().getStatusCode
	 */
	public int getStatusCode() {
		// Throws IllegalStateException before any response is set, or after consume().
		if (m_httpResponse == null)
			throw new IllegalStateException();
		return m_httpResponse.getStatusLine().getStatusCode();
	}

	public boolean hasResponse() { return m_httpResponse != null; }

	public InputStream getContent() throws IOException
	{
		InputStream is = null;
		if (m_entity != null)
			is = m_entity.getContent();
		return is;
	}

	public HttpEntity getEntity() { return m_entity; }

	/**
	 * Unlike getStatusCode, these header accessors throw NullPointerException when no response is
	 * held.
	 */
	public Header[] getAllHeaders() { return m_httpResponse.getAllHeaders(); }

	public Header[] getHeaders(String name) { return m_httpResponse.getHeaders(name); }

	public void setHttpResponse(HttpResponse httpResponse)
	{
		m_httpResponse = httpResponse;
		// The entity is null for a response without a body, and getContent then returns null.
		m_entity = httpResponse.getEntity();
	}

	/**
	 * This method will consume the entity held locally, if any,
	 * then null out member data for garbage collection
	 *
	 */
	public void consume()
	{
		if (m_entity != null)
		{
			try {
				m_entity.consumeContent();
			} catch (IOException e) {
				// A failure to consume is only printed. The fields are cleared either way.
				e.printStackTrace();
			}
		}
		m_entity = null;
		m_httpResponse = null;
	}

	/**
	 * Calls getAllHeaders() checks against headerName,
	 * (not case sensitive).
	 *
	 * @param headerName
	 * @return the first matching header, or null if there is none
	 */
	public Header getFirstHeader(String headerName)
	{
		Header headerWithGivenName = null;
		Header[] headers = getAllHeaders();

		if (headers != null) {
			for(Header header : headers)
			{
				// headerName must be non-null.
				if(headerName.equalsIgnoreCase(header.getName()))
				{
					headerWithGivenName = header;
					break;
				}
			}
		}
		return headerWithGivenName;
	}
}
