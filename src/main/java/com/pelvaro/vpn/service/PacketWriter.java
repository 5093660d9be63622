/*
 * A Sink that writes each IP packet's bytes back to the TUN interface and traces them, then hands
 * every command, packet or not, to the base Sink processing.
 */
package com.pelvaro.vpn.service;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelvaro.vpn.commandprocessor.Channel;
import com.pelvaro.vpn.commandprocessor.Sink;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.IPPacket;
import com.pelvaro.vpn.log.WiresharkTrace;

import java.io.FileOutputStream;
import java.io.IOException;

public class PacketWriter extends Sink {

    protected final FileOutputStream out;
    protected final ParcelFileDescriptor Interface;
    PacketWriter(ParcelFileDescriptor interf) {
        super(null, null);
        this.Interface = interf;
        out = new FileOutputStream(Interface.getFileDescriptor());
    }

    protected Command process(Command cmd,
            Channel<Command> src) {
        try {
            if(cmd instanceof IPPacket){
                IPPacket ip = (IPPacket)cmd;

                // Writes from offset zero up to the IP packet length, not the whole data array.
                out.write(ip.getData(), 0, ip.getIPPacketLength());
                WiresharkTrace.dump((IPPacket)cmd);
            }
        } catch (IOException e) {
            // A failed write is only logged, and the command still goes on to super.process.
            Log.d("vpn", e.getLocalizedMessage());
        }
        return super.process(cmd, src);
    }
}
