package com.tellelin.avenger.ewrs.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;

/** Module registration, which the web server's request handling rests on. */
public class ModuleMgrTest {
	static class Module implements IWebModule {
		String log = "";

		public int init(Object data) {
			log += "init ";
			return 0;
		}

		public void uninit() {
			log += "uninit ";
		}

		public int option() {
			return OPTION_DONOTHANDLE;
		}

		public int handle(Context ctx, IRequest request, IResponse response) {
			return CGI_HANDLED;
		}

		public int ctrl(int type, int index, int len, Object buffer) {
			return 0;
		}
	}

	@Test
	public void replacingInitialisesTheNewModuleAndRemovingDropsIt() {
		ModuleMgr mgr = new ModuleMgr();
		Module first = new Module(), second = new Module();
		mgr.setModule("req", first);
		mgr.setModule("req", second);
		assertEquals("init uninit ", first.log);
		assertEquals("init ", second.log);
		assertSame(second, mgr.getModule("req"));

		mgr.removeModule("req");
		assertEquals("init uninit ", second.log);
		assertNull(mgr.getModule("req"));
	}
}
