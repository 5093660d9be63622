package com.tellelin.avenger.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.communication.KernelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Definition of the tunnels stored in the shared preferences
 */
public class TunnelDefinition 
{
	static Logger logger = Logger.getLogger("TunnelDefinition");
	
	private String nameTunnel = "defaut";
	private SharedPreferences preferenceTunnel = null;
	/**
	 * Starts as a reference to KernelService.tunnelList, so adds and removes act on that shared
	 * list.
	 */
	public ArrayList<TunnelInstance> tunnelList = KernelService.tunnelList;
	
	private ArrayList<TunnelInstance> tunnelListComparaison = null;
	private int TypeComparaison = -1;
	
	public TunnelDefinition()
	{
	}
	
	public TunnelDefinition(Context ctx)
	{
		// Only this constructor sets preferenceTunnel. Instances built with the no-argument
		// constructor cannot read the tunnel definitions.
		preferenceTunnel = ctx.getSharedPreferences("FileConfig",ctx.MODE_PRIVATE);
	}
	
	/*=================================================================
	 * 		Creation of tunnelList, 
	 * 	only the data of the tunnels stored in 
	 * 	"shared prefrences" at the time of fonction utilization
	 ================================================================*/
	private void listeTunnelCreation( String nomTunnelList, boolean flagComparaison)
	{
		// Tunnel keys have the form "Tunnels" + '\\' + name + '\\' + parameter. Example:
		// "Tunnels\Web\Port" has backslashes at positions 7 and 11, giving name "Web" (chars 8 to
		// 10) and parameter "Port". A key with a single backslash yields a negative length and
		// throws.
		Map<String,?> mapPrefTunnel = preferenceTunnel.getAll();
		Set<String> keyPrefTunnel = mapPrefTunnel.keySet();// vector Keys gathering.
		Iterator<String> itkeyPrefTunnel = keyPrefTunnel.iterator();// iterator vector Keys
		
		//initialite start with a default name to avoid initialisation error
		String nameTunnelOld = "defaut";
		//vector of name of parameters(names are the label with having the data of each tunnel)
		ArrayList<String> tunnelParameterNames = new ArrayList<String>();
		//vector of Values of parameters(values are only the data of each tunnel)
		ArrayList tunnelParameterValues = new ArrayList();
		
		//get filename initialisation
		while( itkeyPrefTunnel.hasNext() )
		{
			String key = itkeyPrefTunnel.next();
			
			//Filtering the name of the string stocked in sharedPrefrences
			if (key.length()>7)
			{
				// The prefix test needs more than 7 characters, so a key that is exactly "Tunnels"
				// is skipped.
				String keyTunnelFiltre = new String(key.toCharArray(),0,7);

				if (keyTunnelFiltre.equals("Tunnels"))
				{
					//indeferencial of the name of the current tunnel beginning
					int posDebut = key.indexOf('\\');
					//pisition of the end of the current name tunnel
					int posFin = key.lastIndexOf('\\');
					//copy name tunnel in a string
					nameTunnel = new String( key.toCharArray(), ( posDebut + 1 ), ( posFin - posDebut - 1 ) );
					//tests if the name of the tunnel putted in parameter is egal to name of the current tunnel
					if(nameTunnel.equals(nomTunnelList))
					{
						//copy name of the parameters current filtered
						String nameTypeTmp = new String( key.toCharArray(), ( posFin + 1 ), key.toCharArray().length - ( posFin + 1) );
						tunnelParameterNames.add(nameTypeTmp);
						//Test of type vallues,parameters defined so far (Int, String)
						try
						{
							// getInt throws ClassCastException for values stored as strings, which
							// are then read with getString. The list therefore mixes Integer and
							// String, and readers go through toString().
							tunnelParameterValues.add(preferenceTunnel.getInt(key, 0));
						}
						catch(ClassCastException e)
						{
							tunnelParameterValues.add(preferenceTunnel.getString(key," "));
						}

						nameTunnelOld = nameTunnel;
					}
				}
			}
			itkeyPrefTunnel.remove();//the work is done, the current element could be removed.
		}

		//creation of the tunnels instances
		//not allow the creation of the default tunnels
		if (!nameTunnelOld.equals("defaut"))
		{
			// With no key matching the name, nameTunnelOld stays "defaut" and nothing is created.
			// With flagComparaison true, entries only go into tunnelListComparaison, which
			// comparaisonTunnelList must have initialised.
			if (flagComparaison==false)
			{
				//for each parameter of the tunnels found
				for(int i=0;i<tunnelParameterNames.size();i++)
				{
					//if the name of the parameter is "type"
					if (tunnelParameterNames.get(i).equals("Type"))
					{
						//copy type of the found tunnels from tunnelParameterValues vector
						Object objType = tunnelParameterValues.get(i);
						//invironment to get type String
						String stType = objType.toString();
						//the tunnel type will be stored in "TypeComparaison" variable	
						TypeComparaison = Integer.parseInt(stType);
						//if only server, then it is necessary to open a listener port
						if (TypeComparaison==1)
						{
							//creation of the tunnel Instance from its names and data
							TunnelInstance tunnel = new TunnelInstance(nomTunnelList,tunnelParameterNames,tunnelParameterValues);
							// A server-type tunnel (type 1) is added only if its loopback listener
							// binds.
							if ( tunnel.createListenSocketChannel() )
							{
								tunnelList.add(tunnel);
							}
						}
						else
						{
							// Every other type is kept as a definition entry with no socket.
							// ManagerTunnel later looks these up by name and state.
							TunnelInstance tunnel = new TunnelInstance(nomTunnelList,tunnelParameterNames,tunnelParameterValues);
							tunnelList.add(tunnel);
							tunnel.setTunnelState(TunnelInstance.TUNNEL_STATE_REMOTE_SUPPORT_DEF);
						}
					}
				}
				//copying the tunnels list final in the KernelService class
				KernelService.tunnelList = tunnelList;
			}
			else
			{
				for(int i=0;i<tunnelParameterNames.size();i++)
				{
					//if not, the "flagComparaison" variable is at true, then all the parameters are saved only in "tunnelListComparaison"
					//in this case, there is no creation of the instances yet
					if (tunnelParameterNames.get(i).equals("Type"))
					{
						//copy the type of the current parmeter from the tunnelParametre list
						Object objType = tunnelParameterValues.get(i);
						//converting type to String
						String stType = objType.toString();
						//convert type from string to int
						TypeComparaison = Integer.parseInt(stType);
						//creation of the current tunnel with its parameters and type
						TunnelInstance tunnel = new TunnelInstance(nomTunnelList,tunnelParameterNames,tunnelParameterValues);
						//add the new current tunnel to the tunnels comparison list
						tunnelListComparaison.add(tunnel);
					}
				}
			}
		}
	}

