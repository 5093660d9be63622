/*
 * Adapts an HttpSession to IRequest: headers come from the session's request headers, the request
 * file is the request line's URI without its query string, and the transport is the session's
 * ChannelIO.
 */
package com.tellelin.avenger.ewrs.webserver;

public class RequestImpl implements IRequest {
	  protected HttpSession session = null;

	  @Override
	public String getHeader(String name) {
	    return session.getRequestHeader().findHeader(name);
	  }

	  @Override
	public String getRequest(String name) {
	    return null;
	  }

	  @Override
	public String getSession(String name) {
	    return null;
	  }

	  @Override
	public String getCookie(String name) {
	    return null;
	  }

	  @Override
	public String getRequestFile() {
	    return session.getRequestMethod().uri();
	  }

	  @Override
	public String mapToLocalPath(String file) {
	    return null;
	  }

	  @Override
	public ITransport getTransport() {
	    return session.getChannelIO();
	  }

  /**
   * HttpSession creates one per connection in a field initializer, passing itself before its own
   * constructor body has run.
   */
  public RequestImpl(HttpSession s) {
    session = s;
  }

  public void parse(String query_string) {

  }

  public void parse(byte[] post_buffer) {

  }
  
  public void setCookieString(String cookie){
  }
}
