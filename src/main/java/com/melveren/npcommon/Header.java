package com.melveren.npcommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <b>Allows to parse and generate Network Protocol header.
 *<HR><B><U>What is the header :</U></B>
 *<P>A Header is one or two bytes long.
 *<P>The first byte has the following format :
 * <PRE>
 *    7      6      5     4..1     0
 *<P>|------|------|-------|------|------|
 * |Exten-|Check-|Service|  Id  |Comp- |
 * | tion | sum  |       |      | ress |
 *<P>|------|------|-------|------|------|
 * </PRE>
 *<P>If the Extension bit is 0, no second byte is present and the id bits hold the whole identifier.<br>
 *  If it is 1, the id bits hold the 4 most significant bits of the identifier and a second byte follows.
 *<P>The second byte has the following format :
 * <PRE>
 *    7      6..3     2      1      0
 *<P>|------|-------|------|------|------|
 * |Unused|  Id   | Ask  |Count |Unused|
 * |      | LSBs  |count | rcv  |      |
 *<P>|------|-------|------|------|------|
 * </PRE>
 *<P><B><U>how to use the header :</U></B>
 *<P>To create a Header, you have to call one of the following contructors :
 *<ul>
 *<li>public Header() : to create an uncompressed header.
 *<li>public Header(boolean compression) : to create a header with the given compression mode.
 *</ul>
 *<P>The object is considered as a service header if no id is set.
 *<BR>To change the header from service to tunnel, call <I><B>setTunnelId(int tunnelId)</B></I>.
 *<BR>To change the header from tunnel to service, call <I><B>setServiceId(int serviceId)</B></I>.
 *<BR>To ask for a counter to return back with a value, call <i><b>askCounter</b></i>.
 * @see Packet
 */
public class Header {

    /**
     * Largest header is two bytes, which this constant comfortably bounds.
     */
    private static final int MAX_SIZE=8;

    /** The maximum possible id.
     */
    public static final int  MAX_ID=15;

    private static final int HAS_NEXT_BYTE_MASK=0x80;
    private static final int PACKET_TYPE_MASK=0x20;
    /**
     * Id bits are 4..1, so one byte carries ids 0 to 15 (MAX_ID).
     */
    private static final int ID_MASK=0x1E;
    private static final int ID_SHIFT=1;
    private static final int COMPRESSED_MASK=0x01;

    private static final int CHECKSUM_ENABLED_MASK=0x40; 

    /**
     * A fresh header is a service header with id 0 and the checksum bit set.
     */
    private boolean isService=true;
    private boolean hasCheckSum=true;
    private int id=0;
    private boolean isCompressed;
    
    private boolean hasHeaderExtention;
    private boolean askCounter;
    private boolean rcvCounter;

    /** Tell whether the packet is uncounted. This can be set by call to setPacketUncounted
     *  method.
     */
    private Boolean packetUncounted;

    /** Constructor for an empty header object.
    */
    public Header() {
        this(false);
    }

    /** Constructor for an empty header object. Only the compression argument can be set.
     * @param compression <b>true</b> if the body is compressed, <b>false</b> instead.
     */
    public Header(boolean compression) {
        isCompressed=compression;
        hasHeaderExtention=false;
        askCounter=false;
        rcvCounter=false;

        packetUncounted = null;
    }

    /** Returns <I>true</I> if the header belong to a service.
    * @return Boolean value : <I>true</I> if the header comes from a service, or will be generated with the service header format.
    * @see #getServiceId()
    * @see #setServiceId(int)
    * @see #setTunnelId(int)
    */
    public boolean isServiceHeader(){
        return isService;
    }

    /** Returns the service identifier of this header.
     * @return The service identifier    
     * @throws NPException if this is not a service header
     * @see #isServiceHeader() 
     * @see #setTunnelId(int)
     */
    public int getServiceId() throws NPException {
        if(!isServiceHeader()) throw new NPException("Not a service header");
        return id;
    }

