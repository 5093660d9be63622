package com.pelvaro.vpn.commands;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class DNSPacket extends UDPPacket {

	private static final byte[] pheadOK = { 
		  // -- DNS response OK
		  
		//-123,-128      response flags
		//0,1            Number of questions
		//0,1            Number of answers
		//0,0,           Number of resource records
		//0,0,           Number of resource records
		//
		   -123 ,-128,       // response flags
			 0,  1, 
		     0,1,
			 0,0,
			 0,0
		};

		// - only for A records
		//-64,12,        Resource name pointer
		//0,1,           A record
		//0,1,           Class IN
		//0,0,14,16      TTL
		//0,4,           Length
		//0,0,0,0        Address, filled in later
		private static final byte[] ptailOK = {
				   -64,12,
					0,1, 
			        0,1,
					0,0,14,16,
					0,4,
					0,0,0,0

		}; 

		private static final byte[] pheadERR = {
		  // Response flag set, RCODE 3 (name error)
	    -128,3,
		0,1,            
		0,0,            
		0,0,            
		0,0
		};
	
	private static final Logger Log = Logger.getLogger(DNSPacket.class
			.getName());
	
	/**
	 * 
	 * @param arrPkt : Request that reached DNS Server
	 * @param hostFound  Response that we got from DNS Server
	 * @return  : Response that original requester will understand
	 */
	public static byte[] createDnsResponseOK(UDPPacket arrPkt, byte[] hostFound) {

		final int qLen = questionEnd(arrPkt);
		byte[] responseBuffer = new byte[qLen
				+ ptailOK.length];
		int uOffset = 0;

		// Copy the transaction ID, the header and the question of the request
		System.arraycopy(arrPkt.getData(), arrPkt.getUdpDataoffset(),
				responseBuffer, uOffset, qLen);

		// Overwrite the header after the 2-byte transaction ID
		int uCurLen = uOffset + 2;
		System.arraycopy(pheadOK, 0, responseBuffer,uCurLen, pheadOK.length);
		
		// add the pointer data
		uCurLen = qLen;
		System.arraycopy(ptailOK, 0, responseBuffer, uCurLen, ptailOK.length);

		/* Response Data*/
		uCurLen += (ptailOK.length -4) /* 4 Bytes of the extra response is set below*/;
		System.arraycopy(hostFound, 0, responseBuffer, uCurLen, hostFound.length);

		return responseBuffer;
	}
	
	/**
	 * Create an error packet for sending back. The transaction ID of the original request is kept. 
	 * @param arrPkt
	 * @return
	 */
	public static byte[] createDnsResponseERR(UDPPacket arrPkt) {

		int skipByte = 2;
		byte[] responseBuffer = new byte[arrPkt.getUDPPacketByteLength()
				- 8];
		int uOffset = 0;

		System.arraycopy(arrPkt.getData(), arrPkt.getUdpDataoffset(), responseBuffer,
				uOffset, responseBuffer.length);

		System.arraycopy(pheadERR, 0, responseBuffer, skipByte, pheadERR.length);
		return responseBuffer;
	}
	
	private static int questionEnd(UDPPacket pkt) {
		final byte[] d = pkt.getData();
		final int off = pkt.getUdpDataoffset();
		final int len = pkt.getUDPPacketByteLength() - 8;
		int pos = 12;
		while (pos < len && d[off + pos] != 0) {
			pos += (d[off + pos] & 0xFF) + 1;
		}
		return Math.min(pos + 5, len);
	}

	private boolean isARecord=false;
	
	public void setDNSTYPE(boolean isARecord){
		this.isARecord=isARecord;
	}
	
	public boolean isARecord(){
		return this.isARecord;
	}
	
	
	public String parseDomain(){
		String domain = null;
		final byte[] pktB=this.getData();
		final int uOffset=this.getUdpDataoffset();
		if (uOffset < 0 || uOffset + 5 >= pktB.length) {
			return null;
		}
		short qr = (short) (pktB[uOffset + 2] & 0xF8);
		if (qr == 0) {
			short type = (short) pktB[uOffset + 5];
			if (type == 1) {
				domain = decodeDnsName(pktB, uOffset);
			}
		} else {
			// Not a question
		}
		
		return domain;
	}
	/**
	 * Decode Domain name out of DNS Packet Get the host name in dotted format.
	 * Returns null unless the query type is 1 (A) or 255 (any).
	 * 
	 * @param pktB
	 *            data buffer
	 * @return domain in dotted format
	 */
	private String decodeDnsName(byte[] pktB, int offset) {
		short pos = 12;
		final int end = Math.min(pktB.length, offset + getUDPPacketByteLength() - 8);

		String dName = "";
		
		while (offset + pos < end && pktB[offset + pos] != 0) {
			byte len = (byte) (pktB[offset + pos]);
			int nLen = len;
			pos++;
			if(dName.length()+nLen>256){
				return null;
			}
			if (nLen > end - offset - pos) {
				return null;
			}
			while (nLen > 0) {
				dName = dName + (char) pktB[offset + pos];
				pos++;
				nLen--;
			}

			dName = dName + ".";
		}
		if (offset + pos + 2 >= end || dName.length() == 0) {
			return null;
		}
		dName=dName.substring(0, dName.length()-1);
		short type = (short) ((short) pktB[offset + pos + 1] << (short) 8);
		type = (short) (type | (pktB[offset + pos + 2] & 0xFF));
		Log.info("DNS name:" + dName+ " type " + type);
		if( type==1||type==255){

		}else{
			dName=null;
		}

		return dName;
	}

	
	public Integer getTransactionID(){
		return ((this.getData()[this.getUdpDataoffset()] & 0xFF) << 8) + (this.getData()[this.getUdpDataoffset()+1] & 0xFF);
	}
	
	public void setARecordQuery(String query){
		this.mDnsQuery=query;
	}
	
	private String mDnsQuery;

	public String getARecordQuery() {
		if (isARecord){
			return mDnsQuery;
		}
		else {
			return null;
		}
	}

	public void formDNSResponse(int sourceAddress, int destAddress,
			short sourcePort, short destPort, int uId, byte[] data) {
		initUDPPacket(sourceAddress, destAddress, sourcePort, destPort, uId);

		setData(ByteBuffer.wrap(data), 0, data.length);

		computeUDPChecksum(true);
		computeIPChecksum(true);
	}

	
}
