/*
 * Discovers network printers over SNMP and records, for each one, its address, names, status,
 * color and duplex support, port 9100 details and an emulator code from the constants below.
 * SearchSpecificPrinter probes one given address, and SearchAllPrinter enumerates what the SNMP
 * helper finds. Both replace the shared item array and totalCount, which callers read afterwards.
 * The emulator code comes from the marker technology when the PCL bit is reported; otherwise
 * ParseDeviceID reads it from the CMD field of the device ID.
 */
package com.eg.anprint.PrtManage;

import android.util.Log;

import com.eg.android.NetSearch.SNMP;

public class Printer {

	public static final int UNKNOWN = 0;
	public static final int LASERJET_PCL_SUPPORTED = 1;
	public static final int INKJET_PCL_SUPPORTED = 2;
	public static final int ESCAPE_PR_SUPPORTED = 3;
	public static final int FXGDI_PR_SUPPORTED = 4;
	public static final int PCL5E_SUPPORTED =5;
	public static final int SAMSUNG_SPL_SUPPORTED =6;
	private SNMP sn = new SNMP();
	public int totalCount = 0;
	
	/**
	 * Exact model names, compared with equals, for which an HBPL command set counts as
	 * FXGDI_PR_SUPPORTED; case and spacing must match.
	 */
	public final String[] FXGDI_SUP_NAME = {
	   "DocuPrint CM205 f",
	   "DocuPrint CM205 fw",
	   "DocuPrint M105 f",
	   "DocuPrint M205 f",
	   "DocuPrint M205 fw",
	   "WorkCentre 6015N",
	   "WorkCentre 6015NI",
	   "WorkCentre 3045NI",
	   "AcuLaser CX17NF",
	   "LP-M620F",
	   "AcuLaser CX17WF",
	   "AcuLaser MX14NF",
	   "LP-M120F",
	   "DocuPrint CM200 fw",
	   "MultiWriter 5650F",
	   "DocuPrint M200 fw",
	   "MultiWriter 5100F"
	};

	/**
	 * Inner, non-static class, so each instance is created through a Printer. isColorSupported
	 * stays false unless the SNMP query returns exactly 1.
	 */
	public class PrinterInfo{
		public String ip;//printer IP
		public String sysName;// printer sysName
		public String sysDescrition;//printer descrition
		public int  emulator;
		public boolean  isColorSupported;
		public int duplexSupported;
		public SNMP.EGPort9100Info m_portinfo;
		public SNMP.EGPRINTERSTS m_printersts;
		public SNMP.EGPRINTERINFO m_printerInfo;
	}
	
	public PrinterInfo[] item = null;	
	