	/*===================================================
	 * 	 suppreesion function of tunnels instances
	 ===================================================*/
	private void listeTunnelSupression(String nomTunnelList )
	{
		//work on the tunnels vector
		for (int i=0; i<tunnelList.size();i++)
		{
			//finfing the name paramter correspnding to the one giving in parameters
			if (tunnelList.get(i).getNameTunnel().equals(nomTunnelList)==true)
			{
				//if the trouvé tunnel is a server, 
				//if update
				if (tunnelList.get(i).getTypeClientServeur()==1)
				{
					// A server entry closes its listener before being removed from the list.
					tunnelList.get(i).closeListenSocketChannel();
					tunnelList.remove(i);
					//putting the new tunnels list in the KernelService class
					KernelService.tunnelList = tunnelList;
					continue;
				}
			}
			if (tunnelList.get(i).getNameTunnel().equals(nomTunnelList)==true)
			{
				//if the trouvé tunnel is a client,
				if (tunnelList.get(i).getTunnelState()==tunnelList.get(i).TUNNEL_STATE_REMOTE_SUPPORT_DEF)
				{
					//remove the no longer usable tunnel
					tunnelList.remove(i);
					//putting the new tunnels list in the KernelService class
					KernelService.tunnelList = tunnelList;
				}
			}
		}
	}

