/*
 * Parses the HTTP request line into method, URI, decoded query string and version, held in fields
 * that HttpSession and RequestImpl read after each getRequestMethod call.
 */
package com.tellelin.avenger.ewrs.webserver;

import com.tellelin.avenger.ewrs.ewlog;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.PatternSyntaxException;

public class RequestMethod {
	public final static int UNKNOWN = 0;
	public final static int GET = 1;
	public final static int PUT = 2;
	public final static int POST = 3;
	public final static int HEAD = 4;

	private int method = UNKNOWN;
	private String uri;
	private String version;
	private String query_string;

	public RequestMethod() {

  }

  	public int method() {
  		return method;
  	}

  	public String uri() {
  		return uri;
  	}

	public void uri(String u) {
		uri = u;
	}

	public String version() {
  		return version;
  	}

  	public String queryString() {
  		return query_string;
  	}

  	/**
  	 * Returns true only for exactly three space-separated parts with GET, POST or HEAD in any
  	 * case; otherwise fields from an earlier request may remain. Example: GET /a.html?x=1%20y
  	 * HTTP/1.1 gives uri /a.html and query x=1 y.
  	 */
  	public boolean getRequestMethod(ChannelIO cr) throws IOException {
		boolean parsed = false;

		String strRequest;
		try {
			strRequest = cr.readLine();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		ewlog.trace(strRequest);

		try {
			String[] req = strRequest.split(" ");
			if (req.length == 3) {
				if (req[0].compareToIgnoreCase("GET") == 0)
					method = GET;
				else if (req[0].compareToIgnoreCase("POST") == 0)
					method = POST;
				else if (req[0].compareToIgnoreCase("HEAD") == 0)
					method = HEAD;
				else
					return parsed;

				int question_mark = req[1].indexOf('?');
				// A trailing question mark with nothing after it leaves the query null; URLDecoder
				// also turns each plus sign into a space.
				if (question_mark >= 0) {
					uri = req[1].substring(0, question_mark);
					if (question_mark < req[1].length() - 1)
						query_string = URLDecoder.decode(req[1]
								.substring(question_mark + 1), "UTF-8");
					else
						query_string = null;					
				} else {
					uri = req[1];
					query_string = null;
				}

				version = req[2];
				parsed = true;			
			}
		} catch (PatternSyntaxException e) {
			ewlog.error(e);
		}

		return parsed;
	}
}
