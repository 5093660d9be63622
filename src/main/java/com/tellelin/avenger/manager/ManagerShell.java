/*
 * Handles one shell command as soon as it is constructed. Code 2 installs an app by one of four
 * routes, tried in this order: a non-file URL opened through a VIEW intent, the Samsung API
 * (optionally into a Knox container), the Amazon API, or the generic PackageInstallation request.
 * Codes 0 and 3 start the Shell activity with the command code, the expanded path and the
 * reference. Any other code throws, and like every other exception it is answered with result 1
 * tagged with the command's reference.
 */
package com.tellelin.avenger.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.ShellCommand;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.FileTransfer;
import com.tellelin.avenger.configuration.PackageInstallation;
import com.tellelin.avenger.configuration.Shell;
import com.tellelin.avenger.samsungmdm.Apps;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.Container;

public class ManagerShell {
	static Logger logger = Logger.getLogger("ManagerShell");
	private SHTP shtpShell = null;
	private DynamicDataHandler ddhShell = null;
	private Context ctxShell = null;

	public ManagerShell(Context ctx, SHTP shtp, DynamicDataHandler ddh){
		shtpShell = shtp;
		ddhShell = ddh;
		ctxShell = ctx;
		manager();
	}
	
	private void manager(){
		ShellServiceHandler shellServ = (ShellServiceHandler)ddhShell.getDataHandler();
		ShellCommand shellCommand = shellServ.getCommand();
		try {
			if(shellCommand.getCommandCode() == 2){
				String appName = shellCommand.getData();
				String path;
				// When isExpandParameter is set, placeholders in the parameters are replaced
				// through FileTransfer.replaceVariables. Otherwise the parameters are used as the
				// path unchanged.
				if(shellCommand.isExpandParameter()){
					String parameters = shellCommand.getParameters();
					path = FileTransfer.replaceVariables(ctxShell, parameters);
				}else{
					path = shellCommand.getParameters();
				}
				logger.d("installing " + appName + " from " + path + " uninstallable=" + shellCommand.isUninstallable() + " delete=" + shellCommand.isDeleteFile());
				if (appName.contains("://") && !appName.startsWith("file"))
				{
					PackageManager pm = ctxShell.getPackageManager();
					String packageName = null;
					boolean isInstalled = false;
			    	if (appName.startsWith("market://details?id="))
			    		packageName = appName.substring("market://details?id=".length());
					// Any exception from the lookup is swallowed and leaves isInstalled false, so
					// the VIEW intent is then launched.
					try {
						pm.getPackageInfo(packageName, 0);
						isInstalled = true;
					}
					catch (Exception e) {
					}
					if (!isInstalled)
					{
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(appName));
						goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctxShell.startActivity(goToMarket);
					}
					// Result 0 is sent whether or not the intent was started.
					new Response(shtpShell, ServicesEnumeration.NPC_SHELL, 0, shellCommand.getReference());
				}
				else if(Check.haveSamsungAPI(ctxShell)){
					boolean isContainer = shellCommand.isApplyOnContainer();
					if(isContainer){
						// When a container install is asked for without Knox, reply 4 is sent and
						// the method returns directly, so the catch never sends a second reply.
						// The container is created first if it does not exist yet.
						if(!Check.haveKnoxAPI(ctxShell)){
							new Response(shtpShell, ServicesEnumeration.NPC_SHELL, 4, shellCommand.getReference());
							logger.w("KNOX not available");
							return;
						}
						if(!Container.exists(ctxShell)){
							Container.create(ctxShell);
						}
					}
					Apps.install(ctxShell, path, appName, shellCommand.isUninstallable(), shellCommand.isDeleteFile(), isContainer);
					// Result 0 is sent only after Apps.install returns. An exception from the
					// install reaches the catch, which sends 1 instead.
					new Response(shtpShell, ServicesEnumeration.NPC_SHELL, 0, shellCommand.getReference());
				}else if(com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctxShell)){
					// The Amazon route receives the connection and the whole command, and no reply
					// is sent from here.
					com.tellelin.avenger.amazonmdm.Apps.install(ctxShell, shtpShell, path, shellCommand);
				}else{
					// The generic route receives the reference, and no reply is sent from here
					// either.
					PackageInstallation.request(ctxShell, appName, shellCommand.getReference(), path, shellCommand.isDeleteFile());
				}
			}else if(shellCommand.getCommandCode() == 0){
				// Codes 0 and 3 build identical intents. The activity tells them apart only by the
				// "commandCode" extra.
				Intent intentShell = new Intent(ctxShell.getApplicationContext(), Shell.class);
				intentShell.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentShell.putExtra("commandCode", shellCommand.getCommandCode());
				intentShell.putExtra("path", FileTransfer.replaceVariables(ctxShell, shellCommand.getPath()));
				intentShell.putExtra("reference", shellCommand.getReference());
				ctxShell.startActivity(intentShell);
			}else if(shellCommand.getCommandCode() == 3){
				Intent intentShell = new Intent(ctxShell.getApplicationContext(), Shell.class);
				intentShell.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentShell.putExtra("commandCode", shellCommand.getCommandCode());
				intentShell.putExtra("path", FileTransfer.replaceVariables(ctxShell, shellCommand.getPath()));
				intentShell.putExtra("reference", shellCommand.getReference());
				ctxShell.startActivity(intentShell);
			}else{
				// Throwing sends unknown codes through the same catch, so they are answered with
				// result 1.
				throw new Exception("Unknown shell command "+shellCommand.getCommandCode());
			}
		} catch (Exception ex) {
			logger.w("", ex);
			new Response(shtpShell, ServicesEnumeration.NPC_SHELL, 1, shellCommand.getReference());
		}
	}
}
