package com.melveren.npcommon;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * This class represents a base packet implementation.
 *
 * Data have to be serialized by a IPacketDataHandler
 * It is then completed by a header and a 4 bytes CRC
 * @see IPacketDataHandler
 * @see Header
 *
 */
public class Packet {

    /******** LOGGING */
    private static Logger logger = Logger.getLogger(Packet.class.getName());



    /******** TUNING */

    /**
     * The protocol counter is only asked for every ASK_COUNTER_PERIODE packet
     */
    private static int ASK_COUNTER_PERIODE = 20;

    /**
     * The largest data size the 3 bytes data size field can hold
     */
    private static final int MAX_DATA_SIZE = 16777215;

    /******** DATA MEMBERS */

    /** the corresponding service handler */
    private IPacketDataHandler dataHandler;

    /** the packet header */
    private final Header header;

    /** by default, the checksum is valid only once. This boolean is used to know if it has been computed */
    private boolean checkSumComputed;

    /** The checksum, computed by the crc32 when used */
    private CRC32 checkSum;

    /** This is the index of the packet (packet #1, packet #120923) */
    private long packetIndex;
    
    /** The receive counter read from the packet, -1 until one has been read */
    private long rcvCounter;

    /** The data size */
    private int size;

    /** the cached maximum packet size, -1 until computed */
    private int maxDataSize;

    /** This is the reference of an attached object */
    private Object attachment;



    /******** CREATION */

    /**
     * Create a new packet to send through the network.
     *
     * @param h Packet header, can be null if the default one is wanted
     * @param idata data + data handler, can not be null even if many operation cannot be done in that case
     */
    public Packet(Header h, IPacketDataHandler idata){
        checkSumComputed=false;
        if (h==null) {
            header=new Header();
        } else {
            header=h;
        }
        // The header must be assigned before this call, because the handler writes its fields into
        // it.
        setDataHandler(idata);
        // -1 marks the cached maximum size as not yet computed; see getMaxPacketSize.
        maxDataSize=-1;
        // With index -1 no counter is asked for on write, since -1 % ASK_COUNTER_PERIODE is -1,
        // not 0.
        packetIndex=-1;
        rcvCounter=-1;
        attachment=null;
    }

    /**
     * Create a new packet with a default header
     *
     * @param idata data + data handler
     * @see #Packet(Header,IPacketDataHandler)
     */
    public Packet(IPacketDataHandler idata) {
        this(null,idata);
    }

    /**
     * Return the header.
     * @return the header used
     */
    public Header getHeader() {
        return header;
    }

    /**
     * @return the size of the data
     */
    public int getSize(){
        return size;
    }

    /**
     * @see #setPacketIndex
     * @return the index of the packet
     */
    public long getPacketIndex() {
        return packetIndex;
    }

    /**
     * Sets an object to this packet.
     *
     * @param attachment the object to be attached to the packet.
     */
    public void attach(Object attachment) {
        this.attachment = attachment;
    }

    /**
     * Returns the object attached to the packet.
     *
     * @return the object attached to the packet.
     */
    public Object getAttachment() {
        return attachment;
    }

    /**
     * internal set. update the header data from the handler
     * @param idata the data handler
     */
    private void setDataHandler(IPacketDataHandler idata) {
        dataHandler = idata;
        if (idata != null) {
            idata.updateHeader(header);
        }
    }
    /**
     * @return the data handler
     */
    public IPacketDataHandler getDataHandler(){
        return dataHandler;
    }

    /**
     * Get the allocated size for a packet.
     * @return The maximum packet data size handled by the packet plus room for the checksum and the counter, or 0 if unknown.
     */
    public int getMaxPacketSize(){
        IPacketDataHandler ipdh = getDataHandler();
        if (ipdh != null) {
            if (maxDataSize != -1) {
                return maxDataSize;
            }

            // The 8 extra bytes are the 4-byte CRC and the 4-byte counter, e.g. a handler maximum
            // of 1000 gives 1008. A failure leaves the cache at -1 and returns 0, so the handler
            // is asked again on the next call.
            try {
                maxDataSize = ipdh.getMaxDataSize()
                + 8; // room for the checksum and the counter, even if they are not used
                return maxDataSize;
            } catch (InvalidPacketDataException e) {
            }
        }
        return 0;
    }

