/*
 * Records IP packets into a binary trace file in the app's private log directory while debugging
 * is on. setDebug(true, context) opens the file once through the private singleton and writes the
 * global header. After that, each dump appends a 16-byte record header, a fixed 14-byte link
 * header and the packet bytes, then flushes. The stream and flags are static and shared by all
 * callers. dump does nothing while debug is false, and close clears initialized, so a later
 * setDebug(true) reopens and truncates the file.
 */
package com.pelvaro.vpn.log;

import android.content.Context;

import com.pelvaro.vpn.commands.IPPacket;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.logging.Logger;

public final class WiresharkTrace
{
	/**
	 * setDebug reaches the instance method initialize through this single object.
	 */
	private static final WiresharkTrace instance = new WiresharkTrace();
	private static final Logger Log = Logger.getLogger(WiresharkTrace.class.getName());
	/**
	 * Shared by every dump call and null until initialize has opened the file.
	 */
	static BufferedOutputStream out = null;
	/**
	 * Prevents initialize from reopening, and so truncating, the file while it is already open.
	 */
	private static boolean initialized = false;
	private static boolean debug = false;

	/**
	 * Written once at the start of each newly opened trace file, before any packet record.
	 */
	private static final byte[] pcapGlobalHeader = { (byte) 0xa1,
													(byte) 0xb2,
													(byte) 0xc3,
													(byte) 0xd4,
													0x00,
													0x02,
													0x00,
													0x04,
													0x00,
													0x00,
													0x00,
													0x00,
													0x00,
													0x00,
													0x00,
													0x00,
													0x00,
													0x00,
													(byte) 0xff,
													(byte) 0xff,
													0x00,
													0x00,
													0x00,
													0x01, };

	// dummy Ethernet header: fake MAC addresses followed by the IPv4 ethertype
	private static final byte[] macHeader = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 8, 0 };

	FileOutputStream fstream = null;

	private WiresharkTrace()
	{
	}

	public static void close()
	{
		try
		{
			// Cleared before closing, so even a failed close lets the next setDebug(true) open a
			// new file.
			initialized = false;
			out.close();
		}
		catch (IOException e)
		{
			Log.info("Unable to close VPN trace.");
		}
	}

	/**
	 * Synchronized so that records from different threads never interleave within one
	 * header-plus-body pair.
	 */
	public static synchronized void dump(IPPacket ipPacket)
	{
		if (debug)
		{
			try
			{
				int packetLength = ipPacket.getIPPacketLength();
				// Four big-endian ints (seconds, microseconds, captured length, original length)
				// take 16 bytes, plus the 14 link bytes, for 30 bytes in all.
				ByteBuffer packetHeader = ByteBuffer.allocate(16 + macHeader.length);
				Calendar now = Calendar.getInstance();
				int packetTimSec = (int) (now.getTimeInMillis() / 1000);
				int packetTimuSec = now.get(Calendar.MILLISECOND);
				// Only millisecond resolution is available, so for example 437 ms is written as
				// 437000 microseconds.
				packetTimuSec = packetTimuSec * 1000;
				// pcap will ignore MAC header length
				// it will always take 14 so make caplen length
				int caplen = macHeader.length + packetLength;
				// The whole packet is written, so the captured and original lengths are equal; a
				// 60-byte IP packet gives 74 for both.
				int len = caplen;
				packetHeader.putInt(packetTimSec);
				packetHeader.putInt(packetTimuSec);
				packetHeader.putInt(caplen);
				packetHeader.putInt(len);
				packetHeader.put(macHeader);
				out.write(packetHeader.array());
				// The record body is the array returned by DebugPrint over the packet's full IP
				// length.
				out.write(ipPacket.DebugPrint(0, packetLength));
				out.flush();
			}
			catch (IOException e)
			{
				// A failed write drops only this record, and tracing stays enabled.
				Log.info("Unable to dump IP packet.");
			}
		}
	}

	private void initialize(Context context)
	{
		try
		{
			if (!initialized)
			{
				// Uses a fixed name in the same directory as the logger's files. FileOutputStream
				// without append overwrites any earlier trace.
				String traceFileName = context.getDir("CtxLogs", Context.MODE_PRIVATE)
						.getAbsolutePath()
						+ File.separator
						+ "vpntrace.txt";
				fstream = new FileOutputStream(traceFileName);
				out = new BufferedOutputStream(fstream);
				Log.info(traceFileName);
				out.write(pcapGlobalHeader);
				initialized = true;
			}
		}
		catch (IOException e)
		{
			// Turning debug off here stops dump from writing to a stream that never opened.
			debug = false;
			Log.info("Unable to initialize VPN trace.");
		}
	}

	public static void setDebug(boolean a_debug, Context context)
	{
		WiresharkTrace.debug = a_debug;
		// Passing false only stops dump from writing; the open file is left as it is until close
		// is called.
		if (WiresharkTrace.debug)
		{
			instance.initialize(context);
		}
	}
}
