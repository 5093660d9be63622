/*
 * Processes, as soon as it is constructed, the list of simple-request results sent by the server.
 * Function 9 logs the server's answer to a deploy command. Function 5 shows a server notification
 * and acknowledges it. Function 2 stores a received icon as a PNG file, clears the pending flag on
 * matching ProviderImageApp entries, and shows toasts for error results through UIHandlerMessage
 * on the main looper. Functions above 9 are logged as unknown, and the other codes are skipped
 * with no action. One try surrounds the whole loop, so an exception stops all remaining commands.
 */
package com.tellelin.avenger.manager;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.eas.ProviderImageApp;
import com.tellelin.avenger.gui.NPNotification;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

public class ManagerSimpleRequest {
	static Logger logger = Logger.getLogger("ManagerSimpleRequest");
	
	private DynamicDataHandler ddhSimpleRequest = null;
	private Context ctx = null;
	private SHTP shtp = null;
	/**
	 * Reused for every toast message, so after the loop it holds only the last message built.
	 */
	private Message msg = null;
	
	public ManagerSimpleRequest(Context ctx, SHTP shtp, DynamicDataHandler data){
		ddhSimpleRequest = data;
		this.ctx = ctx;
		this.shtp = shtp;
		manager();
	}
	
	private void manager(){
		SimpleRequestServiceHandler simpleRequestServ = (SimpleRequestServiceHandler)ddhSimpleRequest.getDataHandler();
		List<SimpleRequestCommand> cmdList = simpleRequestServ.getCmdList();
		try {
			for (int i = 0; i < cmdList.size() ; i++) {
				SimpleRequestCommand src = cmdList.get(i);
				int function = src.getFunctionCode();
				logger.d("received function code " + function);
				if(function == 9){
					shtp.packetReceived-- ;
					logger.d("Server answered to deploy command with " + src.getResult());
				}else if(function == 5){
					shtp.packetReceived-- ;
					// The buffer is decoded as UTF-8 text and shown as the notification body.
					String buffer = new String(src.getBuffer(), "UTF-8");
					NPNotification.serverNotification(ctx, buffer);
					// The acknowledgement carries result 0, the request id, and function 5.
					new Response(shtp, ServicesEnumeration.SIMPLE_REQUEST, 0, src.getId(), 5);
				}else if(function == 2){
					logger.d(src.getBuffer().toString());
					if(src.getBuffer().length != 0) {
						// buffer holds the icon id followed by the image bytes
						ByteArrayInputStream bais = new ByteArrayInputStream(src.getBuffer());
						// The first four bytes give the icon id, and the rest of the stream is
						// read as the image, capped by the limit passed to readBytes.
						int id = Serializer.readInt4(bais);
						byte[] image = Serializer.readBytes(bais, 1537600);
						File directoryImage = new File(Environment.getDataDirectory().getAbsolutePath()+ "/data/" + Util.getPackageName(ctx)+"/icone");
						if(!directoryImage.exists()){
							// mkdir creates only the final "icone" directory, so its parent must
							// already exist.
							directoryImage.mkdir();
						}
						// The file is named after the id; for example, id 42 gives
						// ".../icone/42.png".
						File imageFile = new File(Environment.getDataDirectory().getAbsolutePath()+ "/data/" + Util.getPackageName(ctx)+"/icone/" + id + ".png");
						logger.d(imageFile.getPath().toString());
						// The file opens in overwrite mode. If a file for the same id already exists,
						// the new bytes replace the old ones.
						FileOutputStream fileWriter = new FileOutputStream(imageFile, false);
						// The buffer is sized to the whole image, so the writes one byte at a time
						// fill memory and are flushed to the file in one go.
						BufferedOutputStream out = new BufferedOutputStream(fileWriter, image.length);
						for (int j = 0; j < image.length; j++) {
							out.write(image[j]);
						}
						out.flush();
						out.close();
						// The loop does not stop at the first match, so every entry with this id
						// has its pending flag cleared.
						for (Iterator iterator = KernelService.providerImageApps.iterator(); iterator
								.hasNext();) {
							ProviderImageApp pia = (ProviderImageApp) iterator.next();
							if(pia.getId() == id){
								pia.setPendingAskIcone(false);
							}
						}
					}
					// The result is checked even when the buffer was empty. Each non-zero result
					// posts to the main looper. Results outside 1–5 show no toast and log
					// nothing.
					if(src.getResult() != 0){
						// A new handler bound to the main looper is made for each non-zero result,
						// so the toast is built on the UI thread.
						UIHandlerMessage uiHandler = new UIHandlerMessage(Looper.getMainLooper());
						if(src.getResult() == 1){
							logger.d("id " + src.getId() + " server side error");
							msg = uiHandler.obtainMessage(UIHandlerMessage.DISPLAY_UI_TOAST);
							msg.obj = "server side error";
							uiHandler.sendMessage(msg);
						}else if (src.getResult() == 2) {
							logger.d("id " + src.getId() + " bad input");
							msg = uiHandler.obtainMessage(UIHandlerMessage.DISPLAY_UI_TOAST);
							msg.obj = "bad input";
							uiHandler.sendMessage(msg);
						}else if(src.getResult() == 3){
							logger.d("id " + src.getId() + " no icon");
							msg = uiHandler.obtainMessage(UIHandlerMessage.DISPLAY_UI_TOAST);
							msg.obj = "no icon";
							uiHandler.sendMessage(msg);
						}else if(src.getResult() == 4){
							logger.d("id " + src.getId() + " resource removed");
							msg = uiHandler.obtainMessage(UIHandlerMessage.DISPLAY_UI_TOAST);
							msg.obj = "resource removed";
							uiHandler.sendMessage(msg);
						}else if(src.getResult() == 5){
							logger.d("id " + src.getId() + " unauthorized request");
							msg = uiHandler.obtainMessage(UIHandlerMessage.DISPLAY_UI_TOAST);
							msg.obj = "unauthorized request";
							uiHandler.sendMessage(msg);
						}
					}
				}else if(function > 9){
					logger.w("Unknown simple request function: " + function);
				}
			}
		} catch (Exception ex) {
			// Because the catch is outside the loop, a failure in one command means the commands
			// after it are never handled.
			logger.w("", ex);
		}
	}
	
	/**
	 * Ignores msg.what, casts msg.obj to a String, and shows it as a long toast using
	 * KernelService's context. A non-String obj would fail the cast.
	 */
	private final class UIHandlerMessage extends Handler{
		public UIHandlerMessage(Looper looper) {
			super(looper);
		}

		public static final int DISPLAY_UI_TOAST = 0;
		
		@Override
		public void handleMessage(Message msg) {
			Toast t = Toast.makeText(KernelService.getContext(), (String)msg.obj, Toast.LENGTH_LONG);
			t.show();
		}
	}
}
