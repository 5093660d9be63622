package com.eg.android.NetSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the printer search library com.eg.android.NetSearch (SNMP queries of the printers
 * on the network). Plain: it answers from the printers put in its table with putAgent (the
 * loopback printer puts itself there), and knows no other device.
 */
public class SNMP {
	private static final List<EGPRINTERINFO> agents = new ArrayList<EGPRINTERINFO>();
	private static final List<int[]> agentValues = new ArrayList<int[]>();

	/** values: PCL support, marker technology, colour (1), duplex, raw port */
	public static synchronized void putAgent(EGPRINTERINFO info, int pcl, int markerTech,
			int color, int duplex, int port) {
		int i = indexOf(info.ip);
		if (i >= 0) {
			agents.remove(i);
			agentValues.remove(i);
		}
		agents.add(info);
		agentValues.add(new int[] { pcl, markerTech, color, duplex, port });
	}

	private static synchronized int indexOf(String ip) {
		for (int i = 0; i < agents.size(); i++)
			if (agents.get(i).ip.equals(ip))
				return i;
		return -1;
	}

	private static synchronized EGPRINTERINFO agent(String ip) {
		int i = indexOf(ip);
		return i < 0 ? null : agents.get(i);
	}

	private static synchronized int value(String ip, int which) {
		int i = indexOf(ip);
		return i < 0 ? 0 : agentValues.get(i)[which];
	}

	public class EGPRINTERINFO {
		public String ip;
		public String sysName;
		public String sysDescrition;
		public String MakeModel;
		public String deviceId;
		public String deviceLocation;

		public EGPRINTERINFO(String ip, String sysName, String sysDescrition, String makeModel,
				String deviceId, String deviceLocation) {
			this.ip = ip;
			this.sysName = sysName;
			this.sysDescrition = sysDescrition;
			this.MakeModel = makeModel;
			this.deviceId = deviceId;
			this.deviceLocation = deviceLocation;
		}
	}

	public class EGPRINTERSTS {
		/** hrPrinterStatus: 3 idle */
		public int status;

		EGPRINTERSTS(int status) {
			this.status = status;
		}
	}

	public class EGPort9100Info {
		public int port;

		EGPort9100Info(int port) {
			this.port = port;
		}
	}

	public int FindNetPrinter() {
		synchronized (SNMP.class) {
			return agents.size();
		}
	}

	public EGPRINTERINFO GetPrinterInfo(int index) {
		synchronized (SNMP.class) {
			return agents.get(index);
		}
	}

	public String GetSystemName(String ip) {
		EGPRINTERINFO a = agent(ip);
		return a == null ? null : a.sysName;
	}

	public String GetSystemDescription(String ip) {
		EGPRINTERINFO a = agent(ip);
		return a == null ? null : a.sysDescrition;
	}

	public String GetMakeModel(String ip) {
		EGPRINTERINFO a = agent(ip);
		return a == null ? null : a.MakeModel;
	}

	public String GetDeviceID(String ip) {
		EGPRINTERINFO a = agent(ip);
		return a == null ? null : a.deviceId;
	}

	public String GetDeviceLocation(String ip) {
		EGPRINTERINFO a = agent(ip);
		return a == null ? null : a.deviceLocation;
	}

	public EGPRINTERSTS GetPrinterStatus(String ip) {
		return agent(ip) == null ? null : new EGPRINTERSTS(3);
	}

	public int isPCLSupported(String ip) {
		return value(ip, 0);
	}

	public int GetMarkerTechSupported(String ip) {
		return value(ip, 1);
	}

	public int isColorSupported(String ip) {
		return value(ip, 2);
	}

	public int isDuplexSupported(String ip) {
		return value(ip, 3);
	}

	public EGPort9100Info get9100PortInfo(String ip) {
		return agent(ip) == null ? null : new EGPort9100Info(value(ip, 4));
	}
}
