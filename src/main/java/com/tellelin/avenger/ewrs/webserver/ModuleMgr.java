/*
 * Keeps web modules keyed by URL extension, manages their lifecycle and dispatches requests to
 * them. setModule calls uninit on a module it replaces and init(null) on the new one, removeModule
 * uninitializes the removed one, and clear uninitializes every module. preHandle walks the modules
 * in HashMap order, so the order among several prehandling modules is not fixed.
 */
package com.tellelin.avenger.ewrs.webserver;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleMgr {
  protected HashMap<String, IWebModule> module_map = new HashMap<String, IWebModule>();

  /**
   * Stops at the first module returning CGI_FAILED, CGI_HANDLED or CGI_HANDLED_REQUESTONLY and
   * returns that value; CGI_OK and CGI_UNHANDLED let the next module run, and CGI_OK is returned
   * if none stops.
   */
  public int preHandle(Context ctx, IRequest req, IResponse res) {
	int result = IWebModule.CGI_OK;

    Set<Map.Entry<String, IWebModule>> set = module_map.entrySet();

    for (Iterator<Map.Entry<String, IWebModule>> it = set.iterator(); it.hasNext();) {
      Map.Entry<String, IWebModule> entry = it.next();
      IWebModule m = entry.getValue();
      if (m == null || m.option() != IWebModule.OPTION_PREHANDLE)
        continue;

      switch (m.handle(ctx, req, res)) {
        case IWebModule.CGI_FAILED:
          result = IWebModule.CGI_FAILED;
          break;
        case IWebModule.CGI_HANDLED:
          result = IWebModule.CGI_HANDLED;
          break;
        case IWebModule.CGI_HANDLED_REQUESTONLY:
          result = IWebModule.CGI_HANDLED_REQUESTONLY;
          break;
        default:
          continue;
      }

      break;
    }

    return result;
  }

  /**
   * Extension lookup ignores case, unlike getModule's exact HashMap lookup; the module's own
   * result is discarded, so any matching key counts as handled.
   */
  public boolean handle(String ext, Context ctx, IRequest req, IResponse res) throws IOException {
	boolean handled = false; 
	
	Set<Map.Entry<String, IWebModule>> set = module_map.entrySet();

    for (Iterator<Map.Entry<String, IWebModule>> it = set.iterator(); it.hasNext();) {
      Map.Entry<String, IWebModule> entry = it.next();
      IWebModule m = entry.getValue();
      String key = entry.getKey();
      
      if(key.compareToIgnoreCase(ext) == 0){
    	m.handle(ctx, req, res);
    	handled = true;
    	break;
      }
    }

    return handled;
  }

  	public IWebModule getModule(String ext) {
  		return module_map.get(ext);
  	}

	public void setModule(String ext, IWebModule m) {
	    IWebModule oldm = module_map.get(ext);
	    if (oldm != null)
	      oldm.uninit();
	    m.init(null);
	
	    module_map.put(ext, m);
	}

	public void removeModule(String ext) {
		IWebModule oldm = module_map.get(ext);
		if (oldm != null)
			oldm.uninit();
		module_map.remove(ext);
	}

	public void clear() {
		Set<Map.Entry<String, IWebModule>> set = module_map.entrySet();
	
		for (Iterator<Map.Entry<String, IWebModule>> it = set.iterator();it.hasNext();) {
			Map.Entry<String, IWebModule> entry = it.next();
			IWebModule m = entry.getValue();
			if (m != null)
				m.uninit();
		}
	
		module_map.clear();
	}
}