    /** Returns the tunnel identifier of this header.
    * @return The tunnel identifier value
    * @throws NPException if this is not a tunnel header
    * @see #isServiceHeader() 
    * @see #setTunnelId(int)
    */
    public int getTunnelId() throws NPException{
        if(isServiceHeader()) throw new NPException("Not a tunnel header");
        return id;
    }

    /** Fill the internal value of the object from values read from the InputStream.
     * @param is Input to read from
     * @return The number of bytes read
     * @exception NPIOException if the stream cannot be read.
     */ 
    int rawInit(InputStream is) throws NPIOException {
        try {
            // A timeout on the first byte is marked as no bytes read, so nothing of the header was
            // consumed. A timeout on the second byte keeps the default and may have consumed one
            // byte.
            int val = Serializer.readByte(is);
            rawInit(val);
        }
        catch (final NPIOTimeoutException toe){
            toe.setNoBytesRead();
            throw toe;
        }

        // The extension bit read from the first byte decides whether a second byte is read.
        if( ! hasHeaderExtention ) return 1;

        int val = Serializer.readByte(is);
        rawInit2(val);

        return 2;
    }

    /** Fill the internal value of the object from a raw value.
     * @param byteval raw value
     */ 
    void rawInit(int byteval){
        // Only the first-byte flags are reset here; askCounter and rcvCounter keep earlier values
        // unless a second byte is parsed.
        hasHeaderExtention=(byteval & HAS_NEXT_BYTE_MASK)!=0; 
        hasCheckSum=(byteval & CHECKSUM_ENABLED_MASK)!=0;
        isService=(byteval & PACKET_TYPE_MASK)!=0;
        isCompressed=(byteval & COMPRESSED_MASK)!=0;

        // Retrieve the ID of the header
        if( hasHeaderExtention )
            id=((byteval&ID_MASK)>>ID_SHIFT)<<4;
        else
            id=(byteval&ID_MASK)>>ID_SHIFT;
    }    

    /** Fill the second part of the header of the raw header
     * @param byteval raw value 
     */ 
    void rawInit2(int byteval){
        // Bits 6..3 are the id's low nibble: 0x2C adds 5 (id 0xD5) and sets askCounter, leaving
        // rcvCounter clear.
        id|=(byteval&0x78)>>3;
        askCounter=(byteval&0x04)!=0;
        rcvCounter=(byteval&0x02)!=0;
    }

   /** Set the header as belonging to a tunnel, whose tunnel identifier is given 
    *  by the parameter
    * @param tunnelId The tunnel identifier.
    * @see #setServiceId(int)
    * @see #isServiceHeader() 
    * @see #getTunnelId()
    */
    public void setTunnelId(int tunnelId){
        // Checked only with assertions enabled; ids above 15 switch to the two-byte form.
        assert tunnelId>=0 && tunnelId<255:"Invalid tunnelId="+tunnelId;
        isService=false;
        id=tunnelId;
        
        computeNeedOfExtension();
    }

    /** Set the header as belonging to a service, whose service identifier is given 
     * @param serviceId The service identifier
     * @see #setTunnelId(int)
     * @see #isServiceHeader() 
     * @see #getServiceId()
     */
    public void setServiceId(int serviceId){
        // Checked only with assertions enabled; service ids always fit the one-byte form.
        assert serviceId>=0 && serviceId<=MAX_ID:"Invalid serviceId="+serviceId;
        isService=true;
        id=serviceId;
        
        computeNeedOfExtension();
    }
    
    private void computeNeedOfExtension(){
        // Must run after every change to id or the counter flags, or write() emits the wrong byte
        // count. Nothing here clears askCounter, so once asked the header stays two bytes.
        hasHeaderExtention = ( askCounter || rcvCounter || id > MAX_ID );
    }

    /** Set the compression mode for this header.
    * @param compressed <b>true</b> if the contents is compressed, <b>false</b> instead.
    */
    public void setCompression(boolean compressed){
        isCompressed=compressed;
    }

    /** Indicate the compression mode.
     * @return <b>true</b> if the body is compressed, <b>false</b> instead.
     */
    public boolean isCompression(){
        return isCompressed;
    }

