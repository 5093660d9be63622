/*
 * Serializes XML configuration commands for the XML_CONFIG service and parses incoming ones. An
 * outgoing handler is built from one XmlConfigCommand and writes its code, options, XML text and,
 * for the two advance codes, a 4-byte reference. Decoding reads back-to-back commands until the
 * data ends, appending each to cmdList and leaving the handler's own fields set to the last one
 * decoded. The client side may only send answer codes and the other side only non-empty requests.
 */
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

public class XmlConfigServiceHandler extends ServiceDataHandler {
    public static final int REQUEST = 0;
    public static final int ANSWER = 1;
    /**
     * The advance codes (2 and 3) are the only ones that carry the 4-byte reference.
     */
    public static final int REQUEST_ADVANCE = 3;
    public static final int ANSWER_ADVANCE = 2;
    public static final int MAX_CMD_CODE = 3;
    private int commandCode;
    private long options;
    private String xmlContent;
    private List<XmlConfigCommand> cmdList = new ArrayList<>();
    private Long reference;
   
    public XmlConfigServiceHandler() {
        super(ServicesEnumeration.XML_CONFIG);
    }
   
    /**
     * Takes the callback from the command so that the response can be delivered to it.
     */
    public XmlConfigServiceHandler(XmlConfigCommand cmd) {
        this();
        commandCode = cmd.getCommandCode();
        options = cmd.getOptions();
        xmlContent = cmd.getXmlContent();
        serviceResponseCallback = cmd.getCallback();
        reference = cmd.getReference();
    }

    /**
     * Builds a new command from the handler's current fields, which after decoding belong to the
     * last command read; the callback is not copied.
     */
    public XmlConfigCommand getCommand() {
        XmlConfigCommand cmd = new XmlConfigCommand(commandCode);
        cmd.setOptions(options);
        cmd.setXmlContent(xmlContent);
        cmd.setReference(reference);

        return cmd;
    }

    @Override
    public Long getReference() {
        return reference;
    }

    public List<XmlConfigCommand> getCmdList() {
        return cmdList;
    }
   
    @Override
    public byte[] toByteArray() throws NPException {
        // Enforces direction: the client may send only ANSWER or ANSWER_ADVANCE, and the other
        // side only REQUEST or REQUEST_ADVANCE with non-empty XML.
        if(isClient) {
            if(commandCode != ANSWER_ADVANCE && commandCode != ANSWER) {
                throw new NPException("Command code (" + commandCode + ") is incorrect for a client side");
            }
        } else {
            if(commandCode != REQUEST && commandCode != REQUEST_ADVANCE) {
                throw new NPException("Command code (" + commandCode + ") is incorrect for a server side");
            } else {
                if(xmlContent == null || xmlContent.length() == 0) {
                    throw new NPException("Request is empty");
                }
            }
        }
       
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        baos.write((byte) commandCode);
        Serializer.writeUInt4(baos, options); // Sends out 32 bits even if longs are used
        Serializer.writeString(baos, xmlContent);
        if(commandCode == REQUEST_ADVANCE || commandCode == ANSWER_ADVANCE) {
            // A missing reference is sent as 0 so that the advance layout always has its 4 bytes.
            Serializer.writeUInt4(baos, reference != null ? reference : 0);
        }
        return baos.toByteArray();
    }
   
    @Override
    public void fromByteArray(Header h, byte[] rawData) throws NPException {        
        final ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        XmlConfigCommand cmd;
        int c;
       
        // One payload may hold several commands back to back; the loop ends when read returns -1,
        // and entries from earlier calls stay in cmdList.
        while((c = bais.read()) != -1){
            commandCode = c;
           
            cmd = new XmlConfigCommand(commandCode);
           
            options = Serializer.readUInt4(bais);
            cmd.setOptions(options);
            xmlContent = Serializer.readString(bais);
            cmd.setXmlContent(xmlContent);
            // For other codes the handler's reference keeps the value from an earlier command in
            // the same payload.
            if(commandCode == REQUEST_ADVANCE || commandCode == ANSWER_ADVANCE) {
                reference = Serializer.readUInt4(bais);
                cmd.setReference(reference);
            }
            cmdList.add(cmd);
        }
    }
   
    /**
     * Measures by serializing in full, so it throws the same direction and empty-request errors,
     * wrapped as InvalidPacketDataException.
     */
    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        try {
            return toByteArray().length;
        } catch (NPException e) {
            throw new InvalidPacketDataException(e);
        }
    }
   
    @Override
    public StringBuffer dump(StringBuffer sbuf) {
        // Requests print options, answers print the XML and show options as the status, and
        // unknown codes print both.
        switch(commandCode) {
            case REQUEST:
            case REQUEST_ADVANCE:
                sbuf.append(" commandCode: ").append(commandCode);
                sbuf.append("; Options: ").append(options);
            break;
            case ANSWER:
            case ANSWER_ADVANCE:
                sbuf.append(" commandCode: ").append(commandCode);
                if(xmlContent != null) sbuf.append("; Answer: ").append(xmlContent);
                sbuf.append("; Status: ").append(options);
            break;
            default:
                sbuf.append(" commandCode: ").append(commandCode);
                if(xmlContent != null) sbuf.append("; xmlContent: ").append(xmlContent);
                sbuf.append("; Options: ").append(options);
        }
        return sbuf;
    }
}
