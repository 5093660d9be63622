/*
 * Contract for pluggable handlers: ModuleMgr runs OPTION_PREHANDLE modules before the body is read
 * and extension-keyed ones after, and CGI_ results steer HttpSession.
 */
package com.tellelin.avenger.ewrs.webserver;

import android.content.Context;

public interface IWebModule {
	  public static final int OPTION_DONOTHANDLE = 0;
	  public static final int OPTION_PREHANDLE = 1;

	  public static final int CGI_FAILED = 0;
	  public static final int CGI_OK = 1;
	  public static final int CGI_HANDLED = 2;
	  public static final int CGI_UNHANDLED = 3;
	  public static final int CGI_HANDLED_REQUESTONLY = 4;
	  
	  int init(Object data);
	  void uninit();
	  int option();
	  int handle(Context ctx, IRequest request, IResponse response);
	  int ctrl(int type, int index, int len, Object buffer);
	}
