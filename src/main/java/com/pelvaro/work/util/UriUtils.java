package com.pelvaro.work.util;

import android.text.TextUtils;

import com.pelvaro.work.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.client.utils.URIUtils;

public class UriUtils
{

	private static final String URL_ENCODER_CHARSET_NAME = "UTF-8";

	/*
	 * To check whether the passed string is valid Published Content URI or not.
	 * it checks the presence of http or https in the given address and that it parses as a URL.
	 * 
	 * @param address
	 * @return true if valid
	 */
	public static boolean isValidPublishedContentURI(final String address)
	{
		boolean bContent = false;

		if (!TextUtils.isEmpty(address))
		{
			String s = address.trim();

			// The lowercased copy is used only for the scheme test. The trimmed original is what
			// gets parsed.
			String lowerCaseAddress = s.toLowerCase(Locale.getDefault());

			bContent = (lowerCaseAddress.startsWith("http://")
							|| lowerCaseAddress.startsWith("https://"));

			if (bContent)
			{
				try
				{
					URL url = new URL(s);

					// The URL constructor never returns null, so a successful parse always leaves
					// this true.
					bContent = (url != null) ? true : false;
				}
				catch (MalformedURLException mue)
				{
					bContent = false;
					Logger.e("isValidPublishedContentURI", "Found malformed URL while processing URL = "
							+ s);
				}

			}
		}
		return bContent;
	}

	public static URL getSanitizedURL(String urlString)
			throws URISyntaxException,
			UnsupportedEncodingException,
			MalformedURLException
	{
		String[] pathSegments = null;
		StringBuilder cleansedPath = null;
		String path = null;

		URL tmpdownloadUrl = new URL(urlString);
		path = tmpdownloadUrl.getPath();
		String query = tmpdownloadUrl.getQuery();
		String ref = tmpdownloadUrl.getRef();

		// Encode each path segment individually and join them back together with slashes.
		if (!TextUtils.isEmpty(path))
		{
			// split drops trailing empty strings, so "/my docs/a+b/" becomes "", "my docs", "a+b",
			// which is rebuilt as "/my%20docs/a%2Bb" with the trailing slash gone.
			pathSegments = path.split("/");
			cleansedPath = new StringBuilder();

			// A path of just "/" splits into an empty array, so it ends up as an empty path.
			if (pathSegments.length > 0)
			{
				for (String s : pathSegments)
				{
					// URLEncoder turns a space into "+". A literal "+" is already "%2B", so only
					// spaces become "%20".
					// Escapes already present in the segment ("%" plus two hex digits) are kept
					// as they are.
					cleansedPath.append(URLEncoder.encode(s,
														UriUtils.URL_ENCODER_CHARSET_NAME)
													.replace("+",
															"%20")
													.replaceAll("%25([0-9A-Fa-f]{2})",
															"%$1"));
					cleansedPath.append("/");
				}

				int length = cleansedPath.length();
				cleansedPath.replace(length - 1,
						length,
						"");// delete the last appendedd "/".
			}
			path = cleansedPath.toString();
		}

		if (!TextUtils.isEmpty(query))
		{
			// The whole query is encoded as one value, then "%3D" and "%26" are turned back into
			// "=" and "&" so the parameters stay separate.
			query = URLEncoder.encode(query,
										UriUtils.URL_ENCODER_CHARSET_NAME)
									.replace("+",
											"%20")
									.replace("%3D",
											"=")
									.replace("%26",
											"&");
		}

		if (!TextUtils.isEmpty(ref))
		{
			ref = URLEncoder.encode(ref,
									UriUtils.URL_ENCODER_CHARSET_NAME)
							.replace("+",
									"%20");
		}

		// A port of -1 from getPort means the URL named no port.
		URI uri = URIUtils.createURI(	tmpdownloadUrl.getProtocol(),
										tmpdownloadUrl.getHost(),
										tmpdownloadUrl.getPort(),
										path,
										query,
										ref);
		return uri.toURL();
	}

	/**
	 * 
	 * @param address1
	 * @param address2
	 * @return true if both the addresses' host names are equal
	 */
	public static boolean isHostNameSame(String address1, String address2)
	{
		boolean isequals = false;
		if (!TextUtils.isEmpty(address1) && !TextUtils.isEmpty(address2))
		{
			try
			{
				URL url1 = getURL(address1);

				URL url2 = getURL(address2);

				isequals = url1.getHost().equalsIgnoreCase(url2.getHost());
			}
			catch (MalformedURLException mue)
			{
				mue.printStackTrace();
			}
			catch (IllegalArgumentException iae)
			{
				iae.printStackTrace();
			}
		}
		else if (TextUtils.isEmpty(address1) && TextUtils.isEmpty(address2))
		{
			isequals = true;
		}

		return isequals;
	}

	/**
	 * 
	 * @param address1
	 * @param address2
	 * @return true if both the addresses' host names and port number are equal
	 */
	public static boolean isHostNameAndPortSame(String address1, String address2)
	{
		boolean isequals = false;
		if (!TextUtils.isEmpty(address1) && !TextUtils.isEmpty(address2))
		{
			try
			{
				URL url1 = getURL(address1);

				URL url2 = getURL(address2);

				// getPort is -1 when no port is given, so "h" and "h:443" differ even though 443
				// is the https default.
				isequals = url1.getHost().equalsIgnoreCase(url2.getHost())
						&& url1.getPort() == url2.getPort();
			}
			catch (MalformedURLException mue)
			{
				mue.printStackTrace();
			}
			catch (IllegalArgumentException iae)
			{
				iae.printStackTrace();
			}
		}
		else if (TextUtils.isEmpty(address1) && TextUtils.isEmpty(address2))
		{
			isequals = true;
		}

		return isequals;
	}

	/**
	 * 
	 * @param address
	 * @return returns the host name with port
	 */
	public static String getHostNameWithPort(String address)
	{
		String result = null;
		if (!TextUtils.isEmpty(address))
		{
			try
			{
				URL url = getURL(address);

				result = url.getHost();
				if (url.getPort() != -1)
				{
					result += ":" + String.valueOf(url.getPort());
				}
			}
			catch (MalformedURLException mue)
			{
				mue.printStackTrace();
			}
			catch (IllegalArgumentException iae)
			{
				iae.printStackTrace();
			}
		}
		return result;
	}

	public static URL getURL(String address)
			throws MalformedURLException
	{
		if (TextUtils.isEmpty(address))
		{
			// Empty input throws IllegalArgumentException, not MalformedURLException, and the
			// callers above catch both.
			throw new IllegalArgumentException();
		}
		String s = address;
		if (!s.startsWith("http://") && !s.startsWith("https://"))
		{
			s = "https://" + s;
		}
		return new URL(s);
	}

	public static URI getURI(String address)
			throws URISyntaxException
	{
		if (TextUtils.isEmpty(address))
		{
			throw new IllegalArgumentException();
		}
		String s = address;
		// Same prefix rule as getURL, so both parse an address the same way.
		if (!s.startsWith("http://") && !s.startsWith("https://"))
		{
			s = "https://" + s;
		}
		return new URI(s);
	}
}
