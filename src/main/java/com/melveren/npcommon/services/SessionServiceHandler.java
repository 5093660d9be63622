package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Implements the session service of the protocol.
 * 
 */
public class SessionServiceHandler  extends  ServiceDataHandler
{

	/**
	 * Codes 0..4 share the packet-counter layout on the wire, while 5, 6 and 7 carry strings
	 * instead.
	 */
	public static final int CertificateInstallation = 5;
	public static final int CredentialsRefused = 4;
	public static final int CloseConnection = 2;

	public static final int ResumeRequestType 		= 0;
	public static final int ResumeResponseType 		= 1;
	public static final int CloseToResume 			= 3;
	public static final int CSRRequest				= 6;
	public static final int CSR						= 7;
	/**
	 * isCommandCodeValid accepts only MIN..MAX, so a new code must stay inside this range or widen
	 * it.
	 */
	public static final int MAX_COMMAND_CODE		= 7;
	public static final int MIN_COMMAND_CODE		= 0;
	
	private String csr;
	private String strongId;
	
	private String certificate;
	
	public SessionServiceHandler()
	{
		super(ServicesEnumeration.SESSION_MANAGEMENT);
	}
	
	/**
	 * @return the certificate
	 */
	public String getCertificate() {
	    return certificate;
	}

	/**
	 * @param certificate the certificate to set
	 */
	public void setCertificate(String certificate) {
	    this.certificate = certificate;
	    // Setting the certificate also switches the command code. Whichever of setCertificate,
	    // setCSR and setCSRRequest is called last decides what is sent.
	    commmandCode = CertificateInstallation;
	}
	
	/**
	 * @return the certificate signing request
	 */
	public String getCSR() {
		return csr;
	}

	/**
	 * @param csr the certificate signing request to set
	 */
	public void setCSR(String csr) {
		this.csr = csr;
		commmandCode = CSR;
	}

	public void setCSRRequest(String sId) {
		this.strongId = sId;
		commmandCode = CSRRequest;
	}
	/**
	 * @return the strongId
	 */
	public String getStrongId() {
		return strongId;
	}

	/**
	 * @param strongId the strongId to set
	 */
	public void setStrongId(String strongId) {
		// Unlike setCSRRequest, this leaves the command code unchanged.
		this.strongId = strongId;
	}
	
	/**
	 * The client requires to close the connection to disconnect the device.
	 */
	public void setPacketConnClose() {
		setCommandCode(CloseConnection);
	    // Both counters are reset, so the close record goes out with zero in each.
	    setNbPacketReceived(0);
	    setNbPacketSent(0);
	}
	
	/** Number of packets received by the device */
	private int nbPacketReceived;
	/** Command received from the client */
	private int commmandCode;
	/** Number of packets sent by the device */
	private int nbPacketSent;

	/**
	 * Get the total number of packets received by the device.
	 * 
	 * @return total number of packets sent to the device
	 */
	public int getNbPacketReceived() {
	    return nbPacketReceived;
	}
	
	/**
	 * Set the total number of packets sent to the client
	 * @param nbPacketReceived total number of packets sent to the client
	 */
	public void setNbPacketReceived(int nbPacketReceived) {
	    this.nbPacketReceived = nbPacketReceived;
	}

	/**
	 * Get the command code sent by the client
	 * @return packet resume type
	 */
	public int getCommandCode() {
	    return commmandCode;
	}
	
	/**
	 * Set the command code sent by the client
	 * 
	 * @param resumeType packet resume type
	 */
	public void setCommandCode(int resumeType) {
	    this.commmandCode = resumeType;
	}

	/**
	 * Get the total number of packets sent by the device.
	 * 
	 * @return total number of packets sent by the device
	 */
	public int getNbPacketSent() {
	    return nbPacketSent;
	}
	
	/**
	 * Set the total number of packets sent by the device
	 * @param nbPacketSent total number of packets sent by the device
	 */
	public void setNbPacketSent(int nbPacketSent) {
	    this.nbPacketSent = nbPacketSent;
	}

	/**
	 * The device requires to close the connection and resume an existing session later.
	 */
	public void closeToResume() {
		setCommandCode(CloseToResume);
	    setNbPacketReceived(0);
	    setNbPacketSent(0);
	}

	/**
	 * The credential are not accepted.
	 */
	public void credentialsRefused(){
		setCommandCode(CredentialsRefused);
	    setNbPacketReceived(0);
	    setNbPacketSent(0);
	}

