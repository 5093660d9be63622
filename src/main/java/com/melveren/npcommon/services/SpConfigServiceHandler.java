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
 * Service layer processing class for SSP provisioning service
 */
public class SpConfigServiceHandler extends ServiceDataHandler {

    /**
     * Provisioning request
     */
    public static final int REQUEST = 0x00;

    /**
     * Provisioning request answer
     */
    public static final int ANSWER = 0x01;

    /**
     * Advance provisioning request
     */
    public static final int REQUEST_ADVANCE = 0x03;

    /**
     * Advance provisioning request answer
     */
    public static final int ANSWER_ADVANCE = 0x02;

    /**
     * Application Management Control provisioning request
     */
    public static final int REQUEST_APP_MGMT = 0x04;

    /**
     * Application Management Control provisioning request answer
     */
    public static final int ANSWER_APP_MGMT = 0x05;

    /**
     * Advance Application Management Control provisioning request
     */
    public static final int REQUEST_ADVANCE_APP_MGMT = 0x07;

    /**
     * Advance Application Management Control provisioning request answer
     */
    public static final int ANSWER_ADVANCE_APP_MGMT = 0x06;
    
    /**
     * Encrypted attachments provisioning request
     */
    public static final int REQUEST_ENCRYPTED_EMAIL_ATTACHMENT = 0x08;
    
    /**
     * Encrypted attachments provisioning request answer
     */
    public static final int ANSWER_ENCRYPTED_EMAIL_ATTACHMENT = 0x09;
    
    /**
     * Branding provisioning request.
     */
    public static final int REQUEST_BRANDING = 0x0A;
    
    /**
     * Branding provisioning request answer.
     */
    public static final int ANSWER_BRANDING = 0x0B;
    
    /**
     * SecureBrowser policies provisioning request.
     */
    public static final int REQUEST_SECURE_BROWSER = 0x0C;

    /**
     * SecureBrowser policies provisioning answer.
     */
    public static final int ANSWER_SECURE_BROWSER = 0x0E;

    /**
     * Maximum command code
     */
    public static final int MAX_CMD_CODE = 0x0E;
    
    /**
     * Filled only by fromByteArray, one entry per decoded record. Entries accumulate across calls.
     */
    private List<SpConfigCommand> cmdList = new ArrayList<SpConfigCommand>();
    private int commandCode;
    private boolean getXmlResult;
    private String query;
    private String answer;
    private long status;

    /**
     * Creates empty handler
     */
    public SpConfigServiceHandler() {
        super(ServicesEnumeration.SP_CONFIG);
    }

    /**
     * Creates service handler for command
     * @param cmd command to be placed on wire
     */
    public SpConfigServiceHandler(SpConfigCommand cmd) {
        this();
        commandCode = cmd.getCommandCode();
        getXmlResult = cmd.isGetXmlResult();
        query = cmd.getQuery();
        answer = cmd.getAnswer();
        status = cmd.getStatus();
        serviceResponseCallback = cmd.getCallback();
    }

    public SpConfigCommand getCommand() {
        // The query is set as a fixed string. Reference is left unset because this handler does
        // not hold one.
        SpConfigCommand cmd = new SpConfigCommand(commandCode);

        cmd.setGetXmlResult(getXmlResult);
        cmd.setQuery(query);
        cmd.setAnswer(answer);
        cmd.setStatus(status);
        return cmd;
    }
    
    public List<SpConfigCommand> getCmdList() {
        return cmdList;
    }

    @Override
    public byte[] toByteArray() throws NPException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        // A client only sends answers and a server only sends requests. Each side accepts just the
        // plain, app-management and encrypted-attachment codes, so the advance, branding and
        // secure-browser codes are refused here.
        if(isClient) {
            if(commandCode != ANSWER &&
                    commandCode != ANSWER_APP_MGMT &&
                    commandCode != ANSWER_ENCRYPTED_EMAIL_ATTACHMENT) {
                throw new NPException("Command code (" + commandCode + ") is incorrect");
            }
            baos.write((byte)commandCode);
            // Client layout is code byte, 4-byte status, answer string.
            Serializer.writeUInt4(baos, status);
            Serializer.writeString(baos, answer);
        }
        else {
            if(commandCode != REQUEST &&
                    commandCode != REQUEST_APP_MGMT &&
                    commandCode != REQUEST_ENCRYPTED_EMAIL_ATTACHMENT) {
                throw new NPException("Command code (" + commandCode + ") is incorrect");
            }
            baos.write((byte)commandCode);
            // Server layout is code byte, a 4-byte flag (1 when an XML result is wanted, otherwise
            // 0), then the query string.
            if(getXmlResult) {
                Serializer.writeUInt4(baos, 0x01L);
            }
            else {
                Serializer.writeUInt4(baos, 0x00L);
            }
    
            // A null or empty query is refused. The bytes already written are dropped along with
            // the stream.
            if(query == null || query.length() == 0) {
                throw new NPException("Request is empty");
            }
    
            Serializer.writeString(baos, query);
        }
        return baos.toByteArray();
    }

    @Override
    public void fromByteArray(Header h, byte[] rawData) throws NPException {
        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        // Reads back-to-back records shaped as code, status and answer on either side, with no
        // check on the code. The status and answer fields end up holding the last record's values.
        while(true) {
            int c = bais.read();
            if(c == -1)
                return;
            commandCode = c;
            SpConfigCommand cmd = new SpConfigCommand(commandCode);
            status = Serializer.readUInt4(bais);
            cmd.setStatus(status);
            answer = Serializer.readString(bais);
            cmd.setAnswer(answer);
            cmdList.add(cmd);
        }
    }

    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        // The size is found by serializing the whole message, so the side and code checks of
        // toByteArray apply here too.
        try {
            return toByteArray().length;
        }
        catch(NPException e) {
            throw new InvalidPacketDataException(e);
        }
    }

    @Override
    public StringBuffer dump(StringBuffer sbuf) {
        sbuf.append(" commandCode: ").append(commandCode);
        if(query != null) {
            sbuf.append("; Query: ").append(query);
        }
        if(answer != null) {
            sbuf.append("; Answer: ").append(answer);
        }
        sbuf.append("; Status: ").append(status);
        return sbuf;
    }
}
