/*
 * Holds the state of one tunnel-management message and converts it to and from its byte form.
 * Callers choose a message kind with one of the setRequest/setResponse methods, which fill the id,
 * name, close reason and request type. toByteArray and fromByteArray then pick the layout from
 * that type and from the inherited isClient flag, so the two sides use different sets of cases.
 * Ids travel as one unsigned byte, with 255 standing for -1. getMaxDataSize repeats the per-type
 * layout to size the payload without building it.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.TunnelRequestType;
import com.melveren.npcommon.TunnelStatusEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class TunnelServiceHandler extends ServiceDataHandler {

    /**
     * -1 means no id is assigned yet; it goes on the wire as byte 255 (-1 & 0xFF) and decoding
     * maps 255 back to -1.
     */
    private int tunnelId = -1;
    private TunnelStatusEnumeration reasonForClose = TunnelStatusEnumeration.UNEXPECTED;
    private String tunnelName;
    private TunnelRequestType requestType;
    private String userName;
    private String password;
    /**
     * Only ASK_REQ_AUTH carries this flag, as a 4-byte integer where any non-zero value reads back
     * as true.
     */
    private boolean zip = true;

    public TunnelServiceHandler() {
        super(ServicesEnumeration.TUNNEL_MANAGEMENT);
    }

    /**
     * Starts a request for a named tunnel; tunnelId stays -1 until a response supplies one.
     */
    public TunnelServiceHandler(String requestedTunnelName) {
        this();
        tunnelName = requestedTunnelName;
        requestType = TunnelRequestType.ASK_REQ;
    }

    public String getTunnelName() {
        return tunnelName;
    }

    public void setTunnelName(String tnlName) {
        tunnelName = tnlName;
    }

    public int getId() {
        return tunnelId;
    }

    /**
     * Only the non-client side checks the range 0..254 here; the client side stores any value, and
     * the check happens later in toByteArray.
     */
    public void setId(int tnlId) throws NPException {
        if(!isClient) validateTunnelId(tnlId);
        tunnelId = tnlId;
    }

    public TunnelStatusEnumeration getReasonForClose() {
        return reasonForClose;
    }

    public void setReasonForClose(TunnelStatusEnumeration rfc) {
        reasonForClose = rfc;
    }

    public TunnelRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(TunnelRequestType type) {
        requestType = type;
    }

    /**
     * Resetting the id to -1 matters on the non-client side, because ASK_REQ there writes the id
     * byte, which becomes 255.
     */
    public void setRequestNewTunnel(String tnlName) throws NPException {
        setTunnelName(tnlName);
        tunnelId = -1;
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setRequestType(TunnelRequestType.ASK_REQ);
    }

    /**
     * Unlike setId, this stores the id without a range check; out-of-range values are cut to their
     * low byte when the message is written.
     */
    public void setRequestNewTunnel(String tnlName, int id) throws NPException {
        setTunnelName(tnlName);
        tunnelId = id;
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setRequestType(TunnelRequestType.ASK_REQ);
    }

    /**
     * Null credentials become empty strings so that toByteArray can call password.getBytes() and
     * getMaxDataSize can size the user name.
     */
    public void setRequestNewTunnelAuth(String tnlName, int id, String userName, String password, boolean zipEnabled) throws NPException {
        setTunnelName(tnlName);
        tunnelId = id;
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
        this.zip = zipEnabled;
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setRequestType(TunnelRequestType.ASK_REQ_AUTH);
    }

    /**
     * A response may carry -1 (no tunnel granted), so it uses the wider range -1..254.
     */
    public void setResponseNewTunnel(int id) throws NPException {
        validateResponseTunnelId(id);
        tunnelId = id;
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setRequestType(TunnelRequestType.ASK_RESP);
    }

    public void setRequestFreeTunnel(int id, String tnlName, TunnelStatusEnumeration reason) throws NPException {
        setId(id);
        setTunnelName(tnlName);
        setReasonForClose(reason);
        setRequestType(TunnelRequestType.FREE_REQ);
    }

    /**
     * The name is cleared because FREE_RESP sends only the id and a zero status byte.
     */
    public void setResponseFreeTunnel(int id) throws NPException {
        setId(id);
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setTunnelName(null);
        setRequestType(TunnelRequestType.FREE_RESP);
    }

    /**
     * Every layout starts with the request type id as one byte; ids are range-checked before
     * anything is written, so a bad id throws instead of producing a partial message.
     */
    @Override
    public byte[] toByteArray() throws NPException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
        int len;
        
        if (isClient) {
            switch (requestType) {
                case ASK_REQ:
                    // On the client side ASK_REQ sends no id byte, only the type and the name.
                    baos.write((byte) (requestType.getId() & 0xFF));
                    Serializer.writeString(baos, tunnelName);
                    break;

                case ASK_RESP:
                    validateResponseTunnelId(tunnelId);
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    Serializer.writeString(baos, tunnelName);
                    break;

                case FREE_REQ:
                    validateTunnelId(tunnelId);
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    Serializer.writeString(baos, tunnelName);
                    Serializer.writeInt4(baos, reasonForClose.getId());
                    break;

                case FREE_RESP:
                    validateTunnelId(tunnelId);
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    // A status byte of 0 follows; the reader rejects any other value.
                    baos.write(0);
                    break;

                case ASK_RESP_EXT:
                    validateResponseTunnelId(tunnelId);
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    Serializer.writeString(baos, tunnelName);
                    Serializer.writeInt4(baos, reasonForClose.getId());
                    break;

                default:
                    throw new InvalidPacketDataException("Invalid tunnel request type");
            }
        } else {
            switch (requestType) {
                // On the non-client side ASK_REQ does include the id, so a fresh request with id
                // -1 sends byte 255.
                case ASK_REQ:
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    Serializer.writeString(baos, tunnelName);
                    break;

                case ASK_RESP:
                    validateResponseTunnelId(tunnelId);
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    Serializer.writeString(baos, tunnelName);
                    break;

                case FREE_REQ:
                    validateTunnelId(tunnelId);
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    Serializer.writeString(baos, tunnelName);
                    Serializer.writeInt4(baos, reasonForClose.getId());
                    break;

                case FREE_RESP:
                    validateTunnelId(tunnelId);
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    baos.write(0);
                    break;

                case ASK_REQ_AUTH:
                    baos.write((byte) (requestType.getId() & 0xFF));
                    baos.write(tunnelId & 0xFF);
                    Serializer.writeString(baos, tunnelName);
                    Serializer.writeString(baos, userName);
                    // The length prefix counts encoded bytes, as the reader expects
                    byte[] b = password.getBytes();
                    len = b.length;
                    Serializer.writeInt4(baos, len);
                    // An empty password sends only the 4-byte length 0 and no bytes; getBytes and
                    // new String on the reading side both use the platform default charset.
                    if (len > 0) {
                        baos.write(b, 0, b.length);
                    }
                    // The flag is sent as a full 4-byte value, 1 for true and 0 for false.
                    Serializer.writeInt4(baos, zip? 1 : 0);
                    break;

                default:
                    throw new InvalidPacketDataException("Invalid tunnel request type");
            }
        }
        return baos.toByteArray();
    }

    /**
     * The first byte selects the request type, and the rest is decoded by the branch for this
     * side; a type that is not handled on this side throws InvalidPacketDataException.
     */
    @Override
    public void fromByteArray(Header h, byte[] rawData) throws NPException {
        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        int ty = bais.read();
        requestType = TunnelRequestType.fromId(ty);
        int id;
        
        if(isClient) {
            switch (requestType) {
                case ASK_RESP:
                    id = bais.read();
                    // 255 is the wire form of -1, so a written -1 round-trips; ASK_RESP accepts
                    // it, while the FREE cases then reject it in validateTunnelId.
                    if(id == 255) id = -1;
                    validateResponseTunnelId(id);
                    tunnelId = id;
                    tunnelName = Serializer.readString(bais);
                    break;

                case FREE_REQ:
                    id = bais.read();
                    if(id == 255) id = -1;
                    validateTunnelId(id);
                    tunnelId = id;
                    tunnelName = Serializer.readString(bais);
                    reasonForClose = TunnelStatusEnumeration.fromId(Serializer.readInt4(bais));
                    break;

                case FREE_RESP:
                    id = bais.read();
                    if(id == 255) id = -1;
                    validateTunnelId(id);
                    tunnelId = id;
                    // If the data ends here, read returns -1, which is non-zero and so also raises
                    // the invalid-status error.
                    int status = bais.read();
                    if (0 != status) {
                        throw new InvalidPacketDataException("Invalid status");
                    }
                    break;

                case ASK_REQ_AUTH:
                    id = bais.read();
                    if(id == 255) id = -1;
                    validateTunnelId(id);
                    tunnelId = id;
                    tunnelName = Serializer.readString(bais);
                    userName= Serializer.readString(bais);
                    // On this side the password is read with readString, not with the
                    // length-plus-bytes form used by the non-client reader.
                    password = Serializer.readString(bais);
                    int zip = (int)Serializer.readUInt4(bais);
                    this.zip = (zip == 0 ? false : true);
                    break;
                
                default:
                    throw new InvalidPacketDataException("Invalid tunnel request type");
            }
        } else {
            switch (requestType) {
                // No id byte is read here, matching the client-side writer; tunnelId keeps its
                // previous value.
                case ASK_REQ:
                    tunnelName = Serializer.readString(bais);
                    break;

                case ASK_RESP:
                    id = bais.read();
                    if(id == 255) id = -1;
                    validateResponseTunnelId(id);
                    tunnelId = id;
                    tunnelName = Serializer.readString(bais);
                    break;

                case FREE_REQ:
                    id = bais.read();
                    if(id == 255) id = -1;
                    validateTunnelId(id);
                    tunnelId = id;
                    tunnelName = Serializer.readString(bais);
                    reasonForClose = TunnelStatusEnumeration.fromId(Serializer.readInt4(bais));
                    break;

                case FREE_RESP:
                    id = bais.read();
                    if(id == 255) id = -1;
                    validateTunnelId(id);
                    tunnelId = id;
                    int status = bais.read();
                    if (0 != status) {
                        throw new InvalidPacketDataException("Invalid status");
                    }
                    break;

                case ASK_RESP_EXT:
                    id = bais.read();
                    if(id == 255) id = -1;
                    validateResponseTunnelId(id);
                    tunnelId = id;
                    tunnelName = Serializer.readString(bais);
                    reasonForClose = TunnelStatusEnumeration.fromId(Serializer.readInt4(bais));
                    break;

                // This reader expects the name directly after the type byte, with no id byte in
                // between.
                case ASK_REQ_AUTH:
                    tunnelName = Serializer.readString(bais);
                    userName= Serializer.readString(bais);
                    long passwordLength = Serializer.readUInt4(bais);
                    // The declared length is checked against the remaining bytes before
                    // allocating; for example, a length of 5 with 3 bytes left throws instead of
                    // creating a short or oversized array.
                    if (passwordLength > bais.available()) {
                        throw new InvalidPacketDataException("Invalid password length: " + passwordLength);
                    }
                    // The cast cannot overflow, because the length has just been shown to be no
                    // larger than available(), which is an int.
                    int len = (int) passwordLength;
                    if (len > 0) {
                        byte [] b = new byte[len];
                        bais.read(b, 0, len);
                        password = new String(b);
                    } else {
                        password = "";
                    }
                    int zip = (int)Serializer.readUInt4(bais);
                    this.zip = (zip == 0 ? false : true);
                    break;
                    
                default:
                    throw new InvalidPacketDataException("Invalid tunnel request type");
            }
        }
    }

    /**
     * Allows -1 as well as 0..254, because a response may report that no tunnel was assigned.
     */
    private static void validateResponseTunnelId(int id) throws InvalidPacketDataException {
        if (id < -1 || id> 254) {
            throw new InvalidPacketDataException("Invalid response tunnel id:"+id);
        }
    }

    /**
     * Accepts 0..254; 255 is reserved as the wire form of -1.
     */
    private static void validateTunnelId(int id) throws InvalidPacketDataException {
        if (id < 0 || id > 254) {
            throw new InvalidPacketDataException("Invalid tunnel id: " + id);
        }
    }

    /**
     * Appends to the buffer after the base dump and returns the same buffer for chaining; the user
     * name is shown only once set, and the compress flag only for ASK_REQ_AUTH.
     */
    @Override
    public StringBuffer dump(StringBuffer sbuf) {
        super.dump(sbuf);
        sbuf.append("{type=").append(requestType);
        sbuf.append(",id=").append(getId());
        sbuf.append(",name=").append(getTunnelName());
        if(userName != null) sbuf.append(",user name=").append(userName);
        if(requestType == TunnelRequestType.ASK_REQ_AUTH) sbuf.append(",compress=").append(zip? 1:0);
        sbuf.append(",close=").append(reasonForClose);
        sbuf.append("}");
        return sbuf;
    }

    /**
     * Adds fixed byte counts to the serialized string sizes for the current request type,
     * mirroring toByteArray without writing anything; only ASK_REQ depends on isClient.
     */
    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        int dataSize = 0;
        switch (requestType) {
            case ASK_REQ:
                // Packet Type, Id (non-client only), Tunnel name
                ++dataSize;
                if (!isClient) ++dataSize;
                dataSize += Serializer.getStringSerializedSize(tunnelName);
                break;

            case ASK_RESP:
                // Packet Type, Id, Tunnel name
                dataSize += 2;
                dataSize += Serializer.getStringSerializedSize(tunnelName);
                break;

            case FREE_REQ:
                // Packet type, id, name, reason for close
                dataSize += 6;
                dataSize += Serializer.getStringSerializedSize(tunnelName);
            break;

            case FREE_RESP:
                //Packet type, id, status
                dataSize += 3;
                break;

            case ASK_RESP_EXT:
                // Packet Type, Id, Tunnel name, reason for close
                dataSize += 6;
                dataSize += Serializer.getStringSerializedSize(tunnelName);
                break;

            case ASK_REQ_AUTH:
                // Packet Type, Id, Tunnel name, user name, password, zip enable
                dataSize += 10;
                dataSize += Serializer.getStringSerializedSize(tunnelName);
                dataSize += Serializer.getStringSerializedSize(userName);
                // Uses encoded byte length, not character count, because that is what is written
                // after the length prefix.
                dataSize += ((password == null || password.length() == 0)? 0 : password.getBytes().length);
                break;
                
            default:
                throw new InvalidPacketDataException("Invalid tunnel request type");
        }
        return dataSize;
    }

    public String getUserName(){
        return this.userName;
    }

    public String getPassword(){
        return this.password;
    }
    
    public boolean getZip(){
        return this.zip;
    }
}
