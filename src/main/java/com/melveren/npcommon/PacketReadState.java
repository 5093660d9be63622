package com.melveren.npcommon;

/**
 * Progress of one moreData read; reset it with startRead before each packet.
 */
public class PacketReadState {
    ReadState readState;
    IPacketIOListener listener;
    int protocolBytes;
    int blockSize;
    byte[] partialReadBuffer; // used only in case we read the packet partially, not the complete packet in a block
    long partialReadChecksum;
    int partialReadBufferPos;
    
    public boolean isComplete() {
        return readState==ReadState.FINISHED;
    }
    /**
     * True while data bytes are still pending.
     */
    public boolean isJustBeforeData() {
        return readState==ReadState.READ_DATA;
    }
    public boolean hasReadBytes() {
        return readState!=ReadState.FINISHED && readState!=ReadState.READ_HEADER1;
    }
}
