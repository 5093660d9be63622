package com.tellelin.avenger.communication;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.TunnelDataHandler;
import com.melveren.npcommon.TunnelStatusEnumeration;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.tellelin.avenger.configuration.ReadConfig;
import com.tellelin.avenger.tunnel.TunnelInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * When a connection is accepted on a tunnel listening socket, it is linked to
 * a new tunnel instance and a tunnel request is sent to the server.
 *
 * Traffic is then relayed between the application and the server.
 */
public class CommunicationTunnel {
	Logger logger = Logger.getLogger(this.getClass());
	private ArrayList<TunnelInstance> tunnelListCommunication = null;
	private ServerSocketChannel listenSocket = null;
	private static ByteBuffer readBuf = ByteBuffer.allocate(4000);
	private DynamicDataHandler dataTunnel = null;
	private Context context = null;

	private static final long TUNNEL_REQUEST_TIMEOUT = 30000000000L; // 30
																	// seconds

	// Gestion de la demande de ressource par le serveur
	public CommunicationTunnel(ArrayList<TunnelInstance> tunnelList) {
		tunnelListCommunication = tunnelList;

	}

	// Gestion de la reception de données sur le tunnel par le serveur
	public CommunicationTunnel(ArrayList<TunnelInstance> tunnelList,
			DynamicDataHandler dataLecture) {
		tunnelListCommunication = tunnelList;
		dataTunnel = dataLecture;
	}

	// Gestion de l'etablissement d'un tunnel entre le serveur et l'appli.
	public CommunicationTunnel(ArrayList<TunnelInstance> tunnelList,
			ServerSocketChannel listenSocket, Context ctx) {

		tunnelListCommunication = tunnelList;
		this.listenSocket = listenSocket;
		context = ctx;
	}

	public void connection(SHTP shtp, SocketChannel commSocket)
			throws Exception {
		String nameTunnel = null;
		TunnelInstance tunnel = null;

		for (int i = 0; i < tunnelListCommunication.size(); i++) {
			TunnelInstance tunnelAppli = tunnelListCommunication.get(i);

			ServerSocketChannel socketTest = tunnelAppli
					.getSocketTunnelListen();
			if ((tunnelAppli.getTunnelState() == TunnelInstance.TUNNEL_STATE_LISTEN)
					&& (socketTest == listenSocket)) {

				if (ReadConfig.getRoaming(context)
						&& ((ReadConfig.getNoRoamingTunnels() && (ReadConfig
								.stateconnect(context) != 2)) || (tunnelAppli
								.getNoRoaming() && (ReadConfig
								.stateconnect(context) != 2)))) {
					logger.d("Roaming : Tunnel disable");
					commSocket.close();
					return;
				}
				nameTunnel = tunnelAppli.getNameTunnel();
				tunnel = new TunnelInstance(tunnelAppli.getNameTunnel());
				tunnel.setCommSocketChannel(commSocket);
				// pending request, purged by purgeOldRequests after the timeout
				tunnel.setTunnelState(TunnelInstance.TUNNEL_STATE_CONNECTION);
				tunnel.setRequestTime(System.nanoTime());
				break;
			}

		}
		if (nameTunnel == null) {
			logger.e("tunnel not found");
			commSocket.close();
		} else {

			// Mise en cache du nouveau tunnel
			tunnelListCommunication.add(tunnel);
			KernelService.tunnelList = tunnelListCommunication;

			// Envoi #i au serveur d'une demande de connexion au tunnel pour
			// traiter les données reçues en local
			// Sur l'appli, verifier la correspondance du tunnel sur la liste du
			// port d'écoute.
			TunnelServiceHandler tunnelComHandler = new TunnelServiceHandler(
					nameTunnel);
			new Response(shtp, ServicesEnumeration.TUNNEL_MANAGEMENT,
					tunnelComHandler);
		}
	}

	public void tunnelComVersAppli(int idTunnel, SHTP shtp) {
		TunnelDataHandler tunnelHandler = (TunnelDataHandler) dataTunnel
				.getDataHandler();

		for (int i = 0; i < tunnelListCommunication.size(); i++) {
			TunnelInstance tunnelAppli = tunnelListCommunication.get(i);

			if (idTunnel == tunnelAppli.getIdTunnel()) {
				SocketChannel channelAppli = tunnelAppli.getSocketTunnelCom();
				ByteBuffer buff = ByteBuffer.wrap(tunnelHandler.toByteArray());
				if (shtp.sendEx(channelAppli, buff.array(), 10) < 0) {
					closeTunnel(shtp, i);

				}

				break;
			}

		}

	}

	public boolean tunnelComVersServ(SocketChannel sChannelRep, SHTP shtp)
			throws IOException, NPException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (int i = 0; i < tunnelListCommunication.size(); i++) {
			TunnelInstance tunnelAppli = tunnelListCommunication.get(i);
			SocketChannel channelAppli = tunnelAppli.getSocketTunnelCom();

			if ((tunnelAppli.getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTED)
					&& channelAppli.equals(sChannelRep)) {
				readBuf.clear();
				int nbRead = 0;
				try {
					nbRead = channelAppli.read(readBuf);
				} catch (Exception e) {
					logger.d("", e);
				}
				if (nbRead > 0) {

					byte[] src = readBuf.array();
					byte[] dest = new byte[nbRead];
					System.arraycopy(src, 0, dest, 0, nbRead);

					TunnelDataHandler tunnelCom = new TunnelDataHandler(
							tunnelAppli.getIdTunnel(), dest);
					Packet paquetEcriture = new Packet(tunnelCom);
					paquetEcriture.getHeader().setCompression(
							tunnelAppli.isCompressData());
					paquetEcriture.writeCounted(os, null);
					ByteBuffer buff = ByteBuffer.wrap(os.toByteArray());

					logger.d(paquetEcriture.toString());
					shtp.send(buff, true);
				} else {
					closeTunnel(shtp, i);

				}
				return true;

			}
		}

		return false;
	}

	private void closeTunnel(SHTP shtp, int tunnelIndex) {
		try {
			TunnelInstance tunnelAppli = tunnelListCommunication
					.get(tunnelIndex);
			tunnelAppli.closeCommSocketChannel();

			tunnelListCommunication.remove(tunnelIndex);
			KernelService.tunnelList = tunnelListCommunication;

			TunnelServiceHandler tunnelCom = new TunnelServiceHandler();

			tunnelCom.setRequestFreeTunnel(tunnelAppli.getIdTunnel(),
					tunnelAppli.getNameTunnel(),
					TunnelStatusEnumeration.CONNECTION_LOST);
			new Response(shtp, ServicesEnumeration.TUNNEL_MANAGEMENT, tunnelCom);
		} catch (Exception e) {
			logger.w("", e);
		}

	}

	/**
	 * Go through the pending tunnel request list and cancel any that have
	 * exceeded their timeout.
	 */
	public static void purgeOldRequests(
			ArrayList<TunnelInstance> tunnelListCommunication) {
		for (ListIterator<TunnelInstance> it = tunnelListCommunication
				.listIterator(); it.hasNext();) {
			TunnelInstance tunnel = it.next();
			if (tunnel.tunnelState == TunnelInstance.TUNNEL_STATE_CONNECTION
					&& (tunnel.getRequestTime() + TUNNEL_REQUEST_TIMEOUT < System
							.nanoTime())) {
				tunnel.closeCommSocketChannel();
				Logger.w("CommunicationTunnel",
						"Closed pending " + tunnel.getNameTunnel()
								+ " tunnel request");
				it.remove();
			}
		}
	}
}