    /**
     * Sets the packet data
     *
     * @param idata The new packet data and its handler.
     * @throws NPException
     *
     */
    public void setData(IPacketDataHandler idata) throws NPException {
        setDataHandler(idata);
        // Clears the cached CRC so a later dump or write does not show the value computed for the
        // previous data.
        if (header.hasChecksum()) {
            getCheckSum().reset();
            checkSumComputed=false;
        }
    }

    /****** SERIALIZATION CODE */

    protected void onBeforeWrite() throws IOException {
    }

    protected void onAfterRead() throws IOException {
    }

    /**
     * Deflates at the best level. Returns null as soon as the output reaches the input size, e.g.
     * 100 input bytes giving 100 or more compressed bytes, so the caller sends the data raw. end()
     * frees the native deflater state on every path, including that early return.
     */
    private static byte[] compress(byte[] data) {

        int blockSize = 0;

        Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

        try{
            compressor.setInput(data, 0, data.length);
            compressor.finish();
            byte[] buf = new byte[1024];

            while (!compressor.finished()){
                int count = compressor.deflate(buf);
                blockSize += count;
                if (blockSize >= data.length) {
                    return null;  // compression is not reducing data size, return null and send uncompressed data.
                }
                bos.write(buf, 0, count);
            }
        }finally{
            compressor.end();
        }
        return bos.toByteArray();
    }