	public void SearchSpecificPrinter(String ippage)
	{
		// A null or empty address clears earlier results, so callers see zero printers.
		if(ippage==null || ("").equals(ippage))
		{
			totalCount = 0;
			item = null;
			return;
		}
		
		totalCount = 1;
		item = new PrinterInfo[totalCount];
		item[0] = new PrinterInfo();
		item[0].ip=ippage;
		
		String s_sysName = sn.GetSystemName(ippage);
		String s_Description = sn.GetSystemDescription(ippage);
		item[0].sysName = s_sysName;
		item[0].sysDescrition = s_Description;
		Log.d("s_sysName!!!!", "s_sysName= " + s_sysName+",s_Description = "+s_Description);
		
		
		String s_model = sn.GetMakeModel(ippage);
		String s_deviceId = sn.GetDeviceID(ippage);
		String s_deviceLocation = sn.GetDeviceLocation(ippage);
		
		//get m_printerInfo from ippage
		item[0].m_printerInfo = sn.new EGPRINTERINFO(ippage, s_sysName, s_Description, s_model, s_deviceId, s_deviceLocation);

		if (item[0].m_printerInfo != null ) {
			
			//get  m_printersts,IsPCLSupported,duplexSupported from ippage
			item[0].m_printersts  = sn.GetPrinterStatus(ippage);
			int emulatorSupported = sn.isPCLSupported(ippage);
			int markerMarkTec = sn.GetMarkerTechSupported(ippage);
			Log.d("Printer!!!!!!!!!!!!!!!!!!!!!!!!!!", "item[i].emulatorSupported (ip);= " + emulatorSupported+",item[i].markerMarkTec = "+markerMarkTec);

			// Only bit 1 of the returned mask is tested. Marker values 3 to 5 map to
			// LASERJET_PCL_SUPPORTED, 12 to 14 map to INKJET_PCL_SUPPORTED, and anything else maps
			// to UNKNOWN.
			if ((emulatorSupported & Printer.LASERJET_PCL_SUPPORTED) != 0) 
			{
				// PCL printer: the marker technology tells laser from inkjet
				switch (markerMarkTec) {
				case 4:
				case 3:
				case 5:
				item[0].emulator = Printer.LASERJET_PCL_SUPPORTED;
					break;
				case 12:
				case 13:
				case 14:
					item[0].emulator = Printer.INKJET_PCL_SUPPORTED;
					break;
				default:
					item[0].emulator = Printer.UNKNOWN;
					break;
				}
				
			} 
			else 
			{
				// Without the PCL bit, the emulator comes from the device ID's command list and
				// the model name.
				item[0].emulator =
					ParseDeviceID(
					item[0].m_printerInfo.deviceId, item[0].m_printerInfo.MakeModel, markerMarkTec);
			}
			int isColor=sn.isColorSupported(ippage);
			if(isColor==1){
				item[0].isColorSupported = true;
			}
			item[0].duplexSupported = sn.isDuplexSupported(ippage);
			item[0].m_portinfo  = sn.get9100PortInfo(ippage);
			
			
		}
	}
	
	
	public void SearchAllPrinter()
	{
		// The count returned by FindNetPrinter sizes the array, and entry i is read with
		// GetPrinterInfo(i), so indexes 0 to totalCount-1 must be valid in the helper.
		totalCount = sn.FindNetPrinter();
		
		if(totalCount > 0){
			item = new PrinterInfo[totalCount];
			for(int i = 0; i < totalCount; ++i){
				item[i] = new PrinterInfo();
				item[i].m_printerInfo = sn.GetPrinterInfo(i);
				item[i].ip=item[i].m_printerInfo.ip;
				item[i].sysName=item[i].m_printerInfo.sysName;
				item[i].sysDescrition=item[i].m_printerInfo.sysDescrition;

				if (item[i].m_printerInfo != null ) {
					String ip = item[i].m_printerInfo.ip;
					item[i].m_printersts  = sn.GetPrinterStatus(ip);
					int emulatorSupported = sn.isPCLSupported(ip);
					int markerMarkTec = sn.GetMarkerTechSupported(ip);
					Log.d("Printer!!!!!!!!!!!!!!!!!!!!!!!!!!", "item[i].emulatorSupported = " + emulatorSupported+",item[i].markerMarkTec = "+markerMarkTec);

					if ((emulatorSupported & Printer.LASERJET_PCL_SUPPORTED) != 0){
						// PCL printer: the marker technology tells laser from inkjet
						switch (markerMarkTec) {
						case 3:
						case 4:
						case 5:
							item[i].emulator = Printer.LASERJET_PCL_SUPPORTED;
							break;
						case 12:
						case 13:
						case 14:
							item[i].emulator = Printer.INKJET_PCL_SUPPORTED;
							break;
						default:
							item[i].emulator = Printer.UNKNOWN;
							break;
						}
					}else{
						item[i].emulator =
							ParseDeviceID(
									item[i].m_printerInfo.deviceId, item[i].m_printerInfo.MakeModel, markerMarkTec);
					}
					int isColor = sn.isColorSupported(ip);
					if(isColor == 1){
						item[i].isColorSupported = true;
					}
					item[i].duplexSupported = sn.isDuplexSupported(ip);
					item[i].m_portinfo  = sn.get9100PortInfo(ip);
				}			
			}
		}else
			item = null;
	}

	
	// Derives the emulator type from the "CMD:" field of the device ID.
	private int ParseDeviceID(String DeviceID, String modelName, int markerMarkTec)
	{
		// Takes the text after CMD: up to the next semicolon and checks it for known command-set
		// names in a fixed order, so the first match wins. For MFG:X;CMD:PCL3,PCL6;MDL:Y; the
		// slice is PCL3,PCL6, and because the PCL6 test runs first the result is
		// LASERJET_PCL_SUPPORTED. Matching is case-sensitive, and a missing key or a missing
		// semicolon gives UNKNOWN.
		String szEmulator;
		int retval = UNKNOWN;

		if (DeviceID == null || DeviceID.length() < 2)
			return UNKNOWN;

		int start = DeviceID.indexOf("CMD:");
		if (start == -1) {
			return UNKNOWN;
		}
		
		szEmulator = DeviceID.substring( start + 4);

		int end = szEmulator.indexOf(";");
		if (end == -1) {
			return UNKNOWN;
		}
		
		szEmulator = szEmulator.substring(0, end);

		if (szEmulator.indexOf("PCL6") != -1
					||  szEmulator.indexOf("PCLXL") != -1 ) 
		{
			retval = LASERJET_PCL_SUPPORTED;
		} else if (szEmulator.indexOf("PCL3") != -1 ) 
		{
			retval = INKJET_PCL_SUPPORTED;
		} 
		else if (szEmulator.indexOf("PCL5E") != -1
				||  szEmulator.indexOf("PCL,") != -1 )
		{		
			// Reached for PCL5E, or for a PCL entry followed by a comma. A plain PCL as the last
			// entry, as in CMD:PJL,PCL;, has no comma after it and falls through to UNKNOWN.
			retval = PCL5E_SUPPORTED;  
		}
		else if (szEmulator.indexOf("ESCPR") != -1)
		{
			retval = ESCAPE_PR_SUPPORTED;
		} 
		else if (szEmulator.indexOf("HBPL") != -1)
		{
			// HBPL only for the listed models
			for ( String model : FXGDI_SUP_NAME )
			{
				// An HBPL printer whose model is not listed keeps retval at UNKNOWN.
				if ( model.equals(modelName) )
				{
					retval = FXGDI_PR_SUPPORTED;
					break;
				}
			}
		}
		else if (szEmulator.indexOf("SPL") != -1) 
		{
		   retval = SAMSUNG_SPL_SUPPORTED;
		}
		else 
		{
			retval = UNKNOWN;
		}

		return retval;
	}
}
