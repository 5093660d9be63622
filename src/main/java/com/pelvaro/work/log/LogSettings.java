/*
 * Holds one set of log settings (level, targets and three flags), with value equality and a
 * matching hash over all five fields.
 */
package com.pelvaro.work.log;

import java.io.Serializable;

public class LogSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	// Level of Logging
	public int m_logLevel;

	// Targets of Logging
	public int m_logTargets;

	// Delete all logs
	public boolean m_logClear = false;

	public boolean m_logReset = true;

	public boolean m_logUseWorxMail = true;

	@Override
	public boolean equals(Object o) {
		// Null gives false here too, since instanceof is false for null.
		if (!(o instanceof LogSettings))
			return false;
		if ((m_logLevel == ((LogSettings)o).m_logLevel) &&
				(m_logTargets == ((LogSettings)o).m_logTargets) &&
				(m_logClear == ((LogSettings)o).m_logClear) &&
				(m_logReset == ((LogSettings)o).m_logReset) &&
				(m_logUseWorxMail == ((LogSettings)o).m_logUseWorxMail))
			return true;

		return false;
	}

	@Override
	public int hashCode() {
		// Folds the same five fields as equals with multiplier 31 and booleans as 1 or 0, so equal
		// settings hash alike; for example, level 2, targets 1 and flags false, true, true give
		// 1876865.
		int result = m_logLevel;
		result = 31 * result + m_logTargets;
		result = 31 * result + (m_logClear ? 1 : 0);
		result = 31 * result + (m_logReset ? 1 : 0);
		result = 31 * result + (m_logUseWorxMail ? 1 : 0);
		return result;
	}
}
