/*
 * Reads one session command from the data handler and turns its code into connection-level
 * actions: setting flags on the shared SHTP object, changing KernelService's static state, or, for
 * a certificate renewal request, sending a CSR reply. manager returns whether the caller should
 * disconnect. Because mustDisconnect is a field that is set to true and never reset, once it is
 * set every later call on the same instance also returns true.
 */
package com.tellelin.avenger.manager;

import android.content.Context;

import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.S64;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.tellelin.avenger.R;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.gui.NPNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ManagerSessionManagement {
	
	static Logger logger = Logger.getLogger("ManagerSessionManagement");
	
	private Context ctxSessionManagement = null;
	private SHTP shtpSessionManagement = null;
	private DynamicDataHandler ddhSessionManagement = null;
	/**
	 * Starts false and is only ever set to true, in the branches for codes 2, 3 and 5.
	 */
	private boolean mustDisconnect = false;

	public ManagerSessionManagement(Context ctx, SHTP shtp, DynamicDataHandler data){
		ctxSessionManagement = ctx;
		shtpSessionManagement = shtp;
		ddhSessionManagement = data;
	}
	
	public boolean manager(){
		SessionServiceHandler sessServ = (SessionServiceHandler)ddhSessionManagement.getDataHandler();
		// Code 2 requests a disconnect and nothing else.
		if (sessServ.getCommandCode() == 2) {
			mustDisconnect = true;
		}else if(sessServ.getCommandCode() == 3){
			mustDisconnect = true;
			// Code 3 disconnects and also sets bResumeNow on the connection.
			shtpSessionManagement.bResumeNow = true;
			shtpSessionManagement.packetReceived-- ;
		}else if(sessServ.getCommandCode() == 4){
			// Code 4 does not disconnect. It marks the session as anonymous, refreshes the
			// notification, and shows a connection warning.
			KernelService.connectionState = ConnectionState.STATE_ANONYMOUS;
			shtpSessionManagement.packetReceived--;
			NPNotification.update();
			NPNotification.errorNotification(ctxSessionManagement, ctxSessionManagement.getString(R.string.connection_warning));
		}else if(sessServ.getCommandCode() == 5){
			// Code 5 stores the received client certificate, queues true on enrollPendingQueue,
			// and then both disconnects and requests an immediate reconnect through bReconnectNow.
			Cert.setClientCertificate(ctxSessionManagement, sessServ.getCertificate());
			KernelService.enrollPendingQueue.offer(true);
			mustDisconnect = true;
			shtpSessionManagement.bReconnectNow = true;
		} else if (sessServ.getCommandCode() == 6) {
			// certificate renewal: build a CSR and send it back
			String strongId = sessServ.getStrongId();
			// The CSR is built from the server's strong id and the connection's certificate device
			// id. If it comes back null, nothing is sent and the method returns the current flag.
			byte[] certificateReq = Cert.getCSR(strongId, shtpSessionManagement.getConnectionParameters().getCertDeviceId());
			if ( certificateReq != null)
			{
				String bcertificateReq = S64.encodeBytes(certificateReq);
				logger.d("Cert renewal. StrongId=["+strongId+"]");
				logger.d("CSR=["+bcertificateReq+"]");
				
				// The reply is a new handler with command code 7, carrying the same strong id and
				// the Base64-encoded CSR.
				SessionServiceHandler ssh = new SessionServiceHandler();
				ssh.setCommandCode(7);
				ssh.setStrongId(strongId);
				ssh.setCSR(bcertificateReq);
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// The packet is serialized uncounted into memory and then sent as a single
					// buffer. An IOException is logged and is not passed to the caller.
					new Packet(ssh).writeUncounted(os, null);
					ByteBuffer bb = ByteBuffer.wrap(os.toByteArray());
					shtpSessionManagement.send(bb, true);
				} catch (IOException e) {
					logger.e("", e);
				}
			}
		}
		return mustDisconnect;
	}
}
