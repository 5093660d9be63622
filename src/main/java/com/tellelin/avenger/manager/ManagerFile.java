package com.tellelin.avenger.manager;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.FileCommand;
import com.melveren.npcommon.services.FileServiceHandler;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.FileTransfer;
import com.tellelin.avenger.eas.ApplicationStore;
import com.tellelin.avenger.monitor.AppMonitorService;
import com.tellelin.avenger.monitor.Monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManagerFile {
	protected static Monitor mMonitor=null; 
	public static boolean configFileRead = false;
	private static final boolean DEBUG = false;
	private Context ctxFile = null;
	private DynamicDataHandler ddhFile = null;
	private SHTP shtpFile = null;
	static Logger logger = Logger.getLogger("ManagerFile");
	
	public class TransferInfo {
		public String packageId = null;
		public String path = null;
		public String displayName = null;
		public long totalSize = 0;
		public long doneSize = 0;
		public byte[] icon = null;
		public Date begin;
		public Date end;
		public boolean error = false;
		public boolean finished = false;
		
		public int progress() {
			if (totalSize==0) return 0;
			return Math.round(doneSize*100/totalSize);
		}
		
		public String toString() {
			return displayName + "(" + packageId + ")" 
					+ ";size="+totalSize
					+";done="+doneSize
					+";doneRatio="+this.progress()
					+";"+path
					+";icon size=" + (icon==null?"0":icon.length);
		}
	};
	
	private static TransferInfo currentPutInfo = null;
	public static TransferInfo getCurrentPutFileInfo() {
		return currentPutInfo;
	}
	public static void notifyFileTransferInfoChanged() {
		try {
			TransferInfo ti = getCurrentPutFileInfo();
			if (ti!=null && ti.packageId!=null) {
				if (Logger.isDebugEnabled()) {
					logger.d("Transfer info " + ti);
					if (ti.finished && ti.begin!=null && ti.end!=null) {
						long ms = ti.end.getTime() - ti.begin.getTime();
						if (ms>0) {
							logger.d( ti.packageId + " received at " + ti.totalSize*1000/128/ms + "kbit/s" );
						}
					}
				}
				AppDownloadTracker.updateAppDownloadProgressStatus(ti.packageId, ti.progress());
			}			
		} catch (Exception ex) {
			logger.w("Failed to update file transfer info", ex);
		}
	}
	
	public ManagerFile(Context ctx, SHTP shtp, DynamicDataHandler ddh){
	    	
		ctxFile =  ctx;
		ddhFile = ddh ;
		shtpFile = shtp ;
	
		manager();
	}
	
	private void manager() {

		//get commands into a list from commandHandler
		FileServiceHandler fileServ = (FileServiceHandler)ddhFile.getDataHandler() ;
		List<FileCommand> fileServList = new ArrayList<FileCommand>() ;
		fileServList = fileServ.getCmdList();

		// for each command, treat it -> we have only 1 command by invocation anyway
		KernelService.putFileUnderway = false ;
		FileCommand fileCmd = fileServList.get(0)  ;

		FileCommand fileCmdRep = null ;
		FileServiceHandler fileServRep = null ;
		FileTransfer fileTrans = new FileTransfer(ctxFile);

		try {
			//File.getCRC()
			if(fileCmd.getCommandCode() == 9){ // file get

				fileCmdRep = new FileCommand(10); // file response
				fileCmdRep.setPath(fileCmd.getPath());
				fileCmdRep.setContinuation(0);
				fileCmdRep.setTimeStamp(0);
				long crc = 0;
				try {
					crc = fileTrans.checkSum(fileCmd.getPath());
					fileCmdRep.setFileSize(fileTrans.getLength());
				}catch(Exception e){
					crc = 0;
					fileCmdRep.setFileSize(-1);
				}

				fileCmdRep.setOption(crc);
				fileServRep = new FileServiceHandler(fileCmdRep);
				new Response(shtpFile, ServicesEnumeration.NPC_FILE,fileServRep) ;
			
			//File.copyData()
			} else if(fileCmd.getCommandCode() == 14) { // put header
				TransferInfo ti = new TransferInfo();
				ti.packageId = fileCmd.getPackageName();
				ti.path = fileTrans.replaceVariables(ctxFile,fileCmd.getPath());
				ti.displayName = fileCmd.getDisplayName();
				ti.totalSize = fileCmd.getFileSize();
				ti.icon = fileCmd.getContent();
				currentPutInfo = ti;
				logger.d("Receiving file:" + currentPutInfo);
				notifyFileTransferInfoChanged();
			} else if(fileCmd.getCommandCode() == 3){ // put
				long size = fileTrans.copyData(fileCmd,3);
				
				if (currentPutInfo!=null && !currentPutInfo.finished) {
					if (size>0) {
						currentPutInfo.begin = new Date();
						currentPutInfo.doneSize += size;
					} else {
						currentPutInfo.error = true;
					}
					// continuation 0: final chunk
					if (fileCmd.getContinuation()==0) {
						currentPutInfo.end = new Date();
						currentPutInfo.finished = true;
					}
					
					notifyFileTransferInfoChanged();
				}
				
				if(fileCmd.getContinuation() == 0 || size == 0){
					
					// 5 = ack, 6 = nack
					fileCmdRep = new FileCommand(size>0? 5 : 6) ;
					fileCmdRep.setOption(0) ;					
					fileServRep = new FileServiceHandler(fileCmdRep) ;
					new Response(shtpFile, ServicesEnumeration.NPC_FILE, fileServRep) ;
					// Need to check and call monitor configfile reading functions
					mMonitor = Monitor.getHandle();
					if(mMonitor != null && mMonitor.readIfConfigFileExistsandDel(ctxFile)) {
						configFileRead = true;
						try {
							if (mMonitor.getDorestart().equals("true")) {
								if (mMonitor.isAppMonPolicyValidToRun()) {
									Intent svc = new Intent(ctxFile, AppMonitorService.class);
									ctxFile.startService(svc);
								} else {
									ctxFile.stopService(new Intent(ctxFile,AppMonitorService.class));	
								}
							} else if (mMonitor.getDorestart().equals("false")) {
			        	    		ctxFile.stopService(new Intent(ctxFile,AppMonitorService.class));
			        	    
							}
						} catch (NullPointerException npe) {
							logger.e("", npe);
						}
					}
					if (fileCmd.getPath().equals("%99%\\apkPullList.xml")&&KernelService.appStoreLuncher) {
						 final Intent intent= new Intent(ctxFile, ApplicationStore.class);      
					
						 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 ctxFile.startActivity(intent);
					
					}
				}else{
					// continuation 2: more data on the same transfer, acknowledge it
					if(fileCmd.getContinuation() == 2){
						fileCmdRep = new FileCommand(13) ;
						fileServRep = new FileServiceHandler(fileCmdRep) ;
						new Response(shtpFile, ServicesEnumeration.NPC_FILE, fileServRep) ;
					}
					KernelService.putFileUnderway = true ;
				}

			//File.Append()
			}else if(fileCmd.getCommandCode() == 11){ // append

				long size = fileTrans.copyData(fileCmd,11);
				if (currentPutInfo!=null && !currentPutInfo.finished) {
					if (size>0) {
						currentPutInfo.doneSize += size;
					} else {
						currentPutInfo.error = true;
					}
					if (fileCmd.getContinuation()==0) {
						currentPutInfo.end = new Date();
						currentPutInfo.finished = true;
					}
					
					notifyFileTransferInfoChanged();
				}
				if(fileCmd.getContinuation() == 0 || size == 0){
					
					fileCmdRep = new FileCommand(size>0? 5 : 6) ;
					fileCmdRep.setOption(0) ;					
					fileServRep = new FileServiceHandler(fileCmdRep) ;
					new Response(shtpFile, ServicesEnumeration.NPC_FILE, fileServRep) ;
					mMonitor = Monitor.getHandle();
					if(mMonitor != null && mMonitor.readIfConfigFileExistsandDel(ctxFile)) {
						configFileRead = true;
						try {
							if (mMonitor.getDorestart().equals("true")) {
								Intent svc = new Intent(ctxFile, AppMonitorService.class);
								ctxFile.startService(svc);
							} else if (mMonitor.getDorestart().equals("false")) {
			        	    		ctxFile.stopService(new Intent(ctxFile,AppMonitorService.class));
			        	    
							}
						} catch (NullPointerException npe) {
							logger.e("", npe);
						}
					}
				}else{
					KernelService.putFileUnderway = true ;
					if(fileCmd.getContinuation() == 2){
						fileCmdRep = new FileCommand(13) ;
						fileServRep = new FileServiceHandler(fileCmdRep) ;
						new Response(shtpFile, ServicesEnumeration.NPC_FILE, fileServRep) ;
					}
				}


				//create the directory
			}else if(fileCmd.getCommandCode() == 4){ // mkdir

				boolean isDone = fileTrans.createDirectory(fileCmd.getPath());
				fileCmdRep = new FileCommand(isDone? 5 : 6) ;
				fileServRep = new FileServiceHandler(fileCmdRep) ;
				new Response(shtpFile, ServicesEnumeration.NPC_FILE, fileServRep) ;


			//delete the file
			}else if(fileCmd.getCommandCode() == 1){ // delete

				boolean isDone = fileTrans.deleteFile(fileCmd.getPath());
				fileCmdRep = new FileCommand(isDone? 5 : 6) ;
				fileServRep = new FileServiceHandler(fileCmdRep) ;
				new Response(shtpFile, ServicesEnumeration.NPC_FILE, fileServRep) ;

			}


			if(fileCmd.getCommandCode() == 2 ){ // rmdir

				boolean isRecursively = false ;
				
				if((fileCmd.getOption() & 1) != 0)
					isRecursively = true ;

				boolean isDone = fileTrans.deleteDirectory(fileCmd.getPath(),isRecursively);
				fileCmdRep = new FileCommand(isDone? 5 : 6) ;
				fileServRep = new FileServiceHandler(fileCmdRep) ;
				new Response(shtpFile, ServicesEnumeration.NPC_FILE, fileServRep) ;
			}

		} catch (Exception e) {
			logger.w("", e);
			KernelService.appStoreLuncher = false;
			logger.d("KernelService.appStoreLuncher "+KernelService.appStoreLuncher);
			fileCmdRep = new FileCommand(6) ;
			fileCmdRep.setOption(0);
			fileServRep = new FileServiceHandler(fileCmdRep);
			new Response(shtpFile, ServicesEnumeration.NPC_FILE, fileServRep) ;	
		}

	}

}
