package com.tellelin.avenger.tunnel;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.TunnelRequestType;
import com.melveren.npcommon.TunnelStatusEnumeration;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.ReadConfig;
import com.tellelin.avenger.enroll.Dialogue;
import com.tellelin.avenger.ewrs.RemoteSupportService;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * gère les clients connecté au serveur et les intégre au relay SHTP
 */
public class ManagerTunnel 
{
	//boite de dialogue de demande d'accès au tunnel
	static final int RESPONSE_DIALOGUE_DEFAULT=0; //close_return
	/**
	 * The Dialogue activity writes its answer into the shared static RESPONSE_DIALOGUE. All
	 * requests share that one field, so only one prompt can be answered at a time.
	 */
	public static final int RESPONSE_DIALOGUE_OK=1; //positive (ok)
	public static final int RESPONSE_DIALOGUE_NO=2; //negative
	
	//réponse de l'utilisateur à la boite de dialogue, initialisée à zero
	public static int RESPONSE_DIALOGUE=RESPONSE_DIALOGUE_DEFAULT;

	static final Logger 
	logger = Logger.getLogger("ManagerTunnel");
	
	private Context ctxTunnel = null;
	private SHTP shtpTunnel = null;
	private DynamicDataHandler	ddhTunnel = null;
	/**
	 * Handles exactly one tunnel-management request in the constructor. It blocks the calling
	 * thread until done: up to 90 s waiting for the user plus about 7.5 s waiting for the service.
	 */
	public ManagerTunnel(Context ctx, SHTP shtp, DynamicDataHandler ddh) throws NPException
	{
		ctxTunnel = ctx;
		shtpTunnel = shtp;
		ddhTunnel = ddh;
		manager();
	}
	