    /**
     * Inflates data, refusing truncated input and any output above MAX_DATA_SIZE (2^24-1, the
     * largest value of the 3-byte size field), so a small block cannot expand without bound.
     */
    private static byte[] uncompress(byte[] data) throws IOException{

        Inflater decompressor = new Inflater();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

        try{
            decompressor.setInput(data);
            byte[] buf = new byte[1024];
            int total = 0;
            try{
                while (!decompressor.finished()){
                    int count = decompressor.inflate(buf);
                    // Without this check a truncated or dictionary-needing stream makes inflate
                    // return 0 forever and the loop never ends.
                    if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                        throw new IOException("Truncated compressed data");
                    }
                    total += count;
                    if (total > MAX_DATA_SIZE) {
                        throw new IOException("Invalid uncompressed data size");
                    }
                    bos.write(buf, 0, count);
                }
            } catch (DataFormatException e) {
                // DataFormatException is wrapped so callers only handle IOException; the original
                // stays as the cause.
                IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe; 
            }
        }finally{
            decompressor.end();
        }
        return bos.toByteArray();
    }

    /**
     * The count flag passed to the listener is false unless the header defines it, in which case
     * it is the negation of isPacketUncounted.
     */
    public void writeUncounted(OutputStream os, IPacketIOListener listener) throws IOException {
        realWrite(os, listener, (getHeader().isPacketUncountedDefined()?(!getHeader().isPacketUncounted()):false));
    }

    /**
     * Same as writeUncounted, but the count flag defaults to true when the header does not define
     * it.
     */
    public void writeCounted(OutputStream os, IPacketIOListener listener) throws IOException {
        realWrite(os, listener, (getHeader().isPacketUncountedDefined()?(!getHeader().isPacketUncounted()):true));
    }

    /**
     * Sends the binary version of the packet through the output stream
     *
     * <p>
     * Sends the header, checksum, size and data, all formatted.
     * Compression is dropped if it does not reduce the data size.
     *
     * @param os The stream os which the packet will be send.
     * @param listener The listener that should be notified when a packet is sent.
     * @throws IOException if anything wrong occurs while writing to the given output stream, or if the data size is invalid.
     */
    private void realWrite(OutputStream os, IPacketIOListener listener, boolean countPacket) throws IOException {

        // Forces a fresh CRC; a cached value may belong to earlier data.
        checkSumComputed=false;

        byte[] data;
        try {
            // The handler updates the header before serializing, so header flags match the data
            // about to be sent.
            dataHandler.updateHeader(header);
            data = dataHandler.toByteArray();
        } catch (NPException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        // A null array is sent as an empty packet.
        size = data != null ? data.length : 0;

        onBeforeWrite();

        // An empty packet carries no checksum field.
        if (size == 0)
            header.setHasChecksum(false);

        //don't compress packets smaller than 20 bytes
        if (size < 20)
            header.setCompression(false);

        byte[] packetData;
        int blockSize;

        // The compression flag is cleared in the header before header.write, so the receiver never
        // inflates data that was sent raw.
        if (header.isCompression()) {
            byte[] packetDataTest = Packet.compress(data);
            if (packetDataTest == null) {
                //compression is not working
                header.setCompression(false);
                packetData = data;
                blockSize = size;
            } else {
                blockSize = packetDataTest.length;
                packetData = packetDataTest;
            }
        } else {
            packetData = data;
            blockSize = size;
        }

        // Packets with index 0, 20, 40... ask the peer for its counter; the default index -1 never
        // matches.
        if((getPacketIndex()%ASK_COUNTER_PERIODE)==0)
            header.askCounter();
        int protocolBytes = 0;
        // Wire order: header, optional 4-byte CRC, 3-byte size, data. read and moreData expect the
        // same order.
        protocolBytes += header.write(os);
        // Write checksum if needed
        if (header.hasChecksum()) {
            // The CRC covers the bytes as sent, i.e. after compression; packetCompleted checks it
            // before inflating.
            long crcValue = updateCheckSum(packetData, 0, blockSize);
            Serializer.writeUInt4(os, 0xFFFFFFFFL & crcValue);
            protocolBytes += 4;
        }
        // Write 3bytes data size
        if (blockSize < 0 || blockSize > MAX_DATA_SIZE)
            throw new IOException("Invalid data size");
        // Only sizes 0..16777215 fit in the 3-byte field.
        Serializer.writeInt3(os, blockSize);
        protocolBytes += 3;

        // Write data
        if (blockSize != 0) {
            os.write(packetData, 0, blockSize);
        }
        // Notify listener that a packet has been sent
        if (listener != null)
            listener.onPacketSent(this, protocolBytes + blockSize, size, protocolBytes,countPacket);
    }


    /**
     * Do the same thing as the other read method, but without a listener.
     * @param is stream
     * @throws IOException
     * @throws NPIOException
     */
    public void read(InputStream is) throws IOException,NPIOException {
        logger.d("Uncounted packet read");
        read(is, null);
    }

    /**
     * A blocking method to read a datagram packet from a stream
     * 
     * @param is the stream we read from
     * @param listener the listener to fire events to
     * @return the number of bytes read from the socket
     * @throws IOException
     * @throws NPIOException
     */
    public int read(InputStream is, IPacketIOListener listener) throws IOException,NPIOException {
        // size stays 0 if reading fails before the packet is complete.
        size = 0;
        int protocolBytes = 0; // all bytes except data

        // Blocks until the whole packet is read; fields come in the order realWrite writes them.
        protocolBytes += header.rawInit(is);
        long dataChkSum;

        if (header.hasChecksum()) {
            dataChkSum = Serializer.readUInt4(is);
            protocolBytes += 4;
        } else {
            dataChkSum = 0; // dummy
        }

        int blockSize = Serializer.readInt3(is);
        protocolBytes += 3;

        // Reading rejects sizes above 65535, although the field can hold up to 16777215.
        if (blockSize < 0 || blockSize > 65535)
            throw new NPIOException("Invalid packet data size " + blockSize + " ; header: " + header);

        // The receive counter, when present, follows the size and precedes the data; it is not
        // covered by the CRC.
        if (header.hasRcvCounter()) {
            rcvCounter = Serializer.readUInt4(is);
            protocolBytes += 4;
        }

        // Counts wire bytes, so it uses the possibly compressed block size.
        int bytesRead = protocolBytes + blockSize;
        byte[] data=null;
        if (blockSize != 0) {
            int offset=0;
            data = new byte[blockSize];
            // A stream may return fewer bytes than asked for, so the loop continues until the
            // block is full; a read of 0 or end of stream aborts the packet.
            do {
                int available = blockSize - offset;
                try {
                    int readCount = is.read(data, offset, available);
                    if (readCount <= 0) {
                        throw new NPSocketAbortException("end of stream");
                    }
                    offset += readCount;
                } catch (IOException ioe) {
                    NPIOException.rethrow(ioe);
                    break;
                }
            } while (offset<blockSize);
        }

        // size becomes the uncompressed data size.
        size = packetCompleted(protocolBytes, dataChkSum, data, listener);
        return bytesRead;
    }

    /**
     * Starts reading the packet in a "partial" way : feed the available bytes with moreData(), and
     * when PacketReadState.isComplete() returns true, the packet has been read.
     * 
     * Usage:
     * <code>
     * PacketReadState prs = startRead();
     * ...
     * moreData(prs,....);
     * ...
     * moreData(prs,....);
     * ...
     * if (prs.isComplete()) {...get it...}
     * </code>
     * 
     * @return a new read state
     */
    public static PacketReadState startRead() {
        return startRead(null,null);
    }

    /**
     * Resets an existing PacketReadState for a new read, or creates one if none is given.
     * @param listener the listener to fire "packet received" events to
     * @param prs the state to reuse, may be null
     * @return the read state
     */
    public static PacketReadState startRead(IPacketIOListener listener,PacketReadState prs) {
        // A state can be reused across packets; every field is reset so nothing from the earlier
        // packet leaks into the new one.
        if (prs==null)
            prs = new PacketReadState();
        prs.protocolBytes=0;
        prs.blockSize=0;
        prs.partialReadChecksum=0;
        prs.listener=listener;
        prs.readState=ReadState.READ_HEADER1;
        // The 4 scratch bytes hold the checksum, size or counter fields while they arrive in
        // pieces. The data phase replaces this buffer and dispatch sets it to null, so it is
        // reallocated here.
        if (prs.partialReadBuffer == null) {
            prs.partialReadBuffer=new byte[4];
        }
        prs.partialReadBufferPos=0;
        return prs;
    }

    /**
     * User side : an easy way to give correct informations to the moreData() function when what
     * we read from is a stream
     * @return a buffer without a stream, to be set with setInputStream()
     */
    public static InputStreamByteBuffer makeInputStreamBuffer() {
        return new InputStreamByteBuffer(null);
    }

    /**
     * Adapts a blocking InputStream for moreData. Until the first get, available() reports at
     * least 1, so moreData is not stopped by a stream that reports 0 before anything has been
     * read; that get then blocks.
     */
    public static class InputStreamByteBuffer implements IByteBuffer {
        private InputStream inputStream;
        // reports one byte as available until the first read, even if the stream reports none
        private boolean fixTomcatAvailable;

        public InputStreamByteBuffer(InputStream is) {
            this.inputStream = is;
            this.fixTomcatAvailable=true;
        }
        public InputStream getInputStream() {
            return inputStream;
        }
        public void setInputStream(InputStream inputStream) {
            fixTomcatAvailable=true;
            this.inputStream = inputStream;
        }
        @Override
        public int available() throws NPIOException {
            int available;
            try {
                available = inputStream.available();
                if (available == 0 && fixTomcatAvailable)
                    available = 1;
            } catch (IOException se) {
                NPIOException.rethrow(se);
                available=0;
            }
            return available;
        }

        @Override
        public byte get() throws NPIOException {
            if (fixTomcatAvailable) {
                fixTomcatAvailable=false;
            }
            return (byte) Serializer.readByte(inputStream);
        }

        @Override
        public void get(byte[] dst, int offset, int length) throws NPIOException {
            if (fixTomcatAvailable)
                fixTomcatAvailable=false;
            try {
                int done = 0;
                while (done < length) {
                    int readCount = inputStream.read(dst, offset + done, length - done);
                    if (readCount <= 0) {
                        throw new NPSocketAbortException("end of stream");
                    }
                    done += readCount;
                }
            } catch (IOException se) {
                NPIOException.rethrow(se);
            }
        }
    }

    /**
     * User side : an easy way to give correct informations to the moreData() function when what
     * we read from is an NIO ByteBuffer
     */
    public static class NPByteBuffer implements IByteBuffer {
        /**
         * Reads advance the buffer's position; available() is its remaining byte count.
         */
        private ByteBuffer byteBuffer;

        public ByteBuffer getByteBuffer() {
            return byteBuffer;
        }
        public void setByteBuffer(ByteBuffer byteBuffer) {
            this.byteBuffer = byteBuffer;
        }
        public NPByteBuffer(ByteBuffer bb) {
            this.byteBuffer = bb;
        }
        @Override
        public int available() throws NPIOException {
            return byteBuffer.limit() - byteBuffer.position();
        }

        @Override
        public byte get() throws NPIOException {
            return byteBuffer.get();
        }

        @Override
        public void get(byte[] dst, int offset, int length) throws NPIOException {
            byteBuffer.get(dst, offset, length);
        }
    }

    /**
     * Interface to implement to give a view of your address space where the packet read should take place.
     *
     */
    public interface IByteBuffer {
        /**
         * Returns the number of bytes ready to be read at the moment (without blocking)
         * @return the number of readable bytes
         */
        int available() throws NPIOException;
        /**
         * Gets a byte from the address space
         * @return the byte read
         * @throws NPIOException if no more datas are available (underflow)
         */
        byte get() throws NPIOException;

        /**
         * Gets a range of bytes from the address space to an array of bytes
         * @param dst the destination array
         * @param offset the offset in the destination array
         * @param length the number of bytes to get
         * @throws NPIOException
         */
        void get(byte[] dst, int offset, int length) throws NPIOException;

    }

    /**
     * Read non-blocking from an IByteBuffer.
     *
     * if PacketReadState.isComplete() is true after the return, the last bytes are read and
     * the packet completely parsed.
     *
     * @see #startRead
     * @param prs previously created with startRead. Please see this function for starting version of prs.
     * @param byteBuf the buffer to read bytes from
     * @throws IOException
     * @throws NPIOException
     */
    public void moreData(PacketReadState prs,IByteBuffer byteBuf) throws IOException,NPIOException {
        // avail is the number of bytes this call may consume. Each state decrements it, and the
        // call returns when it reaches 0, leaving readState to resume on the next call. States
        // fall through on purpose. Example: 2 bytes available, no header extension, a checksum:
        // reads the header byte and one CRC byte, then returns.
        int avail=byteBuf.available();

        // With no bytes the state is left unchanged, even when FINISHED.
        if (avail<=0) {
            return;
        }
        while (true) {
            switch (prs.readState) {
                case READ_HEADER1: {
                    byte b1 = byteBuf.get();
                    prs.protocolBytes=1;
                    header.rawInit(b1);
                    prs.readState=ReadState.READ_HEADER2;
                    // This break only leaves the switch; the avail check after it then ends the
                    // call.
                    if (--avail==0)
                        break;
                }
                case READ_HEADER2: {
                    // The second header byte exists only if the first one says so.
                    if (header.hasHeaderExtention()) {
                        byte b2=byteBuf.get();
                        prs.protocolBytes++;
                        header.rawInit2(b2);
                        if (--avail==0) {
                            prs.readState=ReadState.READ_CHECKSUM;
                            break;
                        }
                    }
                    prs.readState=ReadState.READ_CHECKSUM;
                    // case fall-through !!!
                }
                case READ_CHECKSUM: {
                    if (header.hasChecksum()) {
                        // Bytes accumulate in partialReadBuffer across calls until all 4 are in.
                        for (; avail>0 && prs.partialReadBufferPos<4;avail--) {
                            prs.partialReadBuffer[prs.partialReadBufferPos++] = byteBuf.get();
                        }
                        if (prs.partialReadBufferPos!=4)
                            break;
                        prs.partialReadChecksum=Serializer.readUInt4(prs.partialReadBuffer);
                        prs.partialReadBufferPos=0;
                        prs.protocolBytes+=4;
                        if (avail==0) {
                            prs.readState=ReadState.READ_DATASIZE;
                            break;
                        }
                    }
                    prs.readState=ReadState.READ_DATASIZE;
                    // case fall-through !!!
                }
                case READ_DATASIZE: {
                    for (; avail>0 && prs.partialReadBufferPos<3;avail--) {
                        prs.partialReadBuffer[prs.partialReadBufferPos++] = byteBuf.get();
                    }
                    if (prs.partialReadBufferPos!=3)
                        break;
                    // Values above 65535 are rejected here, as in read().
                    prs.blockSize = Serializer.readInt3(prs.partialReadBuffer);
                    size=prs.blockSize;
                    if (size < 0 || size > 65535)
                        throw new NPIOException("Invalid packet data size " + size + " ; header: " + header);
                    prs.protocolBytes+=3;
                    prs.partialReadBufferPos=0;
                    // There is no break on avail 0 here: a packet with size 0 and no counter
                    // completes in this call without further bytes.
                    prs.readState=ReadState.READ_COUNTER;
                    // case fall-through !!!
                }
                case READ_COUNTER: {
                    if (header.hasRcvCounter()) {
                        for (; avail>0 && prs.partialReadBufferPos<4;avail--) {
                            prs.partialReadBuffer[prs.partialReadBufferPos++] = byteBuf.get();
                        }
                        if (prs.partialReadBufferPos!=4)
                            break;
                        rcvCounter = Serializer.readUInt4(prs.partialReadBuffer);
                        prs.protocolBytes+=4;
                        prs.partialReadBufferPos=0;
                    }
                    prs.readState=ReadState.READ_DATA_INIT;
                    // case fall-through !!!
                }
                case READ_DATA_INIT:{
                    if (prs.blockSize != 0) {
                        // The 4-byte scratch buffer is replaced by the data buffer, so startRead
                        // must run before the next packet.
                        prs.partialReadBuffer = new byte[prs.blockSize];
                    } else {
                        prs.partialReadBuffer=null;
                    }
                    prs.readState=ReadState.READ_DATA;
                    // case fall-through !!!
                }
                case READ_DATA: {
                    if (prs.blockSize != 0) {
                        // Example: 10 bytes available, 100 expected, 30 already read: reads 10,
                        // reaches 40 and returns.
                        int nRead = Math.min(avail,prs.blockSize-prs.partialReadBufferPos);
                        byteBuf.get(prs.partialReadBuffer,prs.partialReadBufferPos,nRead);
                        prs.partialReadBufferPos+=nRead; // only read a part if necessary
                        avail=0; // stop reading for this call
                        if (prs.partialReadBufferPos!=prs.blockSize)
                            break;
                    }

                    prs.readState=ReadState.DISPATCH_PACKET;
                    // case fall-through !!!
                }
                case DISPATCH_PACKET: {
                    // partialReadChecksum stays 0 without a checksum field; it is only compared
                    // when the header has one.
                    size = packetCompleted(prs.protocolBytes, prs.partialReadChecksum, prs.partialReadBuffer, prs.listener);
                    prs.partialReadBuffer=null;
                    avail=0; // the packet is complete, stop reading
                    prs.readState=ReadState.FINISHED;
                    break;
                }
                // A call in the FINISHED state with bytes available lands here; startRead must be
                // called before feeding another packet.
                default: {
                    throw new IOException("Call to more datas in FINISHED or unknown reading state.");
                }
            } // end switch
            if (avail<=0)
                break;
        } // end while
    }

    /**
     * Called when the full packet has been read on the wire
     * @param protocolBytes number of bytes used for protocol-only information (by default : packet header, checksum, data size)
     * @param checksum the readed checksum
     * @param data the bytes read
     * @param listener the listener to fire "packet received" events to
     * @return number of bytes of data
     * @throws IOException if an error occured (decompression error, bad checksum)
     */
    private int packetCompleted(int protocolBytes, long checksum, byte[] data, IPacketIOListener listener) throws IOException {
        // Empty data skips the CRC check and decompression; the handler then receives null.
        byte[] unzipData;
        int dataSize;
        int unzipSize;
        if (data==null || data.length==0) {
            dataSize = 0;
            unzipData = null;
            unzipSize = 0;
        } else {
            dataSize = data.length;

            // The CRC is checked on the received, still compressed bytes, matching realWrite.
            if (header.hasChecksum()) {
                long crc32 = forceUpdateCheckSum(data, 0, dataSize);
                if (crc32 != checksum)
                    throw new IOException("bad checksum, corrupted data");
            }

            if (header.isCompression()) {
                unzipData = uncompress(data);
                unzipSize=unzipData.length;
            } else {
                unzipData = data;
                unzipSize=dataSize;
            }
        }
        // Update current data
        try {
            // Any handler failure, unchecked ones included, becomes an IOException with the
            // original as the cause.
            dataHandler.fromByteArray(header, unzipData);
        } catch (Exception e) {
            IOException ioe = new IOException(e.getMessage());
            logger.d(this.toString());
            ioe.initCause(e);
            throw ioe;
        }

        onAfterRead();

        // Notify listener that a packet has been received
        if (listener != null)
            listener.onPacketReceived(this,protocolBytes + dataSize, unzipSize, protocolBytes);

        return unzipSize;
    }

    /**
     * Calculates the checksum of the packet, lazy approach (an already computed value is reused).
     *
     * @return the checksum value
     */
    private long updateCheckSum(byte[] data, int offset, int len) {
        // realWrite clears checkSumComputed first, so each write recomputes; the cached value is
        // reused only while the flag is still set.
        return !checkSumComputed ? forceUpdateCheckSum(data, offset, len) : checkSum.getValue();
    }

    /**
     * Forced recalculation of the checksum
     * @return the new checksum value
     */
    private long forceUpdateCheckSum(byte[] data, int offset, int len) {
        // null data yields the CRC of no bytes.
        getCheckSum().reset();
        if (data!=null)
            getCheckSum().update(data, offset, len);
        checkSumComputed=true;
        return checkSum.getValue();
    }

    /**
     * Returns the checksum, created on first use
     * @return the CRC32 used for the packet data
     */
    protected CRC32 getCheckSum() {
        // Created lazily so packets without a checksum never allocate one.
        if (checkSum == null)
            checkSum = new CRC32();
        return checkSum;
    }


    /****** STRING-related CODE */

    /**
     * Append every informations of the packet to a string builder
     * @param sbuf the string builder to be appended with
     * @return the same string builder
     */
    public StringBuffer dump(StringBuffer sbuf) {
        sbuf.append("Packet{");
        header.dump(sbuf);
        sbuf.append(",size=").append(size);
        // Shown only after a CRC has been computed for the current data.
        if (checkSumComputed)
            sbuf.append(",crc=").append(getCheckSum().getValue());
        if (header.hasRcvCounter())
            sbuf.append(",counter=").append(getRcvCounter());
        sbuf.append(",");
        if (dataHandler == null) {
            sbuf.append("no data");
        } else {
            dataHandler.dump(sbuf);
        }
        sbuf.append("}");
        return sbuf;
    }

    /**
     * Append the binary content of the packet to the string builder
     *
     * @param sbuf the string builer to be appended with
     * @return the string builder (the same)
     */
    public StringBuffer binaryDump(StringBuffer sbuf) {
        // This serializes through realWrite, so like a real send it can change the header's
        // checksum and compression flags, the size and the cached CRC.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            writeUncounted(baos,null);
            Dumper.dump(sbuf, baos.toByteArray());
        } catch (IOException e) {
            logger.e("Error while doing a binary dump, exception : "+e);
        }
        return sbuf;
    }

    /**
     * Convert the binary form of the packet to a string
     * @return a dump of the binary form of the packet
     */
    public String binaryToString() {
        StringBuffer sbuf=new StringBuffer(256);
        binaryDump(sbuf);
        return sbuf.toString();
    }

    @Override
    public String toString() {
        StringBuffer sbuf=new StringBuffer(256);
        return dump(sbuf).toString();
    }

    /**
     * On write, the index decides when the counter is requested: every ASK_COUNTER_PERIODE
     * packets.
     */
    public void setPacketIndex(long packetIndex) {
        this.packetIndex = packetIndex;
    }

    /**
     * -1 until a packet carrying a counter has been read.
     */
    public long getRcvCounter() {
        return rcvCounter;
    }

}