    /** Set that the transmission of the Packet that use this header require a counter to be returned
     */
    public void askCounter() {
        this.askCounter = true;
        
        computeNeedOfExtension();
    }
    
    /** Return <i>true</i> if the header has a received counter
     */
    public boolean hasRcvCounter() {
        return this.rcvCounter;
    }

    /** Write the bytes of the header into the OutputStream.
     * The data are prepared with the header parameters set
     * by the class constructor or modified through the appropriate methods.
     * @param os The OutputStream on wich the data will be written.
     * @return number of the bytes written
     */
    int write(OutputStream os) throws IOException {
        // Byte count matches what rawInit reads back, since both follow the extension flag.
        os.write(getByteValue());
        if( ! hasHeaderExtention ) return 1;
        os.write(getByteValue2());
        return 2;
    }

    byte getByteValue() {
        // Bits are packed high to low. No extension, checksum, service id 3, uncompressed: 0x66.
        int value = hasHeaderExtention ? 1 : 0; // Extension bit
        value <<= 1;
        value |= hasCheckSum ? 1 : 0;
        value <<= 1;
        value |= isService ? 1 : 0;
        value <<= 4;
        // Only id bits 7..0 are encoded; the high nibble goes here and the low nibble in the
        // second byte.
        if( hasHeaderExtention )
            value |= (id&0xf0)>>4;
        else
            value |= id&0xf;
        value <<= 1;
        value |= isCompressed ? 1 : 0;
        // Value may be negative as a byte; OutputStream.write keeps only the low 8 bits.
        return (byte) value;
    }

    byte getByteValue2() {
        // Bits 7 and 0 are always zero. Id 0xD5 with askCounter gives 0x2C, the value rawInit2
        // parses back to the same fields.
        int value = id&0xf;
        value <<= 1;
        value |= askCounter ? 1 : 0;
        value <<= 1;
        value |= rcvCounter ? 1 : 0;
        value <<= 1;
        return (byte) value;
    }

    /** Indicate whether the packet carries a checksum.
    * @return <B>true</B> if it has a checksum, <b>false</b> instead.
    * @see #setHasChecksum(boolean)
    */
    public boolean hasChecksum(){
        return hasCheckSum;
    }

    public void setHasChecksum(boolean b)
    {
        hasCheckSum = b;
    }

    
    public boolean hasHeaderExtention() {
        return hasHeaderExtention;
    }
    
    /** Tell whether the packet is uncounted (i.e. not indexed)
     * @return true if the information is known, else false
     * @see #isPacketUncounted()
     */
    public boolean isPacketUncountedDefined()
    {
        return this.packetUncounted != null;
    }
    
    /** Tell whether the packet is uncounted (i.e. not indexed)
     * @return true if the packet is uncounted
     * @see #isPacketUncountedDefined()
     */
    public boolean isPacketUncounted()
    {
        // An undefined state counts as not uncounted.
        return isPacketUncountedDefined() && this.packetUncounted;
    }

    /** Set whether the packet is uncounted or not
     * @param b true if the packet is uncounted
     */
    public void setPacketUncounted(boolean b)
    {
        this.packetUncounted = Boolean.valueOf(b);
    }
    
    /** Dump this object into a StringBuffer
     * @param sbuf StringBuffer in which to dump
     * @return StringBuffer parameter
     */
    public StringBuffer dump(final StringBuffer sbuf){
        sbuf.append("Header{");

        sbuf.append(isCompressed ? "compressed," : "uncompressed,");
        sbuf.append(hasCheckSum ? "checksum," : "no checksum,");
        sbuf.append(isService ? "Service=" : "Tunnel=").append(id);

        sbuf.append(askCounter ? ",ask counter," : ",no ask counter,");
        sbuf.append(rcvCounter ? "counter rcv" : "no counter rcv");

        sbuf.append("}");

        return sbuf;
    }
    
    /** @see java.lang.Object#toString */
    @Override
    public String toString(){
        StringBuffer sbuf = new StringBuffer();
        return dump(sbuf).toString();
    }
}
