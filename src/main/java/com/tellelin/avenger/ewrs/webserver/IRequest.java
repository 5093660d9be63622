/*
 * Request view handed to web modules; RequestImpl answers it from an HttpSession.
 */
package com.tellelin.avenger.ewrs.webserver;

public interface IRequest {
  String getHeader(String name);
  String getRequest(String name);
  String getSession(String name);
  String getCookie(String name);
  String getRequestFile();
  String mapToLocalPath(String file);
  ITransport getTransport();
}
