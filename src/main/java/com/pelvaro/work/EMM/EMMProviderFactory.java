package com.pelvaro.work.EMM;

import android.content.Context;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.log.Logger;

public class EMMProviderFactory {
	static Logger m_logger = new Logger("EMMProviderFactory");
	
	/***
	 * Get EMM Type
	 * 
	 * @param : context type context
	 * 
	 * @return the AndroidWork provider or the default provider instance
	 */
	public synchronized static EMMProvider getEMMType(Context ctx) {
		EMMProvider provider;
		if (EMMUtil.isAWEnabled(ctx)) {
			m_logger.d("Returning AndroidWork Provider instance");
			provider = AndroidWorkProvider.getInstance();
		} else {
			m_logger.d("Returning Default Provider instance");
			provider = DefaultProvider.getInstance();
		}		
		return provider;
	}
}
