/*
 * Parses a URI via the CtxsUriParser base and returns its ctfData query-string entry as the token.
 */
package com.pelvaro.work.uriparsers;

import java.net.URISyntaxException;

public class ImportRSATokenUriParser extends CtxsUriParser
{
	private static final String CTFDATA	= "ctfData";

	public ImportRSATokenUriParser(String uriString) throws URISyntaxException,	NumberFormatException
	{
		super(uriString);
	}

	public String getToken()
	{
		return m_queryStringMap.get(CTFDATA);
	}
}
