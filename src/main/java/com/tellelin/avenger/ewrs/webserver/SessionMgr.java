/*
 * Stores sessions in a list with a default ten-minute timeout; ids match ignoring case, and
 * createSession reuses the first expired entry before growing the list.
 */
package com.tellelin.avenger.ewrs.webserver;

import java.util.ArrayList;

public class SessionMgr {
	public static final String SESSION_ID = "TTXNSESSID";
	protected long session_timeout = 10 * 60 * 1000; 
	protected ArrayList<Session> session_list = new ArrayList<Session>();

	public void clear() {
		session_list.clear();
	}

	public void setTimeout(long milli_seconds) {
		session_timeout = milli_seconds;
	}

	public Session getSession(String session_id) {
		Session session;

		for (int i = 0; i < session_list.size(); ++i) {
			session = session_list.get(i);
			// expired sessions have no id, and requests may carry no session id
			if (session_id != null && session.getSessionId() != null
					&& session.getSessionId().compareToIgnoreCase(session_id) == 0)
				return session;
		}

		return null;
	}

	/**
	 * A reused session gets a fresh time and the new id, its old values already cleared by
	 * checkTimeout; an entry reset earlier has last_active 0, so it counts as expired again.
	 */
	public Session createSession(String session_id) {
		Session sess;

		for (int i = 0; i < session_list.size(); ++i) {
			sess = session_list.get(i);
			if (!sess.checkTimeout(session_timeout)) {
				sess.updateLastActive();
				sess.setSessionId(session_id);
		
				return sess;
			}
		}
		
		sess = new Session();
		sess.setSessionId(session_id);
		session_list.add(sess);
		
		return sess;
	}
}
