/*
 * Answers a system-information command by writing a one-byte section mask followed by binary
 * records for battery, data storage, memory, identity, CPU ABI, network, display and external
 * storage. handle() picks the mask and starts the response. Each send method then builds one
 * inner-class snapshot, whose constructor queries Android services or /proc at that moment and
 * whose toStream writes fixed-order fields to the shared transport. The snapshots read the
 * enclosing handler's context, so they are created per handler instance. Several constructors
 * catch failures and keep their default field values, so those records keep the same layout.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.tellelin.avenger.Util;
import com.tellelin.avenger.ewrs.ewlog;
import com.tellelin.avenger.ewrs.webserver.IRequest;
import com.tellelin.avenger.ewrs.webserver.IResponse;
import com.tellelin.avenger.ewrs.webserver.ITransport;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Scanner;

public class SystemInfoHandler extends CommandHandler {


	public SystemInfoHandler(Context ctx, int cmd, IRequest req, IResponse resp) {
		super(ctx, cmd, req, resp);
	}

	/**
	 * Returns the manufacturer and model joined by a space, or an empty string when the
	 * manufacturer is null, empty or "unknown" in any letter case; the model is never returned
	 * alone.
	 */
	public static String getDeviceModel(){
		String ret = "";		
		String m = Build.MANUFACTURER;
		if ( m != null && m.length() != 0 && m.compareToIgnoreCase("unknown") != 0 ) {	
			ret = m + " " + Build.MODEL;
		}
		return ret;
	}
	
	/**
	 * Bits of the section mask written as the first response byte; each set bit means the matching
	 * record follows.
	 */
	public static final int FTA_POWER      = 0x01;
	public static final int FTA_STORE      = 0x02;
	public static final int FTA_MEMORY     = 0x04;
	public static final int FTA_IDENTIFY   = 0x08;
	public static final int FTA_CPU        = 0x10;
	public static final int FTA_STORAGE    = 0x20;
	public static final int FTA_NETWORK    = 0x40;
	public static final int FTA_DISPLAY    = 0x80;
	@Override
	public boolean handle() throws IOException {
		// 0x7F sets every bit except FTA_DISPLAY, so the display record is sent only when the
		// request carries a Display header; the header's value is not examined.
		byte ret = 0x7F;
		
		if(req.getHeader("Display") != null){
			// The compound assignment narrows back to byte: 0x7F | 0xFF is 0xFF, stored as -1. In
			// the tests below ret widens to int -1, so ret & 0x80 is nonzero and all eight
			// sections are sent.
			ret |= 0xFF;
		}
		startResponse();
		// The receiver must read this mask first and then the records in the order of the calls
		// below, which is not bit order: the storage record (0x20) comes last, after display.
		transport.writeByte(ret);
		if((ret&FTA_POWER) != 0)
			sendPowerInfo();
		
		if((ret&FTA_STORE) != 0)
			sendStoreInfo();

		if((ret&FTA_MEMORY) != 0)
			sendMemoryInfo();

		if ((ret & FTA_IDENTIFY) != 0)
			sendIdentifyInfo();

		if ((ret & FTA_CPU) != 0)
			sendCPUInfo();

		if ((ret & FTA_NETWORK) != 0)
			sendNetworkInfo();

		if ((ret & FTA_DISPLAY) != 0)
			sendDisplayInfo();

		if ((ret & FTA_STORAGE) != 0)
			sendStorageInfo();

		return true;
	}

	protected void sendPowerInfo() throws IOException{
		PowerState ps = new PowerState();
		ps.toStream(transport);
	}
	protected void sendStoreInfo() throws IOException{
		StoreInformation si = new StoreInformation();
		si.toStream(transport);
	}
	protected void sendMemoryInfo() throws IOException{
		MemoryStatus ms = new MemoryStatus();
		ms.toStream(transport);
	}
	
	protected void sendIdentifyInfo() throws IOException {
		Identify it = new Identify();
		it.toStream(transport);
	}

	protected void sendCPUInfo() throws IOException {
		CPU c = new CPU();
		c.toStream(transport);		
	}
	protected void sendNetworkInfo() throws IOException {
		Network n = new Network();
		n.toStream(transport);		 
	}
	protected void sendDisplayInfo() throws IOException {
		DeviceDisplayInformation ddi = new DeviceDisplayInformation();
		ddi.toStream(transport);	
	}
	protected void sendStorageInfo() throws IOException {
		StorageCard sc = new StorageCard();
		sc.toStream(transport);		
	}


	/**
	 * Battery snapshot laid out as a power-status record. Only the AC flag, battery flag and
	 * percent are filled in; the life times stay -1 and the backup battery fields stay 0.
	 */
	public class PowerState{
		byte ACLineStatus = 0;
		byte BatteryFlag = 0;
		byte BatteryLifePercent = 0;
		byte Reserved1 = 0;
		int  BatteryLifeTime = -1;
		int  BatteryFullLifeTime = -1;
		byte Reserved2 = 0;
		byte BackupBatteryFlag=0;
		byte BackupBatteryLifePercent=0;
		byte Reserved3 = 0;
		int  BackupBatteryLifeTime=-1;
		int  BackupBatteryFullLifeTime=-1;

		public PowerState(){
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver returns the current sticky battery broadcast without registering
			// anything. If no broadcast is returned, the getIntExtra calls below throw and the
			// catch keeps the defaults.
			Intent intent = context.registerReceiver(null, filter);
			try{
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

				int p = level * 100;
				// A missing or zero scale is replaced by level + 1 to avoid dividing by zero. For
				// example, level 80 gives 8000 / 81 = 98 percent, while level 45 with scale 100
				// gives 45.
				if (scale <= 0) scale = level + 1;

				BatteryLifePercent = (byte)(p/scale);
				if (status == BatteryManager.BATTERY_STATUS_CHARGING){
					ACLineStatus = 1;
					BatteryFlag |= 8;
				}

				// Charge bands: above 50 sets bit 1, 31 to 50 sets bit 2, anything lower sets bit
				// 4. These combine with the charging bit 8, so 45 percent while charging gives 8 |
				// 2 = 10.
				if ( BatteryLifePercent > 50) //50%
					BatteryFlag |= 1;
				else if( BatteryLifePercent > 30 ) //30%
					BatteryFlag |= 2;
				else
					BatteryFlag |= 4;
			}catch(Exception e){
				
			}
		}

		/**
		 * Field order here is the wire layout; the reserved bytes are written as padding between
		 * the groups.
		 */
		public void toStream(ITransport t) throws IOException{
			t.writeByte(ACLineStatus);
			t.writeByte(BatteryFlag);
			t.writeByte(BatteryLifePercent);
			t.writeByte(Reserved1);
			t.writeInt(BatteryLifeTime);
			t.writeInt(BatteryFullLifeTime);
			t.writeByte(Reserved2);
			t.writeByte(BackupBatteryFlag);
			t.writeByte(BackupBatteryLifePercent);
			t.writeByte(Reserved3);
			t.writeInt(BackupBatteryLifeTime);
			t.writeInt(BackupBatteryFullLifeTime);
		}
	}

	/**
	 * Size and free space of the data partition, each clamped to 0xFFFFFFFF and kept as an
	 * unsigned 32-bit pattern in an int.
	 */
	public class StoreInformation{
		int dwStoreSize;
		int dwFreeSize;

		public StoreInformation(){
			StatFs fs = new StatFs(Environment.getDataDirectory().toString());
			// The products are formed in long to avoid overflow. 3 GiB is 0xC0000000, which
			// becomes int -1073741824 but still sends those 32 bits; anything over 4 GiB clamps to
			// 0xFFFFFFFF and sends as -1. The free block count includes blocks reserved for root.
			dwStoreSize = (int)Math.min((long)fs.getBlockCount() * (long)fs.getBlockSize(), 0xFFFFFFFFL);
			dwFreeSize  = (int)Math.min((long)fs.getFreeBlocks() * (long)fs.getBlockSize(), 0xFFFFFFFFL);
		}

		public void toStream(ITransport t) throws IOException{
			t.writeInt(dwStoreSize);
			t.writeInt(dwFreeSize);
		}
	};

	/**
	 * Memory record of eight 32-bit fields. Only total and available physical memory are filled
	 * in; the load, page file and virtual fields stay 0.
	 */
	public class MemoryStatus {
		int dwLength;         
		int dwMemoryLoad;     
		int dwTotalPhys;
		int dwAvailPhys;
		int dwTotalPageFile;
		int dwAvailPageFile;
		int dwTotalVirtual;
		int dwAvailVirtual;

		public MemoryStatus(){
			// Length of the record itself: eight int fields of four bytes each, 32.
			dwLength = 8*4;
			dwMemoryLoad = 0;  // usage in percentage  
			dwTotalPhys = 0;
			dwAvailPhys = 0;
			dwTotalPageFile =0; 
			dwAvailPageFile = 0;
			dwTotalVirtual = 0;
			dwAvailVirtual = 0;

			try{
				Scanner scan_file = new Scanner(new File("/proc/meminfo"));
				boolean foundTotal = false;
				boolean foundFree = false;
				boolean foundCached = false;
				// Reads lines until all three keys are seen. Each line is lower-cased first so
				// "Cached:" matches, while "SwapCached:" does not because it starts differently.
				// If the file ends earlier, nextLine throws and the catch keeps whatever was
				// already parsed.
				while (!foundTotal || !foundFree || !foundCached) {
					String line = scan_file.nextLine().toLowerCase();
					if (line.startsWith("memtotal:")) {
						Scanner scan_line = new Scanner(line);
						scan_line.next();  //skip the "memtotal" part
						dwTotalPhys = Integer.parseInt(scan_line.next());
						foundTotal = true;
					} else if (line.startsWith("memfree:")) {
						Scanner scan_line = new Scanner(line);
						scan_line.next();  //skip the "memfree" part
						// Available memory is MemFree plus Cached, both in kB, summed into the
						// same field.
						dwAvailPhys += Integer.parseInt(scan_line.next());
						foundFree = true;
					} else if(line.startsWith("cached:")) {
						Scanner scan_line = new Scanner(line);
						scan_line.next();  //skip the "cached" part
						dwAvailPhys += Integer.parseInt(scan_line.next());
						foundCached = true;
					}				
				}
				scan_file.close();
				
			}catch(Exception e){
				
			}

			// Multiplying by 1024L forces long arithmetic before the clamp. For example, 3,000,000
			// kB is 3,072,000,000 bytes and is sent as that unsigned value, while 8,000,000 kB
			// clamps to 0xFFFFFFFF. This also runs after a parse failure, on partial values.
			dwTotalPhys = (int)Math.min(dwTotalPhys * 1024L, 0xFFFFFFFFL); // data is in Kb, need it in bytes
			dwAvailPhys = (int)Math.min(dwAvailPhys * 1024L, 0xFFFFFFFFL);

		}

		public void toStream(ITransport t) throws IOException{
			t.writeInt(dwLength);
			t.writeInt(dwMemoryLoad);  // usage in percentage  
			t.writeInt(dwTotalPhys);
			t.writeInt(dwAvailPhys);
			t.writeInt(dwTotalPageFile); 
			t.writeInt(dwAvailPageFile);
			t.writeInt(dwTotalVirtual);
			t.writeInt(dwAvailVirtual);
		}
	};
	
	/**
	 * Identity record: the serial number is always empty, the platform is fixed, the model comes
	 * from getDeviceModel, and the OS version numbers are parsed from the release and incremental
	 * build strings.
	 */
	public class Identify {
		String sn = "";
		String platform = "Android";
		String model = getDeviceModel();
		int verMajor = 0, verMinor = 0, verBuild = 0;
		public Identify(){
			try{
				// Splits on dots, commas or hyphens: "4.4.2" gives major 4 and minor 4, and "10"
				// gives major 10 with minor left at 0. A failure part way through keeps the
				// numbers already parsed.
				String v[] = Build.VERSION.RELEASE.split("[.,-]");
				ewlog.trace("Identify::OS=" + Build.VERSION.RELEASE, v.length);
				if(v.length > 0)
					verMajor = Integer.parseInt(Util.extractIntToString(v[0]));
				if(v.length > 1)
					verMinor = Integer.parseInt(Util.extractIntToString(v[1]));
				verBuild = Integer.parseInt(Util.extractIntToString(Build.VERSION.INCREMENTAL));
			}catch(Exception e){ // extractIntToString may fail.
				ewlog.trace(e);
			}
		}
		public void toStream(ITransport t) throws IOException {
			t.writeLengthPrefixedString(sn);
			t.writeLengthPrefixedString(platform);
			t.writeLengthPrefixedString(model);
			t.writeInt(verMajor);
			t.writeInt(verMinor);
			t.writeInt(verBuild);
		}
	}
	/**
	 * CPU record: the name is the primary ABI string, and the speed is never measured, so it is
	 * always sent as 0.
	 */
	public class CPU {
		String name = "";
		int speed = 0;
		public CPU(){
			name = Build.CPU_ABI;
		}
		public void toStream(ITransport t) throws IOException {
			t.writeLengthPrefixedString(name);
			t.writeInt(speed);
		}
	}
	/**
	 * Network record holding the phone identifiers and operator, the active connection's type, its
	 * first IPv4 address and, on mobile data, the preferred APN. Every string field ends up
	 * non-null, so toStream can write them all.
	 */
	public class Network {
		String interfaceName = "", imei = "", imsi = "", msisdn = "", netOperator = "", apn = "";
		int interfaceAddress = 0;
		// do not resolve network interface type (WLAN) or name (WLAN0)
		// DO not support multiple network interface. 
		
		public Network(){
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null){
				// Each telephony getter may return null, which is replaced by an empty string.
				imei = tm.getDeviceId();
				if(imei == null) imei = "";
				imsi = tm.getSubscriberId();
				if(imsi == null) imsi = "";
				netOperator = tm.getNetworkOperatorName();
				if(netOperator == null) netOperator = "";
				msisdn = tm.getLine1Number();
				if(msisdn == null) msisdn = "";
			}
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm != null){
				// With no active network, the interface name, address and APN stay empty or 0.
				NetworkInfo ni = cm.getActiveNetworkInfo(); 
				if(ni != null){
					interfaceName += ni.getTypeName() + " " + ni.getSubtypeName();
					try {
						Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
						// Both loops stop at the first non-loopback IPv4 address in enumeration
						// order. A value of 0 means no address has been found yet, which also
						// keeps the search going.
						while(interfaces.hasMoreElements() && interfaceAddress == 0){
							NetworkInterface nwi = interfaces.nextElement();
							Enumeration<InetAddress> addresses = nwi.getInetAddresses();
							while(addresses.hasMoreElements() && interfaceAddress == 0){
								InetAddress ia = addresses.nextElement();
								// only IPv4 addresses are reported
								if(ia instanceof Inet4Address){
									if(!ia.isLoopbackAddress()){
										interfaceAddress = (int)Util.getIP(ia);
									}
								}
							}
						}
						// This lookup sits inside the same try, so a SocketException while listing
						// interfaces also skips the APN. The APN is reported as its name followed
						// by the APN value in parentheses.
						if(ni.getType() == ConnectivityManager.TYPE_MOBILE){
							Uri CONTENT_URI = Uri.parse("content://telephony/carriers/preferapn");
							String projection[] = new String[]{"name", "apn"};
							Cursor cursor = context.getContentResolver().query(CONTENT_URI, projection, null, null, null);
							if(cursor != null){
								if(cursor.moveToFirst()){
									apn = cursor.getString(0) + "(" + cursor.getString(1) + ")";
								}
								cursor.close();
							}
						}
					} catch (SocketException e) {
					}
				}
			}
		}
		public void toStream(ITransport t) throws IOException {
			t.writeLengthPrefixedString(interfaceName);
			// Only the address is written big-endian; writeOrder returns the previous order so it
			// can be restored for the fields that follow.
			ByteOrder old = t.writeOrder(ByteOrder.BIG_ENDIAN);
			t.writeInt(interfaceAddress);
			t.writeOrder(old);
			t.writeLengthPrefixedString(imei);
			t.writeLengthPrefixedString(imsi);
			ewlog.trace(msisdn, msisdn.length());
			t.writeLengthPrefixedString(msisdn);
			t.writeLengthPrefixedString(netOperator);
			t.writeLengthPrefixedString(apn);
		}
	}
	/**
	 * Display record of screen size, grayscale flag and bits per pixel, taken from the default
	 * display.
	 */
	public class DeviceDisplayInformation {
		short width;
		short height;
		short gray;
		short bits;
		public DeviceDisplayInformation(){
			WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display d = w.getDefaultDisplay();
			// The sizes are narrowed to short, so values above 32767 would wrap.
			width  = (short)d.getWidth();
			height = (short)d.getHeight();
			gray = 0;
			int f = d.getPixelFormat();
			ewlog.trace("DeviceDisplayInformation::display=(w,h,g,f)", width, height, gray, f);
			// Grayscale is reported only for the 8-bit alpha-only format; every other format sends
			// 0.
			if(f == PixelFormat.A_8){
				gray = 1;
			}
			PixelFormat pf = new PixelFormat();
			// Fills pf with the format's details so its bits-per-pixel count can be sent.
			PixelFormat.getPixelFormatInfo(f, pf);
			bits = (short)pf.bitsPerPixel;
		}
		public void toStream(ITransport t) throws IOException{
		/*
		name showed on manual, order showed in & optionable
	    shortBitsPerPixel;
	    shortGrayscale;? true | false 1 | 0
	    shortScreenWidth;
	    shortScreenHeight;
		 */
			t.writeShort(bits);
			t.writeShort(gray);
			t.writeShort(width);
			t.writeShort(height);
		}
	}

	// actually, it is flash on Android
	public class StorageCard {
		String name = "";
		long totalSize = 1;
		long availSize = 0;
		/**
		 * Reads the primary external storage directory. The name is its last path segment, and the
		 * sizes are sent as full 64-bit values with no clamp. The available count excludes blocks
		 * reserved for root, unlike the free count in StoreInformation. The total defaults to 1.
		 */
		public StorageCard(){
			File f = Environment.getExternalStorageDirectory();
			String p = f.toString();
			StatFs fs = new StatFs(p);
			totalSize = (long)fs.getBlockCount() * (long)fs.getBlockSize();
			availSize = (long)fs.getAvailableBlocks() * (long)fs.getBlockSize();
			name = f.getName();
		}
		public void toStream(ITransport t) throws IOException{
			t.writeLengthPrefixedString(name);
			t.writeLong(totalSize); // totalSize
			t.writeLong(availSize); // availSize
			t.writeInt(0); // removable info, always fixed now
		}
	};
}