	@Override
	public byte[] toByteArray() throws NPException
	{
		// 9 bytes fits the counter layout: one code byte plus two 4-byte counts.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(9);
		
		if (!isCommandCodeValid(commmandCode))
			throw new NPException("The command code is incorrect");
		switch (commmandCode) {
		    /**
		     * Request for the CSR to be signed by the server
		     */
			case CSR:
			    if (this.getCSR() == null) {
			    	throw new NPException("Null CSR");
			    }
				baos.write((byte)  commmandCode);
				// A missing strong id is sent as an empty string rather than rejected.
				Serializer.writeString(baos, (this.getStrongId() == null) ? "" : this.getStrongId());
				Serializer.writeString(baos, this.getCSR());
				break;
			case CSRRequest:
				baos.write((byte)  commmandCode);
				Serializer.writeString(baos, (this.getStrongId() == null) ? "" : this.getStrongId());
				break;
            case CertificateInstallation:
                if (this.getCertificate() == null) {
                	throw new NPException("Null certificate");
                }
                baos.write((byte)  commmandCode);
                Serializer.writeString(baos, this.getCertificate());
                break;
            default:
    			baos.write((byte)  commmandCode);
			    // The sent count comes before the received count, and fromByteArray reads them in
			    // the same order.
			    Serializer.writeInt4(baos, this.getNbPacketSent());
			    Serializer.writeInt4(baos, this.getNbPacketReceived());
			    break;
		}
		return baos.toByteArray();
	}

	private static boolean isCommandCodeValid(int ty) {
	    return (ty >= MIN_COMMAND_CODE && ty <= MAX_COMMAND_CODE);
	}


	@Override
	public void fromByteArray(Header h, byte[] rawData) throws NPException
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
	    // Empty data reads -1 here, which then fails the range check below.
	    int ty = bais.read();
	    
	    if (!isCommandCodeValid(ty))
	        throw new NPException("The command code is incorrect");

	    // Set before the switch; setCSR and setCertificate below set the same code again.
	    setCommandCode(ty);
	    switch (ty) {
	    case CSR:
            this.setStrongId(Serializer.readString(bais));
            this.setCSR(Serializer.readString(bais));
            if (this.getCSR() == null) {
            	throw new NPException("No CSR.");
            }
            break;
	    case CSRRequest:
	    	this.setStrongId(Serializer.readString(bais));
	    	break;
	    case CertificateInstallation: 
	        this.setCertificate(Serializer.readString(bais));
	        if (this.getCertificate() == null) {
	        	throw new NPException("No Certificate.");
	        }
	        break;
	    default:
    	    int nbPacket = Serializer.readInt4(bais);
        	this.setNbPacketSent(nbPacket);
    	    nbPacket = Serializer.readInt4(bais);
    	    this.setNbPacketReceived(nbPacket);
    	    break;
	    }
	}	

	@Override
	public StringBuffer dump(StringBuffer sbuf)
	{	
        super.dump(sbuf);
        // Only codes 0..4 print their counters. The string-carrying codes show just the service
        // type.
        if (CertificateInstallation > this.getCommandCode()) {
            sbuf.append("{resumetype=").append(this.commmandCode);
            sbuf.append(",nb_packet_sent=").append(this.nbPacketSent);
            sbuf.append(",nb_packet_received=").append(this.getNbPacketReceived());
            sbuf = sbuf.append("}");
        }
        return sbuf;
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException
	{
	    if (!isCommandCodeValid(this.getCommandCode())) {
	        // An invalid code gives size 0 instead of an exception; toByteArray is what rejects
	        // it.
	        return 0;
	    }
	    if (CertificateInstallation == this.getCommandCode()) {
	        return Serializer.getStringSerializedSize(this.getCertificate()) + 1;
	    }
	    if (CSR == this.getCommandCode()) {
	    	return Serializer.getStringSerializedSize(this.getStrongId()) + Serializer.getStringSerializedSize(this.getCSR()) + 1;
	    }
	    if (CSRRequest == this.getCommandCode()) {
	    	return Serializer.getStringSerializedSize(this.getStrongId()) + 1;
	    }
	    // Codes 0..4 end up here: 4 + 4 + 1 = 9 bytes.
	    return (CertificateInstallation == this.getCommandCode()) ? (Serializer.getStringSerializedSize(this.getCertificate()) + 1) : (4 + 4 + 1);
	}
}
