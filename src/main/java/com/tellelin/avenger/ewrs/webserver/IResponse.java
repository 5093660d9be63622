/*
 * Response side handed to web modules; in HttpSession every write first sends status and headers
 * if none went out, so header changes must precede the first output.
 */
package com.tellelin.avenger.ewrs.webserver;

import java.io.IOException;

public interface IResponse {
  int output(String text) throws IOException;
  int output(int value) throws IOException;
  int output(String text, boolean bHtmlSpecialChar) throws IOException;
  int flush() throws IOException;
  void setContentType(String type);
  int appendHeader(String name, String value);
  int setSession(String key, String value);
  int setCookie(String key, String value, String expires_GMT, String path, String domain);
  int setCookie(String key, String value);
  boolean outputFile(String file);
}
