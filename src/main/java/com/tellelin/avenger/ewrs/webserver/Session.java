/*
 * Holds one client's string key/value pairs with an id and last-activity time; checkTimeout wipes
 * id, values and time once the timeout passes, which lets SessionMgr reuse the object.
 */
package com.tellelin.avenger.ewrs.webserver;

import java.util.HashMap;

public class Session {
  protected String session_id = null;
  protected long last_active = 0;
  protected HashMap<String, String> session_map;

  public Session() {
    last_active = System.currentTimeMillis();
    session_map = new HashMap<String, String>();
  }

  public void setSessionId(String id) {
    session_id = id;
  }

  public String getSessionId() {
    return session_id;
  }

  public void clear() {
    session_map.clear();
  }

  public void updateLastActive() {
    last_active = System.currentTimeMillis();
  }

  /**
   * Returns false and resets the session once now exceeds last_active plus timeout; e.g. timeout
   * 600000 with last activity 700000 ms ago expires it.
   */
  public boolean checkTimeout(long timeout) {
    final boolean active;
    if (System.currentTimeMillis() > last_active + timeout) {
      last_active = 0;
      setSessionId(null);
      clear();

      active = false;
    } else {
      active = true;
    }

    return active;
  }

  public String getSession(String name) {
    return session_map.get(name);
  }

  public void setSession(String name, String value) {
    session_map.put(name, value);
  }
}
