/*
 * Runs a single embedded WebServer for remote support, created by the first start command and run
 * on its own thread until it stops. The static webServer field is shared by onStart, run,
 * onDestroy and isRunning. Its non-null value also blocks a second start, so later plain start
 * commands only log. A start whose "Action" extra equals "chat" in any case is routed instead to
 * the "req" module's chat control, and an error message is shown when that cannot be done.
 */
package com.tellelin.avenger.ewrs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tellelin.avenger.R;
import com.tellelin.avenger.ewrs.webmodule.rs.MessageActivity;
import com.tellelin.avenger.ewrs.webmodule.rs.RemoteSupportModule;
import com.tellelin.avenger.ewrs.webserver.IWebModule;
import com.tellelin.avenger.ewrs.webserver.WebServer;

import java.io.IOException;

public class RemoteSupportService extends Service implements Runnable {
    private static WebServer 		webServer = null;
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
        
    @Override
    public void onCreate() {
   		super.onCreate();
   	}

	@Override
    public void onStart(Intent intent, int startId) {
    	
		// A null intent is swapped for an empty one so that the extra lookups below fall back to
		// their defaults.
		if (intent == null)
			intent = new Intent();
			
		super.onStart(intent, startId);
	
		String action=intent.getStringExtra("Action") ;
		if(null!=action&&action.equalsIgnoreCase("chat")){
           onStartChat();
           return;
        }
        
		// avoid to start server twice
		if (webServer != null) {
			ewlog.trace("Server was already started....");
			return;
		}
        
		// get web server configuration parameter
        String ip = intent.getStringExtra("IP");
        // Missing extras give defaults: an absent or empty IP becomes "localhost", the port 1080
        // and the backlog 10.
        if(ip == null || ip.length()==0) {
        	ip = "localhost";
        }
        int port = intent.getIntExtra("Port", 1080);
        int backlog = intent.getIntExtra("Backlog", 10);
            
        ewlog.trace("Server started....,port=",port);
        
        webServer = new WebServer(this, ip, port, backlog);
        
        // set web module for remote support request
        webServer.setModule("req", new RemoteSupportModule());
        
        // run web server in another thread
        new Thread(this).start();
    }
	
	@Override
	public void onDestroy(){
		if (webServer != null) {
			webServer.stopServer();
		}
		// Clearing the field lets a later onStart build a fresh server and makes isRunning report
		// false.
		webServer = null;
	}

    public static boolean isRunning() {
    	// Reports false when no server object exists, even before runServer has begun.
    	return webServer == null ? false : webServer.is_server_running;
    }

    public void run() {
    	// The field is read once, so this thread keeps the server it was started for. After an
    	// IOException the field is cleared only if it still points to that server, which leaves a
    	// newer one alone.
    	WebServer server = webServer;
    	if (server == null)
    		return;
    	try {
        	// blocks until the web server stops
			server.runServer();
		} catch (IOException e) {
			ewlog.error(e);
			if (webServer == server)
				webServer = null;
		}
		ewlog.trace("Server stopped....");
    }

    private void onStartChat() {
    	ewlog.trace("RemoteSupportService::onStartChat");
    	if(webServer != null) {
    		IWebModule m = webServer.getModule("req");
    		if(m != null) {    			    			    	
    			// Only a zero result from the chat control skips the error message below; a
    			// missing server, missing module or nonzero result shows it.
    			if(m.ctrl(RemoteSupportModule.CTRL_CHAT, 0, 0, null) == 0)
    				return;
    		}
    	}
		MessageActivity.showMessage(this, R.string.chat_error_1, R.string.chat_title, MessageActivity.MB_OK);
    }


}