	/*================================================================
	 * 		Compare of the tnnels list already existing 
	 *  with the one in the "shared preferences" saved as a parameter 
	 ================================================================*/
	public void comparaisonTunnelList ( ArrayList<TunnelInstance> tunnelListComp)
	{
		// Rebuilds the configured set from the preferences and reconciles it with tunnelListComp.
		// Running tunnels no longer configured are removed, those whose port or type changed are
		// recreated, and new ones are created.
		Map<String,?> mapPrefTunnel = preferenceTunnel.getAll();
		Set<String> keyPrefTunnel = mapPrefTunnel.keySet();
		Iterator<String> itkeyPrefTunnel = keyPrefTunnel.iterator();
		//initialition of the empty instances array of tunnels ready to comparison
		tunnelListComparaison = new ArrayList<TunnelInstance>();
		String nameTunnelOld = "defaut";

		//capture of the name of the filename
		boolean existe = false;	
		int cpt = 0;
		while( itkeyPrefTunnel.hasNext() )
		{
			String key = itkeyPrefTunnel.next();
			//comparaison of a the tunnel name
			if (key.length()>7)
			{
				String keyTunnelFiltre = new String(key.toCharArray(),0,7);

				if (keyTunnelFiltre.equals("Tunnels"))
				{
					int posDebut = key.indexOf('\\');
					int posFin = key.lastIndexOf('\\');
					boolean nomExist = false;
					nameTunnel = new String( key.toCharArray(), ( posDebut + 1 ), ( posFin - posDebut - 1 ) );
					
					// Each tunnel name is collected once, however many parameter keys it has.
					if ( nameTunnel.equals(nameTunnelOld) == false)
					{
						for (int i=0; i<tunnelListComparaison.size(); i++)
						{
							if ( nameTunnel.equals(tunnelListComparaison.get(i).getNameTunnel()) == true)
								nomExist = true;
						}
						//creation of the new tunnel instance inside which to put ALL the parameters
						if (nomExist==false)
						{
							//here the call to function "creation of the tunnel list" is done with "flagComparaison" at true
							//then, no instance of the tunnel is created, just to get its parameters for comparison
							listeTunnelCreation(nameTunnel,true);
							// cpt indexes the entry just appended. This relies on each collected
							// name having exactly one "Type" parameter, so that each call appends
							// one entry.
							nameTunnelOld= tunnelListComparaison.get(cpt).getNameTunnel();
							cpt++;
						}
					}
				}
			}
			itkeyPrefTunnel.remove();
		}
		for (int i=0; i<tunnelListComp.size(); i++)
		{
			logger.d("tunnelListComp name "+tunnelListComp.get(i).getNameTunnel());
			// When nothing is configured this inner loop never runs; that case is handled after
			// this loop.
			for (int j=0; j<tunnelListComparaison.size(); j++)
			{
				logger.d("tunnelListComparaison name "+tunnelListComparaison.get(j).getNameTunnel());
				//comparison of the different parameters names
				if (tunnelListComp.get(i).getNameTunnel().equals(tunnelListComparaison.get(j).getNameTunnel())==true)
				{
					logger.d("tunel existe");
					existe = true;
					// Setting j to size ends the loop, and the removal check below then cannot
					// match. Removal happens only when the last configured entry is reached with
					// no match.
					j=tunnelListComparaison.size();
				}
				if (( existe == false ) && ( j==tunnelListComparaison.size()-1 ))
				{
					logger.d("tunel"+tunnelListComp.get(i).getNameTunnel()+" existe pas suppersion");
					listeTunnelSupression(tunnelListComp.get(i).getNameTunnel());
				}
				existe = false;
			}
		}		
		//no tunnel configured any more : every running tunnel is removed
		if (tunnelListComparaison.size() == 0)
		{
			for (TunnelInstance tunnelRunning : new ArrayList<TunnelInstance>(tunnelListComp))
			{
				listeTunnelSupression(tunnelRunning.getNameTunnel());
			}
		}
		//end of comparison
		for (int j=0; j<tunnelListComparaison.size(); j++)
		{
			for (int i =0; i<tunnelListComp.size(); i++)
			{
				if (tunnelListComparaison.get(j).getNameTunnel().equals(tunnelListComp.get(i).getNameTunnel())==true)
				{
					// Both sides hold the port after the client +1024 offset, so the comparison is
					// like for like.
					if ((tunnelListComparaison.get(j).port != tunnelListComp.get(i).port) || (tunnelListComparaison.get(j).getTypeClientServeur() != tunnelListComp.get(i).getTypeClientServeur()))
					{
						//update vector of the running tunnels
						//first : whole server/client is broken
						listeTunnelSupression(tunnelListComp.get(i).getNameTunnel());
						//second : whole server/client renew
						listeTunnelCreation( tunnelListComparaison.get(j).getNameTunnel(), false);
					}
					// Setting i to size ends the inner loop and skips the "add" check for a name
					// that already runs.
					i = tunnelListComp.size();
					existe = true;
				}
				if ((i == tunnelListComp.size() -1) && (existe == false))
				{
					//add this single one tunnel
					listeTunnelCreation( tunnelListComparaison.get(j).getNameTunnel(), false);
				}
				existe=false;
			}
		}
		//special case : When there is no running tunnels
		if (tunnelListComp.size() == 0 )
		{
			for (int i=0; i<tunnelListComparaison.size(); i++)
			{
				listeTunnelCreation( tunnelListComparaison.get(i).getNameTunnel(), false);
			}
		}
	}
}