	/**
	 * manage request
	 * @throws NPException
	 */
	private void manager() throws NPException
	{
		TunnelServiceHandler tunnelHandler = (TunnelServiceHandler) ddhTunnel.getDataHandler();
		int tunnelId = tunnelHandler.getId();
		String nomTunnel = tunnelHandler.getTunnelName();
		
		//initialise à zero
		RESPONSE_DIALOGUE=RESPONSE_DIALOGUE_DEFAULT;
		
		try
		{
			// Only a definition entry (state REMOTE_SUPPORT_DEF) with the requested name answers
			// ASK_REQ_AUTH. The first match is handled, then the loop stops.
			if (TunnelRequestType.ASK_REQ_AUTH.equals(tunnelHandler.getRequestType())==true)
			{
				// S : ASK_REQ_AUTH ( ID, tunnelName)
				// C : ASK_RESP ( ID, tunnelName) ou ASK_RESP ( -1, tunnelName, "reason")
				boolean result = false;
				boolean delais = true;
				//flag de restriction de roaming
				boolean roamingRestriction=false;
					
				for ( int i = 0; i < KernelService.tunnelList.size(); i++ )
				{
					TunnelInstance tunnelAppli = KernelService.tunnelList.get(i);
					
					if (( nomTunnel.equals(tunnelAppli.getNameTunnel())==true)&&(tunnelAppli.getTunnelState() == TunnelInstance.TUNNEL_STATE_REMOTE_SUPPORT_DEF))
					{
						// A negative id means the request is not accepted. The matching entry is
						// closed and dropped from the list without any reply.
						if ( tunnelId >= 0 )
						{
							//test de roaming à prendre en compte
							if ((ReadConfig.getRoaming(ctxTunnel)==true)
									&& ((ReadConfig.getNoRoamingTunnels()==true && ReadConfig.stateconnect(ctxTunnel)!=2)
											|| (tunnelAppli.getNoRoaming()==true && ReadConfig.stateconnect(ctxTunnel)!=2)))
							{
								//générer une erreur de refuse pour roaming et ne pas continuer le tunnel
								roamingRestriction=true;
							}
							else
							{
								String userName = tunnelHandler.getUserName();
								
								//si la promtion utilisateur est paramètré
								if (ReadConfig.getRSPrompt()==true)
								{
									// check if pending (less than a minute old)
									Iterator<String> iterator = KernelService.getRemoteSupportUsers().keySet().iterator();
									
									// An empty pending map leaves delais true, so the prompt is
									// shown. After the loop, delais holds the value set for the
									// last key visited. A matching user's entry is consumed
									// whether or not it has expired.
									while ( iterator.hasNext() ) 
									{
										delais=false;
										
										String name = iterator.next();
										
										if (name.equals(userName)==true)
										{
											Long time =  KernelService.getRemoteSupportUsers().get(name);

											long timeT = SystemClock.elapsedRealtime();
											// Times come from elapsedRealtime, so wall-clock
											// changes do not matter. Example: an entry stored at
											// 10000 ms and checked at 75000 ms gives 70000 <
											// 75000, so it counts as expired.
											if (( time + 60000) < timeT)
											{
												//plus d'une minute, donc timeout
												delais=true;
											}
											KernelService.getRemoteSupportUsers().remove(name);
											continue;
										}
										else
										{
											delais=true;
										}
									}

									//pop up Dialog
									if ( delais)
									{
										Dialogue.errorCode = Dialogue.PROMPT_REMOTE;
										
										Intent intent = new Intent(ctxTunnel,Dialogue.class); 
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
										intent.putExtra("user", userName);
										ctxTunnel.startActivity(intent);
								
										//attendre la réponse (90 secondes au maximum)
										int poll=0;
										// 180 polls of 500 ms cap the wait at 90 s.
										for(; poll<180; poll++)
										{
											SHTP.Sleep(500);
											//si l'utilisateur à répondu OK ou NO, RESPONSE_DIALOGUE est modifié
											if (RESPONSE_DIALOGUE!=RESPONSE_DIALOGUE_DEFAULT)
												break;
										}
										//sans réponse de l'utilisateur, l'accès est refusé
										if (RESPONSE_DIALOGUE==RESPONSE_DIALOGUE_DEFAULT)
										{
											// No answer within the wait is treated as a refusal.
											RESPONSE_DIALOGUE=RESPONSE_DIALOGUE_NO;
										}
									}
								}
										
								//indiquer en fonction des criteres de selection que l'on connect ou pas le tunnel
								if (RESPONSE_DIALOGUE!=RESPONSE_DIALOGUE_NO)
								{
									// check pending list (sync object)
									KernelService.getRemoteSupportUsers().put(userName, SystemClock.elapsedRealtime());
									
									// start/restart/load remote support service
									if ( !RemoteSupportService.isRunning())
									{
										// The service is given the definition's port, which is the
										// same port the loopback connect below targets.
										Intent it = new Intent(ctxTunnel, RemoteSupportService.class);
										it.putExtra("IP", "localhost");
										it.putExtra("Port", tunnelAppli.getPort() );
										it.putExtra("Backlog", 10);
										//start background service
										ctxTunnel.startService(it);
									}

									//attendre qu'il soit running ou pas
									for (int check=0; check < 5; check++)
									{
										// Up to 5 checks, 1500 ms apart, about 7.5 s in all. The
										// connect is attempted whether or not the service reports
										// running.
										if (RemoteSupportService.isRunning())
										{
											break;
										}
										SHTP.Sleep(1500);
									}
						
									// -- open connection
									SocketChannel socketAppli = SocketChannel.open();
									// A blocking connect means the result is final when connect
									// returns. The channel is switched to non-blocking only after
									// success.
									socketAppli.configureBlocking(true);
									InetSocketAddress addr = new InetSocketAddress("127.0.0.1", tunnelAppli.getPort());
									try 
									{
										// A failed connect is only logged. result stays false,
										// which is reported as CONNECTION_FAILED.
										result = socketAppli.connect(addr);
									} 
									catch (Exception e) 
									{
										logger.e("", e);
									}
									
									// if ok, add tunnelInstance and set ok else nok
									if (result)
									{
										socketAppli.configureBlocking(false);
										//mise en place du tunnel
										TunnelInstance tunnel = new TunnelInstance(tunnelAppli.getNameTunnel());
										tunnel.setAppUserName(new String(userName));
										tunnel.setLocalPort(socketAppli.socket().getLocalPort());
										tunnel.setCommSocketChannel(socketAppli);
										tunnel.setTunnelState(TunnelInstance.TUNNEL_STATE_CONNECTED);
										tunnel.setIdTunnel(tunnelId);
										tunnel.setCompressData(tunnelHandler.getZip());
										
										KernelService.tunnelList.add(tunnel);
										
										logger.d("new tunnel "+tunnel);
									}
									else
									{
										socketAppli.close();
									}
								}
							}
							
							// A reply is always sent once a matching definition with a
							// non-negative id is found.
							TunnelServiceHandler tunnelComHandler = new TunnelServiceHandler(nomTunnel);
							tunnelComHandler.setRequestType(TunnelRequestType.ASK_RESP);
							tunnelComHandler.setId(tunnelId);
							tunnelComHandler.setTunnelName(tunnelAppli.getNameTunnel());
							// Each of these checks overwrites the request type, id and reason set
							// by an earlier one; a failed connect keeps a roaming refusal.
							if (roamingRestriction==true)
							{
								tunnelComHandler.setRequestType(TunnelRequestType.ASK_RESP_EXT);
								tunnelComHandler.setId(-1);
								tunnelComHandler.setReasonForClose(TunnelStatusEnumeration.ROAMING_FORBIDDEN);
							}
							if (RESPONSE_DIALOGUE==RESPONSE_DIALOGUE_NO)
							{
								tunnelComHandler.setRequestType(TunnelRequestType.ASK_RESP_EXT);
								tunnelComHandler.setId(-1);
								tunnelComHandler.setReasonForClose(TunnelStatusEnumeration.ACCESS_DENIED);
							}
							if ((result==false) && (RESPONSE_DIALOGUE!=RESPONSE_DIALOGUE_NO) && (roamingRestriction==false))
							{
								tunnelComHandler.setRequestType(TunnelRequestType.ASK_RESP_EXT);
								tunnelComHandler.setId(-1);
								tunnelComHandler.setReasonForClose(TunnelStatusEnumeration.CONNECTION_FAILED);
							}
							
							new Response(shtpTunnel, ServicesEnumeration.TUNNEL_MANAGEMENT, tunnelComHandler);
							
							break;
						}
						else
						{
							tunnelAppli.closeCommSocketChannel();
							KernelService.tunnelList.remove(i);
							break;
						}
					}
				}
			}
			
			// A positive id marks the newest pending entry of that name as connected. A negative
			// id closes the first pending entry of that name and removes it.
			if (TunnelRequestType.ASK_RESP.equals(tunnelHandler.getRequestType()))
			{
				// S : ASK_RESP ( ID ) | ASK_RESP ( -1, tunnelName, "reason")
				int nbTunnels = KernelService.tunnelList.size();
				if (nbTunnels > 0)
				{
					if ( tunnelId >= 0 )
					{
						// The list is searched from the end, so the most recently added pending
						// entry is picked.
						for ( int i = nbTunnels-1; i >=0; i-- )
						{
							TunnelInstance tunnelAppli = KernelService.tunnelList.get(i);
							
							if (( nomTunnel.equals(tunnelAppli.getNameTunnel())==true)&&(tunnelAppli.getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTION))
							{
								//on suppose que l'on se trouve sur le bon desktop
								tunnelAppli.setIdTunnel(tunnelId);
								tunnelAppli.setTunnelState(TunnelInstance.TUNNEL_STATE_CONNECTED);
								break;
							}
						}
					}
					else
					{
						for ( int i = 0; i < nbTunnels; i++ )
						{
							TunnelInstance tunnelAppli = KernelService.tunnelList.get(i);
							
							if (( nomTunnel.equals(tunnelAppli.getNameTunnel())==true)&&(tunnelAppli.getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTION))
							{
								tunnelAppli.closeCommSocketChannel();
								KernelService.tunnelList.remove(i);
								break;
							}
						}
					}
				}
			}
			//S : FREE_REQ ( ID )
			//C : na
			if ( TunnelRequestType.FREE_REQ.equals(tunnelHandler.getRequestType()))
			{
				for (int i=0; i < KernelService.tunnelList.size(); i++ )
				{
					TunnelInstance tunnelAppli = KernelService.tunnelList.get(i);
					
					// The tunnel is matched by id alone, and only among connected tunnels. The
					// acknowledgement is sent before the channel is closed.
					if (( tunnelAppli.getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTED ) && ( tunnelId == tunnelAppli.getIdTunnel()))
					{
						TunnelServiceHandler tunnelCom = new TunnelServiceHandler();
						tunnelCom.setResponseFreeTunnel(tunnelId);
						new Response(shtpTunnel, ServicesEnumeration.TUNNEL_MANAGEMENT, tunnelCom);
						
						//close tunnel appli
						tunnelAppli.closeCommSocketChannel();
						KernelService.tunnelList.remove(i);
						
						break;
					}
				}
			}
		}
		catch (Exception e) 
		{
			// Any exception in the handling above ends in a generic reply with id -1 for this
			// tunnel name.
			logger.d("", e);
			//response error tunnel connect
			TunnelServiceHandler tunnelComHandler = new TunnelServiceHandler(nomTunnel);
			tunnelComHandler.setResponseNewTunnel( -1 );
			new Response(shtpTunnel, ServicesEnumeration.TUNNEL_MANAGEMENT,tunnelComHandler);
		}		
	}
}
