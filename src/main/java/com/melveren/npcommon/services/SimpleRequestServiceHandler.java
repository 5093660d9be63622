package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Service layer processing class for Simple Request service
 */
public class SimpleRequestServiceHandler extends ServiceDataHandler {

    /*
     * General command request
     */
    public static final int CMD_REQ = 0x00;

    /**
     * Command execution result and data (ANSWER)
     */
    public static final int CMD_ANSW = 0x01;

    /**
     * Notifications between server and client
     */
    @Deprecated
    public static final int CMD_NOTIFICATION = 0x02;

    /**
     * Get Master Key settings, device ID and license ticket
     */
    public static final int FUNC_GET_MASTER_KEY = 0x01;

    /**
     * Get provisioning image instruction
     */
    public static final int FUNC_GET_PROV_IMAGE = 0x02;

    /**
     * Get and install any APK on device
     */
    public static final int FUNC_INSTALL_APK = 0x03;

    /**
     * Refresh available application list
     */
    public static final int FUNC_REFRESH_APPLICATION_LIST = 0x04;
    
    /**
     * Notifications from client to server and from server to client.
     */
    public static final int FUNC_NOTIFICATION = 0x05;
    
    /**
     * Wrapped software inventory list
     */
    public static final int FUNC_WRAPPED_SOFT_INVENTORY = 0x07;

    /**
     * Get server information
     */
    public static final int FUNC_GET_SERVERINFO = 0x08;
    
    /**
     * Deploy all content
     */
    public static final int FUNC_DEPLOY = 0x09;    

    /**
     * Bounds only the command byte: CMD_REQ, CMD_ANSW and CMD_NOTIFICATION. Function codes travel
     * in their own byte and are not range-checked.
     */
    public static final int MAX_CMD_CODE = 0x02;
    
    public static final int MAX_REQUESTED_ICONS = 10;
    
    /**
     * Filled only by fromByteArray, one entry per decoded command. Entries from every call
     * accumulate.
     */
    private List<SimpleRequestCommand> cmdList = new ArrayList<>();
    private int commandCode;
    private int functionCode;
    private long id;
    private byte[] buffer;
    private long result;

    /**
     * Creates empty handler
     */
    public SimpleRequestServiceHandler() {
        super(ServicesEnumeration.SIMPLE_REQUEST);
    }

    /**
     * Creates service handler for command
     * 
     * @param cmd
     *        command to be placed on wire
     */
    public SimpleRequestServiceHandler(SimpleRequestCommand cmd) {
        this();
        commandCode = cmd.getCommandCode();
        functionCode = cmd.getFunctionCode();
        id = cmd.getId();
        buffer = cmd.getBuffer();
        result = cmd.getResult();
        serviceResponseCallback = cmd.getCallback();
    }

    public List<SimpleRequestCommand> getCmdList() {
        return cmdList;
    }

    @Override
    public byte[] toByteArray() throws NPException {
        ByteArrayOutputStream baos;
        if(commandCode < 0 || commandCode > MAX_CMD_CODE) {
            throw new NPException("Command code (" + commandCode + ") is incorrect");
        }
        baos = new ByteArrayOutputStream(256);
        // Layout is command byte, function byte, 4-byte id, 4-byte buffer length, the buffer
        // bytes, and for CMD_ANSW a trailing 4-byte result. A null buffer is sent as length 0 with
        // no bytes.
        baos.write((byte)commandCode);
        baos.write((byte)functionCode);
        Serializer.writeUInt4(baos, id);
        if(buffer == null) {
            Serializer.writeUInt4(baos, 0L);
        }
        else {
            Serializer.writeUInt4(baos, buffer.length);
            baos.write(buffer, 0, buffer.length);
        }
        if(commandCode == CMD_ANSW) {
            Serializer.writeUInt4(baos, result);
        }
        return baos.toByteArray();
    }

    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        try {
            return toByteArray().length;
        }
        catch(NPException e) {
            throw new InvalidPacketDataException(e);
        }
    }

    @Override
    public void fromByteArray(Header h, byte[] rawData) throws NPException {
        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        // A packet may hold several commands back to back. Decoding ends only when a new command
        // would start at the end of the data, so an empty array yields an empty list.
        while(true) {
            int c = bais.read();
            if(c == -1) {
                return;
            }
            // The commandCode field ends up holding the code of the last command decoded.
            commandCode = c;
            if(commandCode < 0 || commandCode > MAX_CMD_CODE) {
                throw new NPException("Command code (" + commandCode + ") is incorrect");
            }
            SimpleRequestCommand cmd = new SimpleRequestCommand(commandCode);
            // On input, only CMD_REQ and CMD_ANSW carry the function byte and id.
            if(commandCode < CMD_NOTIFICATION) {
                cmd.setFunctionCode(bais.read());
                cmd.setId(Serializer.readUInt4(bais));
            }
            long declaredSize = Serializer.readUInt4(bais);
            // The declared length must fit in the bytes still unread, which bounds the allocation
            // below. With 10 bytes left, a length of 11 is refused.
            if(declaredSize < 0 || declaredSize > bais.available()) {
                throw new NPException("Buffer size (" + declaredSize + ") is incorrect");
            }
            int bufSize = (int)declaredSize;
            byte[] buf = new byte[bufSize];
            bais.read(buf, 0, bufSize);
            cmd.setBuffer(buf);
            if(commandCode == CMD_ANSW) {
                cmd.setResult(Serializer.readUInt4(bais));
            }
            cmdList.add(cmd);
        }
    }

}
