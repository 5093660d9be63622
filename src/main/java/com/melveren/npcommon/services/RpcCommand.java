/*
 * Holds the fields of one RPC message. The command code is fixed when the object is built, the
 * other fields are filled in through setters, and newServiceHandler turns the message into an
 * RpcServiceHandler.
 */
package com.melveren.npcommon.services;

/**
 * Represents an RPC command message
 */
public class RpcCommand extends CommandMessageBase<RpcServiceHandler> {

    /** The command code of this message */
    private final int commandCode;
    /**
     * No setter checks the command code, so any field can be set on a message of any code.
     */
    private String libraryPath;
    private String functionName;

    // For buffer request command code
    private long bufferLength;
    /**
     * Stored apart from bufferLength; nothing here keeps bufferLength equal to buffer.length.
     */
    private byte[] buffer;
    private int continuation;
    private long status;

    // For end request command code
    private long functionReturn;

    /**
     * The command code is final, so a message of another kind needs a new object.
     */
    public RpcCommand(int commandCode) {
        this.commandCode = commandCode;
    }


    public int getCommandCode() {
        return commandCode;
    }
    public String getLibraryPath() {
        return libraryPath;
    }
    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }
    public String getFunctionName() {
        return functionName;
    }
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
    public long getBufferLength() {
        return bufferLength;
    }
    public void setBufferLength(long bufferLength) {
        this.bufferLength = bufferLength;
    }
    public byte[] getBuffer() {
        return buffer;
    }
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
    public int getContinuation() {
        return continuation;
    }
    public void setContinuation(int continuation) {
        this.continuation = continuation;
    }
    public long getStatus() {
        return status;
    }
    public void setStatus(long status) {
        this.status = status;
    }
    public long getFunctionReturn() {
        return functionReturn;
    }
    public void setFunctionReturn(long functionReturn) {
        this.functionReturn = functionReturn;
    }


    @Override
    public RpcServiceHandler newServiceHandler() {
        // Each call creates a new handler from this message, so handlers are not shared between
        // calls.
        return new RpcServiceHandler(this);
    }
}
