/*
 * Wraps a selectable channel in its own selector so reads can wait against a deadline. The
 * constructor registers the channel for reads, blockUntil waits on that selector until endTime,
 * and cleanup closes both, all through the one selection key.
 */
package com.pelvaro.vpn.dns;

import org.xbill.DNS.Options;
import org.xbill.DNS.utils.hexdump;

import com.pelvaro.vpn.service.CitrixVpnService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

class Client {
    protected long endTime;
    protected SelectionKey key;

    /**
     * When a service instance exists, the channel must be a DatagramChannel, because it is cast to
     * reach its socket. On any setup failure the selector and channel are closed before the error
     * is rethrown, so a half-built client does not keep them open.
     */
    protected
    Client(SelectableChannel channel, long endTime)			throws IOException
    {
        this.endTime = endTime;
        CitrixVpnService vpnService = CitrixVpnService.getInstance();
        if (vpnService != null){
           vpnService.protect( ((DatagramChannel) channel).socket());
        }
        Selector selector;
        selector = null;
        try {
            selector = Selector.open();
            channel.configureBlocking(false);
            key = channel.register(selector, SelectionKey.OP_READ);
        } catch (Throwable e) {
            if (selector != null)
                selector.close();
            channel.close();
            throw e;
        }
    }

    protected static void
    blockUntil(SelectionKey key, long endTime) throws IOException {
        int nkeys = 0;
        // Zero remaining time uses selectNow, since select(0) would wait with no limit. A past
        // deadline skips selecting, so nkeys stays 0 and a timeout is thrown. For example, 50 ms
        // left calls select(50).
        long timeout = endTime - System.currentTimeMillis();
        if (timeout > 0)
            nkeys = key.selector().select(timeout);
        else if (timeout == 0)
            nkeys = key.selector().selectNow();

        if (nkeys == 0)
            throw new SocketTimeoutException();
    }

    protected static void
    verboseLog(String prefix, byte [] data) {
        if (Options.check("verbosemsg"))
            System.err.println(hexdump.dump(prefix, data));
    }

    void cleanup() throws IOException {
        key.selector().close();
        key.channel().close();
    }

}
