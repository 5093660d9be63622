/*
 * Serves one client connection. handleRequest reads the request line and headers, lets
 * pre-handling modules act, reads any POST body, then classifies the URL and writes a diagnostic
 * page, a 403 page or nothing. endRequest then sends a 204 if nothing was written and flushes.
 * Status line and headers go out once per request through sendResponse, guarded by
 * response_header_outputed, while output writes body bytes through the chunked transfer wrapper.
 * Call handleRequest then endRequest for each request, and close when the connection ends.
 */
package com.tellelin.avenger.ewrs.webserver;

import com.tellelin.avenger.ewrs.ewlog;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpSession implements IResponse {
	/**
	 * Status codes passed to sendResponse; a Location header in the response turns any of them
	 * into 302.
	 */
	public static final int HTTP_CODE_OK = 200;
	public static final int HTTP_CODE_REDIRECT = 302;
	public static final int HTTP_CODE_FORBIDDEN = 403;
	public static final int HTTP_CODE_NOTFOUND = 404;
	public static final int HTTP_CODE_INTERR = 500;
	public static final int HTTP_CODE_NOTIMPL = 501;
	public static final int HTTP_CODE_NOCONTENT = 204;
	/**
	 * URL classes from checkUrlType; handleRequest answers ILLEGAL, FORBIDDEN and CGI_DLL alike
	 * with a 403 page, and writes nothing more for CGI_HANDLED.
	 */
	public static final int URL_TYPE_NORMAL = 0;
	public static final int URL_TYPE_ILLEGAL = 1;
	public static final int URL_TYPE_FORBIDDEN = 2;
	public static final int URL_TYPE_CGI_DLL = 3;
	public static final int URL_TYPE_CGI_HANDLED = 4;
	/**
	 * Results of handleRequest; KEEPALIVE is chosen only when the client sent Connection:
	 * Keep-Alive and keep_alive is still above 0.
	 */
	public static final int HANDLE_RESULT_KEEPALIVE = 0;
	public static final int HANDLE_RESULT_OK = 1;
	public static final int HANDLE_RESULT_FAILED = 2;

	/**
	 * Shared by every HttpSession to draw the random bytes of new session ids.
	 */
	private static final SecureRandom session_id_random = new SecureRandom();

	/**
	 * Requests still allowed on this connection; starts at the server's max_keep_alive, drops to 0
	 * when the client does not ask for Keep-Alive or the response carries Connection: close, and
	 * endRequest decrements it without going below 0.
	 */
	protected int keep_alive; 
	protected WebServer server;
	protected ChannelIO client_channel = null;
	protected ChunkedTransfer chunk = null;
	protected RequestMethod request_method = new RequestMethod();
	protected HttpHeader request_header = new HttpHeader();
	protected HttpHeader response_header = new HttpHeader();
	protected RequestImpl request = new RequestImpl(this);
	protected Session session = null;

	/**
	 * Set once the status line and headers are written for the current request; sendResponse,
	 * output and flush check it so headers go out once, and handleRequest resets it.
	 */
	protected boolean response_header_outputed;
	/**
	 * Null or empty makes sendResponse send text/html.
	 */
	protected String content_type;

	public HttpSession(WebServer svr, SocketChannel ch) {
		server = svr;
		client_channel = new ChannelIO(ch);
		keep_alive = svr.max_keep_alive;
		chunk = new ChunkedTransfer(client_channel);
	}

	/**
	 * Flushes pending output, sending a 200 header first if none went out, then closes the
	 * channel; an I/O error while flushing is dropped so the channel still gets closed.
	 */
	public void close() {
		try {
			flush();
		} catch (IOException e) {
		}
		client_channel.close();
	}

	public boolean isOutputted() {
		return response_header_outputed;
	}

	public WebServer getServer() {
		return server;
	}

	public ChannelIO getChannelIO() {
		return client_channel;
	}

	public HttpHeader getRequestHeader() {
		return request_header;
	}

	public HttpHeader getResponseHeader() {
		return response_header;
	}

	public RequestMethod getRequestMethod() {
		return request_method;
	}

	public int getContentLength() {
		return request_header.getContentLength();
	}

	public int handleRequest() throws IOException {
		int result = HANDLE_RESULT_KEEPALIVE;
		
		// State from the previous request on this connection is cleared first, so header lookups
		// and the once-only header flag start fresh.
		request_header.clear();
		response_header_outputed = false;

		initResponseHeader();
		setContentType(null);
		
		ewlog.trace("HttpSession::handleRequest");

		// A request line that is not GET, POST or HEAD with exactly three parts ends the request
		// as FAILED without reading headers.
		if (request_method.getRequestMethod(client_channel) == false) {
			ewlog.trace("HttpSession::failed to get request method");
			result = HANDLE_RESULT_FAILED;
		} else {
			request_header.readHeaders(client_channel);
			ewlog.trace("HttpSession::request header was read...");

			// A missing Connection header, or any value other than Keep-Alive (case ignored), ends
			// keep-alive before any module runs.
			String con_header = request_header.findHeader("Connection");
			if (con_header == null || con_header.compareToIgnoreCase("Keep-Alive") != 0)
				keep_alive = 0;

			int parse_result = parseRequest();
			ewlog.trace("HttpSession::request was parsed, result=", parse_result);

			result = HANDLE_RESULT_OK;

			ewlog.trace(con_header, keep_alive);
			// Example: max_keep_alive 5 and Connection: keep-alive give KEEPALIVE; once earlier
			// requests use up the count, or an oversized POST zeroed it in parseRequest, the
			// result stays OK.
			if (keep_alive > 0 && con_header != null
					&& con_header.compareToIgnoreCase("Keep-Alive") == 0)
				result = HANDLE_RESULT_KEEPALIVE;
			else
				keep_alive = 0;																	

			// parseRequest returns CGI_FAILED only for an oversized body whose 500 page is already
			// sent; marking headers as written stops endRequest from adding a 204.
			switch (parse_result) {
			case IWebModule.CGI_FAILED:
				response_header_outputed = true;
				result = HANDLE_RESULT_FAILED;
				break;
			// A pre-handler wrote the whole response; CGI_HANDLED_REQUESTONLY falls to default and
			// still goes through URL handling.
			case IWebModule.CGI_HANDLED:
				break;
			default:
				// Chunked mode must be on before the first header goes out, because onSendResponse
				// adds Transfer-Encoding: chunked only when it is.
				setChunkedTransfer(true);
				int url_type = checkUrlType();
				ewlog.trace("url type=",url_type);
				switch (url_type) {
				// Writes a diagnostic page echoing the keep-alive count and the request headers.
				case URL_TYPE_NORMAL:
					sendResponse(HTTP_CODE_OK, "OK", 0);		      
					output("<html>");
					output("<body>");					
					output("<center>Remote Support Web Server 1.0 for Android</center><br>");		      
					output("Keep-Alive = " + keep_alive + "<br><br>");
					output("Request Information:<br>");
					request_header.dump(this);
					output("</body>");
					output("</html>");

					break;
				case URL_TYPE_ILLEGAL:
				case URL_TYPE_FORBIDDEN:
				case URL_TYPE_CGI_DLL:
					setChunkedTransfer(true);
					// If headers already went out, sendResponse returns true without writing and
					// this page is appended to that response.
					if (sendResponse(HTTP_CODE_FORBIDDEN, "Forbidden", 0))  {
						output("<html><font size=5><b>URL was Forbidden.</b></font></html>");
					} else {
						response_header_outputed = true;
						result = HANDLE_RESULT_FAILED;
					}
					break;
				// URL_TYPE_CGI_HANDLED: a module served the extension, so nothing more is written
				// here.
				default:
				}
				setChunkedTransfer(true);

			}

		}

		return result;
	}

	/**
	 * A request that wrote nothing gets 204 No Content, then the chunked body is ended with
	 * flush(true) and the channel flushed. On an I/O error it logs and returns false without using
	 * up a keep-alive request.
	 */
	public boolean endRequest() {
		boolean result = true;
		ewlog.trace("end request...");

		try {
			if (!isOutputted())
				sendResponse(HTTP_CODE_NOCONTENT, "No Content", 0);

			chunk.flush(true);
			client_channel.flush();
		} catch (IOException e) {
			ewlog.error(e);
			return false;
		}

		request_header.clear();
		keep_alive--;
		if (keep_alive < 0)
			keep_alive = 0;
		
		return result;
	}

	/**
	 * Returns the module's CGI_HANDLED or CGI_HANDLED_REQUESTONLY, CGI_OK once the body is read,
	 * or CGI_FAILED when the body exceeds limit_post_length.
	 */
	protected int parseRequest() throws IOException {
		int result = IWebModule.CGI_FAILED;
		// Chunked mode is off while modules pre-handle, so onSendResponse adds no
		// Transfer-Encoding header to a response started here.
		setChunkedTransfer(false);

		request.parse(request_method.queryString());

		request.setCookieString(request_header.findHeader("Cookie"));
		// A request without the session cookie gets null here, since SessionMgr.getSession matches
		// nothing for a null id.
		session = getServer().getSessionMgr().getSession(request.getCookie(SessionMgr.SESSION_ID));
				
		// A module's CGI_FAILED or CGI_UNHANDLED lands in default, and the body is still read.
		int r = getServer().getModuleMgr().preHandle(getServer().getContext(), request, this);
		switch (r) {
		case IWebModule.CGI_HANDLED:
			result = IWebModule.CGI_HANDLED;
			break;
		case IWebModule.CGI_HANDLED_REQUESTONLY:
			result = IWebModule.CGI_HANDLED_REQUESTONLY;
			break;
		default:
			int post_length = getContentLength();
			// Example: with limit_post_length 1024, Content-Length 2000 gets a 500 page with
			// Connection: close, because keep_alive is zeroed before sendResponse, and the body is
			// left unread.
			if (post_length > getServer().limit_post_length) {
				keep_alive = 0;
				if (sendResponse(HTTP_CODE_INTERR, "Internal Server Error", 0))
					output("<html><font size=5><b>Post data is too long.</b></font></html>");
			} else {			
				if (post_length > 0) {
					// The buffer is sized from Content-Length; a length of 0 or less skips
					// reading.
					byte[] post_buffer = new byte[post_length];
					client_channel.read(post_buffer);
					request.parse(post_buffer);
				}
				result = IWebModule.CGI_OK;
			}
			break;
		}

		return result;
	}

	/**
	 * Checks the URI and returns URL_TYPE_ILLEGAL, URL_TYPE_NORMAL or URL_TYPE_CGI_HANDLED; only
	 * the text after the last dot can select a module.
	 */
	protected int checkUrlType() throws IOException {
		int result = URL_TYPE_CGI_HANDLED;		
		boolean handled_by_web_module = false;
		String url = request_method.uri();

		// For /map/ URIs the prefix is dropped and the last segment cut: /map/a/b.html becomes
		// /a/b.html, then /a, while /map/x stays /x because its only slash is at index 0.
		if (url.startsWith("/map/")) {
			url = url.substring(4);
			int slash_index = url.lastIndexOf('/');
			if (slash_index > 0)
				url = url.substring(0, slash_index);
		}
				
		// Rejects URIs not starting with a slash, ending with a dot, or containing a backslash or
		// two dots in a row.
		if (!(url.startsWith("/") &&  !url.endsWith(".") && url.indexOf('\\') < 0 && url.indexOf("..") < 0))
			return URL_TYPE_ILLEGAL;

		int last_slash = url.lastIndexOf('/');
		int last_dot = url.lastIndexOf('.');

		// No dot after the last slash means a directory path such as /a.b/c or /, and a trailing
		// slash is appended when missing.
		if (last_slash > last_dot) {
			if (url.length() != last_slash + 1)
				url += '/';
			String s = url +  getServer().index_page;
		} else {
			// Example: /img/logo.GIF gives extension GIF; module keys are matched ignoring case,
			// and when none takes it only the content type is set, here image/gif, with
			// application/octet-stream as fallback.
			String ext = url.substring(last_dot + 1);			
			handled_by_web_module = getServer().getModuleMgr().handle(ext, getServer().getContext(), request, this);
			if (!handled_by_web_module){
		        if(ext.compareToIgnoreCase("gif")==0){
		        	setContentType("image/gif");
		        } else if(ext.compareToIgnoreCase("jpg")==0) {
		        	setContentType("image/jpeg");
		        } else if(ext.compareToIgnoreCase("zip")==0) {
		        	setContentType("application/zip");
		        } else if(ext.compareToIgnoreCase("htm")==0){
		        	setContentType("text/html");
		        }else if(ext.compareToIgnoreCase("html")==0){
		        	setContentType("text/html");
		        }else {
		        	setContentType("application/octet-stream");
		        }
			}			
		}

		// Directory paths never reach a module, so they always come back NORMAL.
		if(!handled_by_web_module)
			result = URL_TYPE_NORMAL;
		return result;
	}

	/**
	 * Writes the status line and headers at most once per request and returns true; later calls
	 * return at once without writing.
	 */
	protected boolean sendResponse(int http_code, String description, int content_size) throws IOException {
		if (response_header_outputed)
			return true;

		String response = "HTTP/1.1 ";

		// A Location header added through appendHeader turns any status into 302 Found.
		if (response_header.findHeader("Location") != null) {
			response += HTTP_CODE_REDIRECT;
			
			response += " Found";
		} else { 
			response += http_code;

			response += " ";
			response += description;
		}

		ewlog.trace(response);
		client_channel.writeLine(response);

		if (content_type == null || content_type.length()==0)
			response_header.add("Content-Type", "text/html", false);
		else
			response_header.add("Content-Type", content_type, false);

		// Set-Cookie and Transfer-Encoding are added after Content-Type and before Content-Length
		// and the connection headers.
		onSendResponse();

		if (content_size > 0) 
			response_header.add("Content-Length", String.valueOf(content_size), false);        
		
		// Example: keep_alive_timeout 15 and keep_alive 3 give Keep-Alive: timeout=15, max=3; a
		// Connection: close already added by a module zeroes keep_alive instead.
		if (keep_alive > 0) {		  
			String con_header = response_header.findHeader("Connection");
			if (con_header != null && con_header.compareToIgnoreCase("close")==0) 
				 keep_alive = 0;
			else {
				String keepalive ="timeout=";
				keepalive +=  getServer().keep_alive_timeout;
				keepalive +=  ", max=";
				keepalive +=  keep_alive;
				
				response_header.add("Keep-Alive", keepalive, false);
				response_header.add("Connection", "Keep-Alive", false);		  
		  
			}
		} else
			response_header.add("Connection", "close", false);

		response_header.writeHeaders(client_channel);

		response_header_outputed = true;
		return true;
	}

	/**
	 * Resets the response headers to a Date in the HTTP format, with English day and month names
	 * in GMT, plus a fixed Server value.
	 */
	protected void initResponseHeader() {
		response_header.clear();

		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		response_header.add("Date", sdf.format(new Date()), false);
		response_header.add("Server", "TTXN WebSvr Android 1.0", false);
	}

	/**
	 * Adds the session cookie, named SessionMgr.SESSION_ID with path /, when this request has a
	 * session, and marks chunked bodies.
	 */
	protected void onSendResponse() {
		if (session != null) {
			String s = SessionMgr.SESSION_ID;
			s += "=";
			s += session.getSessionId();
			s += ";PATH=/";
			
			response_header.add("Set-Cookie", s, false);
		}
			
		if (chunk.isChunked())
			response_header.add("Transfer-Encoding", "chunked", false);
	}

	protected void setChunkedTransfer(boolean bChunked){
		chunk.setChunk(bChunked);
	}

	@Override
	public void setContentType(String type) {
		content_type = type;
	}

	@Override
	public int output(String text) throws IOException {
		return output(text, false);
	}

	@Override
	public int output(int value) throws IOException {
		return output(String.valueOf(value));
	}

	/**
	 * Writes a 200 header first if none went out. With bHtmlSpecialChar, & < > " ' and space
	 * become entities, e.g. "a <b" becomes "a&nbsp;&lt;b". Text is encoded with the platform
	 * default charset; null text writes nothing and returns 0.
	 */
	@Override
	public int output(String text, boolean bHtmlSpecialChar)
			throws IOException {
		int result = 0;

		// Sending headers here fixes the content type, cookie and chunking chosen so far for the
		// rest of the request.
		if(!response_header_outputed) {
			sendResponse(HTTP_CODE_OK, "OK", 0);
			response_header_outputed = true;
		}

		if (text != null){
			if (bHtmlSpecialChar){
			    StringBuffer sb = new StringBuffer();
			    char c;
			    int len = text.length();
			    for(int index = 0; index<len;++index){
				     c = text.charAt(index);
				     switch(c){
					     case '&' : sb.append("&amp;"); break;
					     case '<' : sb.append("&lt;"); break;
					     case '>' : sb.append("&gt;"); break;
					     case '"' : sb.append("&quot;"); break;
					     case '\'' : sb.append("&apos;"); break;
					     case ' ' : sb.append("&nbsp;"); break;
					     default : sb.append(c);
				     }
			    }
			    
			    text = sb.toString();
			}
			
			byte [] buffer = text.getBytes();
			result = chunk.send(buffer, 0, buffer.length);
		}

		return result;
	}

	@Override
	public int flush() throws IOException {
		if(!response_header_outputed) {
			sendResponse(HTTP_CODE_OK, "OK", 0);
			response_header_outputed = true;
		}
		
		chunk.flush(false);
		client_channel.flush();
		return 0;
	}

	@Override
	public int appendHeader(String name, String value) {
		if (name != null && value != null)
			response_header.add(name, value, true);
		
		return 0;
	}

	@Override
	public int setSession(String key, String value) {
		if (session == null) {
			String id = newSessionId();
			session =  getServer().getSessionMgr().createSession(id);			
			if (session == null)
				return 1;
		}
		
		session.setSession(key, value);
		
		return 0;
	}

	/**
	 * Builds a 32-character lowercase hex id from 16 random bytes, e.g. byte 0x3A gives 3a;
	 * masking with 0xf is needed because b >> 4 keeps the sign of negative bytes.
	 */
	private static String newSessionId() {
		byte[] bytes = new byte[16];
		session_id_random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	@Override
	public int setCookie(String key, String value, String expires_GMT, String path, String domain) {
		return 0;
	}

	@Override
	public int setCookie(String key, String value) {
		// Delegates with path / and no expiry or domain.
		return setCookie(key, value, null, "/", null);
	}

	@Override
	public boolean outputFile(String file) {
		return false;
	}

}
