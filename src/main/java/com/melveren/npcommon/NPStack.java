/*
 * Holds sent packets in FIFO order under a capacity counted in packets or in bytes, and gives each
 * packet a sequence index from a counter. push evicts from the head before appending at the tail,
 * pop takes back the newest packet, and cleanUp(long) drops head packets below a given index. All
 * list changes are synchronized on the instance, and stackSize and stackBytes track the list
 * contents.
 */
package com.melveren.npcommon;

import com.pelvaro.work.log.Logger;

import java.util.LinkedList;

public class NPStack
{
    final private static Logger logger = Logger.getLogger(NPStack.class);
    private static boolean SUBST_PACKET = false;

    public enum CapacityUnit {
        PACKET,
        BYTE
    }

    final private LinkedList<Packet> stack = new LinkedList<>();
    private int stackSize = 0, stackBytes = 0;
    private long counter = 0;
    private final int maxStackSize;
    private final CapacityUnit maxStackSizeUnit;

    public NPStack() {
        this(EveryWanResource.getResumeStackSize(), EveryWanResource.getResumeStackSizeUnit());
    }

    public NPStack(int maxStackSize, CapacityUnit maxStackSizeUnit) {
        this.maxStackSize = maxStackSize;
        this.maxStackSizeUnit = maxStackSizeUnit;
    }
    
    public synchronized void push(Packet packet)
    {
        // When the flag is set, a packet whose handler is not a RawDataHandler is stored as a
        // raw-bytes copy with the same header; a failed conversion keeps the original packet.
        if (SUBST_PACKET) {
            // DEBUG
            if (!(packet.getDataHandler() instanceof RawDataHandler))
            {
                try {
                    Header head=packet.getHeader();
                    byte[] data = packet.getDataHandler().toByteArray();
                    packet = new Packet(head, new RawDataHandler(data));
                } catch (NPException e) {
                    // ignore
                }
            }
        }

        final int packetSize = packet.getMaxPacketSize();
        
        switch (maxStackSizeUnit) {
        case PACKET:
            // PACKET mode drops one oldest packet when full, so after the append the count stays
            // at the limit; e.g. limit 3 with 3 stored goes to 2, then back to 3.
            if (stackSize == maxStackSize) {
                final Packet oldPacket = stack.poll();
                if (oldPacket != null) {
                    stackSize--;
                    stackBytes -= oldPacket.getMaxPacketSize();
                }
            }
            break;
        case BYTE:
            final int oldStackSize = stackSize, oldStackBytes = stackBytes;
            // BYTE mode trims only the existing total, before the new packet is counted, so the
            // result can exceed the limit by up to the new packet's size; e.g. limit 100 with
            // 40+40+40 stored drops one to 80, then a 50-byte push gives 130.
            while(stackBytes > maxStackSize) {
                final Packet oldPacket = stack.poll();
                if (oldPacket == null) {
                    break;
                }
                stackSize--;
                stackBytes -= oldPacket.getMaxPacketSize();
            }
            if (stackSize < oldStackSize && Logger.isDebugEnabled()) {
                logger.d("Constraint NPStack by byte capacity: remove "+(oldStackBytes-stackBytes)+" bytes ("+(oldStackSize-stackSize)+" packets left, remains "+stackSize+" packets"+
                ") => new size "+stackBytes+" bytes");
            }
            break;
        default:
            throw new IllegalStateException("Unknown resume stack unit type ("+maxStackSizeUnit+")");
        }

        // The first packet gets index 1, and indices rise from head to tail.
        counter++;
        packet.setPacketIndex(counter);
        stackSize++;
        stackBytes += packetSize;
        stack.offer(packet);
    }

    public synchronized Packet pop()
    {
        Packet packet;
        if (stackSize > 0) {
            // Rolling the counter back lets the next push reuse the popped packet's index.
            packet = stack.removeLast();
            counter--;
            stackSize--;
            stackBytes -= packet.getMaxPacketSize();
        }
        else {
            packet = null;
        }
        return packet;
    }

    /**
     * Clean up ack-ed packets from stack
     * @param firstUnreceivePacket unacked packet index to remove the out-dated packet
     * @return false if the first remaining packet has a greater index than the unacked packet index, otherwise true
     */
    public synchronized boolean cleanUp(long firstUnreceivePacket)
    {
        boolean requestedIndexKept = true;
        // Non-positive indices remove nothing. An equal index stops the loop and keeps that
        // packet; a larger head index means the requested packet is already gone, e.g. head 5 for
        // request 3 returns false.
        if (firstUnreceivePacket > 0) {
            while(true) {
                final Packet p = stack.peek();
                if (p == null) {
                    break;
                } else if (p.getPacketIndex() == firstUnreceivePacket) {
                    break;
                } else if (p.getPacketIndex() > firstUnreceivePacket ) {
                    requestedIndexKept = false;
                    break;
                } else {
                    stack.poll();
                    stackSize--;
                    stackBytes -= p.getMaxPacketSize();
                }
            }
        }
        return requestedIndexKept;
    }

    
    public synchronized void cleanUp()
    {
        // The counter is not reset, so indices continue after a full clear.
        stackSize = 0;
        stackBytes = 0;
        stack.clear();
    }

    public int getStackSize() {
        return stackSize;
    }

    public int getStackBytes() {
        return stackBytes;
    }

    public synchronized void dump(final StringBuilder buf) {
        int idx = 0;
        for(final Packet packet: stack) {
            buf.append("Packet ").append(idx).append(": ").append(packet).append('\n');
            idx++;
        }
    }
}
