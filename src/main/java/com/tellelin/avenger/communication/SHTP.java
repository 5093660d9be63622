/*
 * Maintains one client connection to a servlet server: it opens a TCP channel, optionally through
 * a mobile-network HTTP proxy, may wrap it in TLS, and sends an HTTP POST whose body then carries
 * a long-lived binary packet stream. It parses the reply headers and maps the HTTP status and SHTP
 * sub-codes to NP_* result codes. Outgoing packets go through sendInternal, which keeps a bounded
 * history for resend; incoming packets are read by receiveInternal through a shared static
 * selector. On failure, retry repeatedly disconnects and calls resume, which reconnects and
 * compares packet counters with the server to resend unacknowledged packets. With TLS, two helper
 * threads bridge the blocking SSLSocket to NIO pipes so the same selector-based code serves both
 * paths.
 */
package com.tellelin.avenger.communication;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.certificatehandling.pinning.PinnedCertificateCheckOnlyTrustManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.IPacketIOListener;
import com.melveren.npcommon.NPIOException;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.PacketReadState;
import com.melveren.npcommon.S64;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.melveren.npcommon.strongid.StrongIdGenerator;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.saml.SAMLAuthentication;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.configuration.AdminUtil;
import com.tellelin.avenger.enroll.EnrollUtil;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;
import com.tellelin.avenger.gui.NPNotification;
import com.tellelin.avenger.samsungmdm.AttestationCheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Passed to Packet.startRead as its listener; only received totals are counted here, while sent
 * bytes are counted by sendEx as they are written.
 */
public class SHTP implements IPacketIOListener
{
    /**
     * Results that connectAttempt returns for a generic refusal and for the 401 sub-codes SHTP0006
     * to SHTP0008; the three license codes share the 0xA8000000 prefix tested by NP_LICENSE_ERROR,
     * so retry stops on them.
     */
    static final long NP_EINVAL                   = 0x80070057L; // invalid call
    static final long NP_ELICENSE_INVAL           = 0xA8000001L; // invalid license file
    static final long NP_ELICENSE_EXPIRED         = 0xA8000002L; // expired License
    static final long NP_ELICENSE_EXCEEDED        = 0xA8000003L; // LICENSE_EXCEEDED

    /**
     * Broadcast when a 400 or 500 reply carries sub-code SHTP0005, after the secure browser policy
     * preferences have been cleared.
     */
    private static final String POLICY_WORXWEB_DEVICE_REVOKED_ACTION = "com.pelvaro.intent.action.DEVICE_REVOKED_OR_UNENROLLED";

    static Logger    logger = new Logger("SHTP");

    /**
     * Left empty because outgoing bytes are already added to bytesSent by sendEx.
     */
    @Override
    public void onPacketSent(Packet packet, int totalBytes, int dataBytes, int procotolBytes,boolean partOfFile)
    {
    }

    /**
     * Adds totalBytes rather than dataBytes; receiveHTTPHeaders also raises bytesReceived, one
     * byte per header byte read.
     */
    @Override
    public void onPacketReceived(Packet packet, int totalBytes, int dataBytes, int procotolBytes)
    {
        // only count the received bytes
        bytesReceived += totalBytes;
    }

    /* version info */
    short protocolVersion;

    /* server and authentication  parameters */
    String proxy;
    String proxyUserAgent;
    /**
     * Set from params.clone() in connect and reused for every later reconnect made by resume.
     */
    ConnectionParameters parameters;

    /* counters */
    int  requestCounter;
    /**
     * Raised by sendEx only for writes to the server channel or the TLS write pipe, never for
     * other channels.
     */
    public long bytesSent;
    public long bytesReceived;

    /**
     * Server of the latest connect attempt, chosen by getServer under the object's lock;
     * getCurrentServer falls back to defaultServer before the first attempt.
     */
    private ServletDef currentServer;
    private ServletDef defaultServer;
    /**
     * Optional list read by getServer; an entry is used when the local IPv4 address lies within
     * its ipBegin..ipEnd range.
     */
    public  ArrayList<ServletDef> alternateServers;
    /**
     * Set after each failed attempt so that getServer prefers a different matching alternate on
     * the next try.
     */
    private ServletDef lastFailedServer;

    /* socket communications */
    private SocketChannel socketChannel = null;
    /**
     * Non-null while TLS is in use; socketChannel is then null and I/O goes through the two pipes
     * below. Most methods branch on this field to pick their channel.
     */
    private SSLSocket sslSocket = null;
    /**
     * Carries bytes from sslReadThread, which writes into the sink, to receiveInternal and
     * getChannel, which read from the source.
     */
    private Pipe sslReadPipe = null;
    /**
     * Carries bytes from sendEx, which writes into the sink, to sslWriteThread, which copies them
     * into the SSLSocket.
     */
    private Pipe sslWritePipe = null;
    SSLSessionContext sslSessionContext;

    /* packets posted from other threads, waiting to be sent */
    private ArrayList<ByteBuffer> pendingPackets = new ArrayList<ByteBuffer>();

    /**
     * Returns the channel to select on for incoming data: the socket channel without TLS, the read
     * pipe source with TLS. Gives null when not connected; a NullPointerException from a pipe not
     * yet opened is swallowed, also giving null.
     */
    public SelectableChannel getChannel()
    {
        SelectableChannel channel = null;
        try
        {
            channel = (sslSocket == null ? this.socketChannel : sslReadPipe.source());
        } catch (Exception e) { }
        return channel;
    }

    /**
     * Writes the whole buffer to a non-blocking channel, retrying partial writes every 500 ms. The
     * budget is nTimeOut * 2 tries, so the 20 s network default allows 40 sleeps. Returns
     * buf.length on success and -1 on timeout or on any IOException whose text lacks EAGAIN; an
     * EAGAIN error counts as zero bytes written and is retried.
     */
    public long sendEx(WritableByteChannel channel, byte [] buf, int nTimeOut)
    {
        // write refactored into a select loop - to handle sending on a TCP socket with SHTP flow control windows

        int nSent = -1;
        int nTries = 0;
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        // Only writes toward the server, direct or through the TLS write pipe, count in bytesSent
        // and use the network default timeout.
        boolean bNpsSocket = (channel == this.socketChannel || (this.sslWritePipe != null && channel == this.sslWritePipe.sink() ));

        // A timeout below 1 picks a default: 20 s for the server channel, 10 s for any other
        // channel.
        if (nTimeOut < 1)
        {
            nTimeOut = (bNpsSocket ? NET_WRITE_DEFAULT_TIMEOUT : LOCAL_WRITE_DEFAULT_TIMEOUT);
        }

        while (buffer.hasRemaining())
        {
            // Nulling the buffer marks the timeout so that the return below yields -1 instead of
            // the length.
            if (nTries >= nTimeOut * 2)
            {
                buffer = null;
                break;
            }

            try
            {
                nSent = channel.write(buffer);
            }
            catch (IOException e) {  nSent = 0; String msg = e.toString();  if (!msg.contains("EAGAIN")) { logger.w("sendEx " + msg); return -1; } }

            if (bNpsSocket)
            {
                this.bytesSent += nSent;
            }

            // Sleeping only while data remains means a complete write returns at once; each
            // stalled round uses 500 ms of the budget.
            if (buffer.hasRemaining())
            {
                Sleep(500);
                nTries++;
            }
        }

        return (buffer == null) ? -1 : buf.length;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public long sendEx(Socket socket, byte [] buf, int nTimeOut)
    {
        try {
            socket.getOutputStream().write(buf);
            socket.getOutputStream().flush();
            bytesSent += buf.length;
        } catch (IOException e) {
            logger.w("", e);
            return -1;
        }
        return buf.length;
    }

    /* flags and constants */
    boolean bCounterRequested;
    /**
     * Checked by retry after each round; when set, retry returns its latest result instead of
     * looping again.
     */
    boolean bStopApplication;
    boolean bForbiddenConnection;
    boolean bPhoneRoaming;

    long nLastError;

    /* packet reception */
    PacketReadState  prs;
    final byte CR = 13; // '\r'
    final byte LF = 10; // '\n'

    /**
     * Taken from a Set-Cookie JSESSIONID header; connectInternal hands it to connectAttempt, which
     * appends it to the request path after a successful SAML login.
     */
    public  String samlSessionId = null;
    /**
     * Target of the last Location header, needed to start SAML authentication when the start
     * request gets a 302.
     */
    private String samlRedirectUrl = null;

    /**
     * Reads the reply headers one byte at a time up to the empty line, keeps the status line in
     * subCode and returns its code: "HTTP/1.1 302 Found" gives substring(9, 12) = "302". Without
     * TLS each byte waits on the shared selector; with TLS the socket read timeout bounds it.
     * Throws TimeoutException when no byte arrives in time, and IOException at end of stream, when
     * a line with its CR LF exceeds 4096 bytes, or when no line came before the empty one.
     */
    private int receiveHTTPHeaders(int nTimeOut) throws IOException, TimeoutException
    {
        ArrayList<String> lines = new ArrayList<String>();
        byte[] buffer = new byte[4096];
        byte[] oneByte = new byte[1];
        ByteBuffer oneByteBuffer = ByteBuffer.wrap(oneByte);

        int nBufLen = buffer.length;
        int offset = 0;

        // Reset first so that a failure leaves no sub-code or redirect from an earlier reply.
        subCode = "";
        samlRedirectUrl = null;

        if (sslSocket == null)
        {
            // Registers with the static selector shared with receiveInternal; registering a
            // channel again only updates its interest set.
            socketChannel.register(selector, SelectionKey.OP_READ);
        }
        else
        {
            // The timeout is in seconds, so a 10 s answer timeout becomes 10000 ms on the socket.
            sslSocket.setSoTimeout(nTimeOut * 1000);
        }

        while (true)
        {
            oneByteBuffer.clear();
            if (sslSocket == null)
            {
                if (select(selector, nTimeOut * 1000)!=0)
                {
                    // The selector never removes keys from its selected set by itself, so the set
                    // is cleared by hand before the next select.
                    selector.selectedKeys().clear();

                    // read one byte for now - this is slow but avoids reading partially or fully the NPS packets that immediately follow the HTTP header!
                    if (socketChannel.read(oneByteBuffer) <= 0)
                        throw new IOException("receiveHTTPHeaders");
                }
                else
                {
                    throw new TimeoutException("receiveHTTPHeaders");
                }
            }
            else
            {
                // Blocking single-byte read, bounded by the socket timeout set above.
                int rc = sslSocket.getInputStream().read();
                if (rc <= 0)
                {
                    throw new IOException("receiveHTTPHeaders");
                }
                oneByte[0] = (byte) rc;
            }

            bytesReceived += 1;

            if (offset < nBufLen)
            {
                buffer[offset] = oneByte[0];
                offset++;

                // A line ends when the last two bytes are CR LF; offset == 2 then means the line
                // was empty, which ends the header block.
                if (offset >= 2 && (buffer[offset - 2] == CR) && (buffer[offset - 1] == LF))
                {
                    if (offset == 2) // have we found an empty line (end mark)?
                    {
                        break;
                    }
                    else // if not end mark, then log received header line
                    {
                        // The stored line excludes the CR LF, and offset restarts at 0 for the
                        // next line.
                        String s = new String(buffer, 0, offset - 2);
                        // keep the session cookie out of the log
                        logger.d(s.startsWith("Set-Cookie:") ? "Set-Cookie: ***" : s);
                        lines.add(s);
                        offset = 0;
                    }
                }
            }
            else
            {
                throw new IOException("receiveHTTPHeaders");
            }
        }

        // An empty line received before any status line ends the loop with nothing stored and is
        // treated as an error.
        if (lines.size() == 0)
        {
            throw new IOException("receiveHTTPHeaders");
        }

        // decode headers
        for (String s : lines)
        {
            // Only a header starting exactly with "Set-Cookie: JSESSIONID=" updates samlSessionId;
            // replies without one leave the previous id in place.
            if (s.startsWith("Set-Cookie: JSESSIONID="))
            {
                // we do get a session ID assigned to our client, extract it and provide it at our next connect
                samlSessionId = getSessionId(s);
            }
            else if( s.startsWith("Location:"))
            {
                samlRedirectUrl = s.substring("Location:".length()).trim();
            }

        }
        // the subCode is the status line, the status code follows "HTTP/1.x "
        subCode = lines.get(0);
        // A status line shorter than 12 characters or non-numeric there throws a runtime
        // exception, which connectAttempt catches like any other failure.
        return Integer.parseInt(subCode.substring(9, 12));
    }

    // perform a write(); read() sequence
    private int rawSend(byte[] http_headers, int timeout) throws IOException , TimeoutException
    {
        // Used for both the proxy CONNECT and the start POST, with the network write timeout; with
        // TLS the bytes go through the write pipe, so sslWriteThread must already be running.
        long ret;
        if (sslSocket == null)
        {
             ret = sendEx(socketChannel, http_headers, NET_WRITE_DEFAULT_TIMEOUT);
        }
        else
        {
             ret = sendEx(sslWritePipe.sink(), http_headers, NET_WRITE_DEFAULT_TIMEOUT);
        }

        // sendEx returns -1 on a failed or timed-out write, which never equals the length and so
        // ends in IOException.
        if (ret!=http_headers.length)
            throw new IOException("shtp_rawSend");

        return receiveHTTPHeaders(timeout);
    }

    long netInterfaceAddr;
    String apn;
    String encryptionAlgorithmName;
    String subject;
    String issuer;
    short netType;
    short netSubtype;
    /**
     * Id of the constructing thread; sendInternal and receiveInternal compare against it and log
     * an error, without stopping, when called from another thread.
     */
    private long threadId;

    /* timeouts */
    int connectTimeout; // in s
    int httpAnswerTimeout; // in s
    /**
     * All three timeouts are in seconds and are multiplied by 1000 where they are used.
     */
    int readPacketTimeout;

    /* parameters for resume */
    int resumeRetryInitDelay;
    int resumeRetryMaxDelay;
    int resumeRetryMaxDuration;

    /**
     * Copied into Cert.externalCA on each fresh TLS setup; a change since the last setup discards
     * the cached SSLContext even on resume. Its negation is passed to the socket factory's
     * setTrustAll.
     */
    public boolean bForceCertServerCheck = false;

    Context context;

    /* resume */
    ArrayList<ByteBuffer> sentPacketList;
    /**
     * Sum of the byte lengths of the buffers in sentPacketList, kept in step by sendInternal and
     * resume so that the size cap is checked without summing.
     */
    long sentPacketListSize;
    /**
     * Status line of the last HTTP reply; connectAttempt searches it for sub-codes such as
     * SHTP0005.
     */
    String subCode = "";

    // buffers for packet reception
    Packet.NPByteBuffer readBuf;
    /**
     * Both buffers are reused across packets: readByte feeds the header one byte at a time and
     * readBuf carries body chunks of up to 4096 bytes.
     */
    Packet.NPByteBuffer readByte;
    /**
     * Set by resume when the server reports packets this side has not yet received; receive keeps
     * retrying only while it is true.
     */
    boolean incomingData;

    // external events
    long lastExternalEvent;

    /**
     * Records the constructing thread, sets default timeouts and resume limits, and opens the two
     * static selectors the first time any instance is built; later instances share them. A failure
     * to open a selector is only logged, leaving it null.
     */
    public SHTP(Context context)
    {
        threadId = Thread.currentThread().getId();
        this.context = context;
        sentPacketList = new ArrayList<ByteBuffer>();
        sentPacketListSize = 0;
        connectTimeout = CONNECT_DEFAULT_TIMEOUT;
        httpAnswerTimeout = HTTP_ANSWER_DEFAULT_TIMEOUT;
        readPacketTimeout = PACKET_DEFAULT_TIMEOUT;
        resumeRetryInitDelay = RESUME_RETRY_DELAY_BASE;
        resumeRetryMaxDelay = RESUME_RETRY_DELAY_MAX;
        resumeRetryMaxDuration = RESUME_RETRY_DURATION_MAX;
        // Sent as the v= value of every start request.
        protocolVersion = 2;
        requestCounter=0;
        readBuf = new Packet.NPByteBuffer(ByteBuffer.wrap(new byte[4096]));
        readByte = new Packet.NPByteBuffer(ByteBuffer.wrap(new byte[1]));
        incomingData = false;
        lastExternalEvent = 0;
        packetSent = 0;
        packetReceived = 0;

        if (selector == null)
        {
            try {
                selector = Selector.open();
            } catch (Exception e) {
                  logger.e("",e);
            }
        }
        if (selectorConnect == null)
        {
            try {
                selectorConnect = Selector.open();
            } catch (Exception e) {
                logger.e("",e);
           }
        }
    }

    /* misc constants */
    static final int  PACKET_DEFAULT_TIMEOUT = 30;
    public static final int  CONNECT_DEFAULT_TIMEOUT = 20;
    static final int	  HTTP_ANSWER_DEFAULT_TIMEOUT = 10;
    static final int	  NET_WRITE_DEFAULT_TIMEOUT = 20;
    static final int	  LOCAL_WRITE_DEFAULT_TIMEOUT = 10;
    static final int	  RESUME_RETRY_DELAY_BASE = 10;
    static final int	  RESUME_RETRY_DELAY_MAX = 240;
    static final int	  RESUME_RETRY_DURATION_MAX = 3600;
    /**
     * Caps on the resend history: at most 256 packets and 256 * 1024 = 262144 bytes in total.
     */
    static final int	  RESUME_PACKETS_MAX = 256;
    static final int	  RESUME_SIZE_MAX = RESUME_PACKETS_MAX * 1024;

    /**
     * Static and so shared by all instances: selector serves header and packet reads, while
     * selectorConnect only waits for connection completion.
     */
    static Selector selector    = null;
    static Selector selectorConnect = null;

    // error return codes
    static final long NP_SUCCESS        = 0;
    static final long NP_ENOT_IMPLEMENTED_YET = 0xA0000001L;
    static final long NP_ECOMPRESS      = 0xA0000002L;
    static final long NP_ECONV          = 0xA0000003L;
    static final long NP_EOF			  = 0x20000001L;
    static final long NP_ETRUNC         = 0xA0000005L;
    static final long NP_READERROR      = 0xA0000006L;
    static final long NP_ERANGE         = 0xA0000007L;
    static final long NP_ECRC32         = 0xA0000008L;
    static final long NP_EZLIB          = 0xA0000009L;
    static final long NP_EWRITEERROR    = 0xA000000BL;
    static final long NP_ENORESUME      = 0xA000000AL;
    static final long NP_ECNXERROR      = 0xA000000CL;
    static final long NP_EPROT          = 0xA000000DL;
    static final long NP_EROAM          = 0xA000000EL;
    static final long NP_EREDIRECT      = 0xA000000FL;
    static final long NP_ESPECIFIC      = 0xA0000000L;
    static final long NP_SSPECIFIC      = 0x20000000L;
    static final long NP_ENOMEM         = 0x8007000EL;
    static final long NP_EPOLICY_USERS_EXCEEDED    = 0xA2000001L;
    static final long NP_EPOLICY_DEVICES_EXCEEDED  = 0xA2000002L;
    static final long NP_POLICYSPECIFIC = 0xA2000000L;
    static final long NP_LICSPECIFIC    = 0xA8000000L;
    static final long NP_ECERT_NOTYET = 0xA4000001L;
    static final long NP_ECERT_EXPIRED = 0xA4000002L;
    static final long NP_ECERT_OTHER = 0xA4000003L;
    static final long NP_CERTSPECIFIC = 0xA4000000L;
    static final long NP_ESEC_POLICY_VIOLATION  = 0xA4000004L;
    /**
     * Sets the top bit, so NP_WRAP_ERROR(5) = 0x80000005 tests as failed.
     */
    static long NP_WRAP_ERROR (long x) {return 0x80000000L|x;}
    /**
     * A code fails when either of its two top bits is set: NP_EOF 0x20000001 succeeds, while
     * NP_ECNXERROR 0xA000000C fails.
     */
    static boolean NP_FAILED(long x) {return ((0xc0000000L&x)!=0);}
    static boolean NP_SUCCEEDED(long x) {return ((0xc0000000L&x)==0);}
    /**
     * Matches any code holding all bits of 0xA4000000; NP_ESEC_POLICY_VIOLATION 0xA4000004 matches
     * as well, so retry stops on it like on a certificate error.
     */
    static boolean NP_CERT_ERROR(long x) {return ((x&0xa4000000L)==NP_CERTSPECIFIC);}
    static boolean NP_LICENSE_ERROR(long x) { return ((x&0xa8000000L)==NP_LICSPECIFIC);}
    /**
     * The license and policy checks work the same way with prefixes 0xA8000000 and 0xA2000000;
     * NP_ECNXERROR 0xA000000C matches none of the three, so retry keeps going on it.
     */
    static boolean NP_POLICY_ERROR(long x) { return ((x&0xa2000000L)==NP_POLICYSPECIFIC);}


    /**
     * Sleeps i milliseconds even across interruptions: after an interruption it recomputes the
     * time left from a nanoTime deadline and sleeps again, so a 1000 ms call interrupted after 400
     * ms sleeps about 600 ms more.
     */
    public static void Sleep(long i)
    {
        long end = System.nanoTime() + i * 1000000;
        while (true)
        {
            try
            {
                Thread.sleep(i);
            }
            catch (InterruptedException e)
            {
                i = (end - System.nanoTime()) / 1000000;
                if (i > 0)
                    continue;
            }
            break;
        }
    }

    /* HTTP handling */
    static final String SHTP_START =
        "POST %s?%s HTTP/1.1\r\n" +
        "user-agent: NPC-HC/0.1\r\n" +
        "host: %s:%d\r\n" +
        "connection: Keep-Alive\r\n" +
        "pragma: no-cache\r\n" +
        "accept: */*\r\n" +
        "content-length: 1000000000\r\n" +
        "Content-Type: multipart/x-mixed-melveren\r\n" +
        "content-transfer-encoding: binary\r\n" +
        "\r\n";

    /**
     * CONNECT template filled by newHTTPProxyReq with the target host and port, a user agent and
     * the host again; a 200 reply opens the tunnel that TLS and the start POST then use.
     */
    static final String SHTP_PROXY =
        "CONNECT %s:%d HTTP/1.0\r\n" +
            "user-agent: %s\r\n" +
            "host: %s\r\n" +
            "content-length: 0\r\n" +
            "proxy-connection: Keep-Alive\r\n" +
            "pragma: no-cache\r\n" +
            "\r\n";

    /**
     * Selects until a key is ready or the whole timeout has passed, since select can return 0
     * early, for example after a wakeup. The time left is recomputed from a nanoTime deadline, and
     * the loop ends before it would pass 0, which Selector.select treats as no timeout.
     */
    private static int select(Selector select, long mstimeout) throws IOException
    {

        long end = System.nanoTime() + mstimeout * 1000000;
        while (true)
        {
            int rc = select.select(mstimeout);
            if (rc>0)
                return rc;

            mstimeout = (end - System.nanoTime()) / 1000000;
            if (mstimeout <= 0)
                break;
        }

        return 0;
    }

    /**
     * Set by newParameters from the active network at each start request and read through
     * isWifiConnected().
     */
    private static boolean   isWifiConnected = false;

    /**
     * Stores the parameters and default server for this and all later reconnects, then makes a
     * non-resume connection; returns NP_SUCCESS at once if a connection is already open.
     */
    public long	connect(ServletDef sd, ConnectionParameters params)
    {
        parameters = (ConnectionParameters)params.clone();
        defaultServer = (ServletDef)sd.clone();

        return connectInternal(false);
    }

    private long connectInternal(boolean resume)
    {
        // Only logged; the connection goes ahead whatever the acceptance status.
        if (!EnrollUtil.getTANDCAcceptanceStatus(context))
            logger.w("T&C is not accepted.");

        // after a successful SAML authentication, connect once more
        long ret = connectAttempt(resume, samlSessionId);
        // NP_EREDIRECT means the 302 led to a successful SAML login and samlSessionId should now
        // hold the session cookie; one more attempt sends it, and its result is returned as it is.
        if(ret == NP_EREDIRECT )
            // retry connection again ...
            ret = connectAttempt(resume, samlSessionId);

        return ret;
    }

    /**
     * Makes one attempt: picks a server, prepares an optional proxy request and CSR, connects with
     * a timeout, tunnels through the proxy, upgrades to TLS, sends the start request and maps the
     * reply to an NP_* code. Any exception disconnects, records the server as lastFailedServer
     * and, after a 1 s pause, turns a ret still at NP_SUCCESS into NP_ECNXERROR, so codes already
     * chosen from the reply survive.
     */
    private long connectAttempt(boolean resume, String jSessionId)
    {
        String proxyHost = null;
        int proxyPort = 0;
        byte[] shtp_proxy = null;

        int statuscode;
        String bcertificateReq = null;

        bReconnectNow = false;

        long ret = NP_SUCCESS;
        byte[] shtp_start;
        int nProxyStatus;

        // Returns success without checking the link; retry calls disconnect before each resume, so
        // resume always starts from a closed connection.
        if (socketChannel != null || sslSocket != null) {
            // connected.
            return NP_SUCCESS;
        }

        // A fresh connection restarts packet counters and drops the resend history; a resume keeps
        // them so the server's counts can be compared afterwards.
        if (!resume) {
            packetSent = 0;
            packetReceived = 0;
            sentPacketList.clear();
            sentPacketListSize = 0;
        }

        KernelService.connectionState = ConnectionState.STATE_CONNECTING;
        NPNotification.update();

        synchronized (this) {
            // Chosen under the same lock that getCurrentServer takes, so readers on other threads
            // see a consistent value.
            currentServer = getServer();

        }

        if (currentServer.useProxy == true) {
            try {
                // the proxy is only used when connecting over the mobile network
                ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();

                if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    proxyPort = Proxy.getPort(context);
                    proxyHost = Proxy.getHost(context);
                    if ((proxyPort > 0) && (proxyHost != null)) {
                        // network is mobile and a proxy is configured -> use it
                        logger.d("proxy=" + proxyHost + ":" + proxyPort);

                        shtp_proxy = newHTTPProxyReq(currentServer, null);
                    }
                }
            }
            catch (Exception e) {
                // Any failure while looking up the proxy leaves shtp_proxy null, so the attempt
                // connects directly.
                logger.w("" , e);
            }
        }

        if (currentServer.useSSL) {
            logger.d("have cert " + Cert.haveCerts(context));

            Cert.setServerName(currentServer.hostname);

            // Stored certificates are loaded for the key manager; when none exist, a CSR is built
            // only if the server requires a client certificate or the strong id qualifies.
            if (Cert.haveCerts(context)) {
                Cert.getCertificates(context);
            }
            else {
                logger.d("useCert " + currentServer.useCert);
                logger.d("strongId " + StrongIdGenerator.isStrongId(parameters.strongId));

                if (currentServer.useCert || StrongIdGenerator.isStrongId(parameters.strongId)) {
                    if (resume) {
                        // enrolling, but no connection: we do not have a valid CSR to send in resume mode
                        logger.w("Cannot send CSR in resume mode");
                        KernelService.connectionState = ConnectionState.STATE_DISCONNECTED;
                        NPNotification.update();
                        // NP_ENORESUME makes retry stop at once.
                        return NP_ENORESUME;
                    }
                    else {
                        //enrolling and client cert: we get a CSR to send to the server
                        byte[] certificateReq = Cert.getCSR(parameters.strongId, parameters.certDeviceId);
                        // A null CSR is not an error; the start request then carries an empty c=
                        // value.
                        if (certificateReq!=null)
                        {
                            bcertificateReq =  S64.encodeBytes(certificateReq);
                            logger.d("CSR=[" + bcertificateReq + "]");
                        }
                    }
                }
            }
        }

        try {
            logger.d("server=" + currentServer.hostname + ":" + currentServer.port);

            /* connect to server */
            byte[] rawIp;

            // With a proxy the TCP connection goes to the proxy, and the server address appears
            // only in the CONNECT line.
            if (shtp_proxy != null) {
                rawIp = Util.getIPasByteArray(proxyHost);
            } else {
                rawIp = Util.getIPasByteArray(currentServer.hostname);
            }

            InetAddress inetAddr;

            // Bytes from Util.getIPasByteArray are used as they are; otherwise the name is
            // resolved with InetAddress.getByName.
            if (rawIp != null) {
                inetAddr = InetAddress.getByAddress(rawIp);
            } else {
                inetAddr = InetAddress.getByName((shtp_proxy != null ? proxyHost : currentServer.hostname));
            }

            InetSocketAddress addr = new InetSocketAddress(inetAddr,
                (shtp_proxy != null) ? proxyPort : currentServer.port);

            socketChannel = SocketChannel.open();
            // Non-blocking so the connect can be bounded by connectTimeout through
            // selectorConnect.
            socketChannel.configureBlocking(false);

            socketChannel.connect(addr);

            socketChannel.register(selectorConnect, SelectionKey.OP_CONNECT);

            // Waits up to connectTimeout seconds, 20 by default; each ready key is removed from
            // the selected set and cancelled once finishConnect has been tried.
            if (select(selectorConnect, connectTimeout * 1000) != 0) {
                Iterator<SelectionKey> it =  selectorConnect.selectedKeys().iterator();

                while (it.hasNext())
                {
                    SelectionKey selKey = it.next();
                    it.remove();

                    if (!selKey.isValid())
                        continue;

                    if (selKey.isConnectable()) {
                        boolean connectResult;

                        try {
                            connectResult = false;
                            try {
                                connectResult = socketChannel.finishConnect();
                            } catch (Exception ee) {
                                logger.w("",ee);
                            }
                        } finally {
                            selKey.cancel();
                        }

                        // finishConnect returning false or throwing both end here as a failed
                        // connection.
                        if (!connectResult) {
                            throw new IOException("connect");
                        }
                    }
                }
            }
            else
            {
                throw new TimeoutException("connect");
            }

            // Covers a select that returned without the connect key having been handled.
            if (!socketChannel.isConnected())
                throw new IOException("not connected");

            logger.d("socket connected");

            /* if needed, use HTTPS proxy */
            if (shtp_proxy != null) {
                // The proxy must answer 200 before anything else is sent through the tunnel.
                nProxyStatus = rawSend(shtp_proxy, httpAnswerTimeout);

                if (nProxyStatus == 200)
                    logger.d("connected to proxy");
                else
                    throw new IOException("Connection to proxy failed, status=" + nProxyStatus);
            }

            /* upgrade socket to SSL if necessary */
            if (currentServer.useSSL) {
                // A changed server-check setting discards the cached context even on resume,
                // because trust settings are fixed when the context is initialised.
                if (Cert.externalCA != bForceCertServerCheck)
                    sslContext = null;

                // A fresh connection always builds a new TLS context; a resume reuses the previous
                // context and socket factory when they are still set.
                if ((!resume) || (sslContext==null)) {
                    sslContext = SSLContext.getInstance("TLS");

                    Cert.externalCA = bForceCertServerCheck;

                    sslContext.init(Cert.getKeyManager(), new TrustManager[]{new PinnedCertificateCheckOnlyTrustManager()},  Cert.getSecureRandom());
                    sslf = sslContext.getSocketFactory();
                    ((CitrixSSLSocketFactory)sslf).setTrustAll(!Cert.externalCA);
                }

                // get socket back in blocking mode during handshake
                socketChannel.configureBlocking(true);

                // The TLS socket layers over the connected channel's socket with autoClose set, so
                // closing sslSocket also closes the connection; socketChannel is dropped so every
                // later path takes the TLS branch.
                sslSocket = (SSLSocket)sslf.createSocket(socketChannel.socket(), currentServer.hostname, currentServer.port, true);
                socketChannel = null;
                sslSocket.setUseClientMode(true);

                // getSession starts the handshake if needed and returns an invalid session when it
                // fails, which is checked next.
                SSLSession ssls = sslSocket.getSession();
                if (!ssls.isValid())
                {
                    // flag the MDM connection as not OK
                    WorkUtils.setMDMConnectionOK(context, false);
                    throw new Exception("SSL handshake failed");
                }

                logger.d("SSL session used:" + ssls.getId());

                // The write pipe and its copier thread must exist before the start request,
                // because rawSend writes through the pipe when TLS is on. The read side stays
                // direct until status 200, since receiveHTTPHeaders reads from sslSocket itself.
                sslWritePipe = Pipe.open();
                sslWritePipe.sink().configureBlocking(false);
                new Thread(sslWriteThread).start();
            }

            /* send start request */
            String parmsStart = newParameters(protocolVersion, parameters.user, parameters.password,
                parameters.deviceId, resume, bcertificateReq,
                parameters.token, parameters.pin);

            // newParameters returns null only when URL encoding fails, which is reported as
            // NP_ENOMEM.
            if (parmsStart != null) {
                shtp_start = newHTTPStartReq(currentServer, parmsStart, jSessionId);
                statuscode = rawSend(shtp_start, httpAnswerTimeout);

                // Check if the server has responded with 302 (redirect) and to perform a side channel authentication using SAML protocol
                if (statuscode == 302 && jSessionId == null && samlRedirectUrl != null) {
                    // A 302 counts as SAML only on an attempt without a session id and with a
                    // Location header; other 302 replies fall through to the generic failure
                    // below.
                    logger.i("Redirected to " +  samlRedirectUrl);
                    // The tenant is the part of the servlet path between its first and last slash.
                    boolean isSuccessAuth = new SAMLAuthentication(
                        currentServer.hostname,
                        currentServer.port,
                        getTenant(currentServer.path),
                        samlRedirectUrl,
                        parameters.user,
                        parameters.password,
                        Cert.externalCA,
                        samlSessionId).authenticate();

                    if (isSuccessAuth) {
                        logger.d("SAML authentication succeeded");
                        // the caller reconnects with the session id
                        disconnect();
                        return NP_EREDIRECT;
                    }else{
                        // override the current response code, to force authentication
                        statuscode = 401;
                        subCode = "SAML authentication failed";
                    }
                }

                // Only 200 leaves the connection open; with TLS the read pipe and its thread start
                // now, after which receiveInternal and getChannel switch to the pipe.
                if (statuscode == 200) {
                    logger.d("connected");
                    KernelService.setReconnectingDueToAppInstall(false);
                    KernelService.connectionState = ConnectionState.STATE_CONNECTED;
                    NPNotification.update();

                    if (currentServer.useSSL) {
                        sslReadPipe = Pipe.open();
                        sslReadPipe.source().configureBlocking(false);
                        new Thread(sslReadThread).start();
                    }
                }
                else {
                    // 400 and 500 show a security warning; SHTP0005 also clears the browser policy
                    // and broadcasts revocation, SHTP0001 gives a protocol error, and other
                    // sub-codes keep ret at NP_SUCCESS so the catch block turns it into
                    // NP_ECNXERROR.
                    if (statuscode == 400 || statuscode == 500) {
                        KernelService.connectionState = ConnectionState.STATE_DISCONNECTED;
                        NPNotification.update();

                        NPNotification.errorNotification(context, context.getString(R.string.security_warning));

                        if (subCode.contains("SHTP0005")) {
                            ret = NP_ESEC_POLICY_VIOLATION;
                            MDMSharedPrefUtils.clearSharedPrefSecureBrowserPolicy(context);
                            Intent intent = new Intent(POLICY_WORXWEB_DEVICE_REVOKED_ACTION);
                            context.sendBroadcast(intent);
                            logger.d("Sent broadcast intent of device revoked or unenrolled: " + POLICY_WORXWEB_DEVICE_REVOKED_ACTION);
                        }

                        if (subCode.contains("SHTP0001")) {
                            ret = NP_EPROT;
                        }
                    } else if (statuscode == 401) {
                        if (subCode.contains("SHTP0006")) {
                            NPNotification.errorNotification(
                                context,
                                context.getString(R.string.connection_data_corrupted));
                            ret = NP_ELICENSE_INVAL;
                        } else if (subCode.contains("SHTP0007")) {
                            ret = NP_ELICENSE_EXPIRED;
                            NPNotification.errorNotification(
                                context,
                                context.getString(R.string.connection_expired));
                        } else if (subCode.contains("SHTP0008")) {
                            NPNotification.errorNotification(
                                context,
                                context.getString(R.string.connection_licences_nbr));
                            ret = NP_ELICENSE_EXCEEDED;
                        } else if (subCode.contains("SHTP0009")) {
                            NPNotification.errorNotification(
                                context,
                                context.getString(R.string.connection_users_exceeded));
                            ret = NP_EPOLICY_USERS_EXCEEDED;
                        } else if (subCode.contains("SHTP0010")) {
                            NPNotification.errorNotification(
                                context,
                                context.getString(R.string.connection_devices_exceeded));
                            ret = NP_EPOLICY_DEVICES_EXCEEDED;
                        } else {
                            ret = NP_EINVAL;
                            NPNotification.errorNotification(
                                context,
                                context.getString(R.string.connection_refused));
                        }
                    } else {
                        // Any other status, including a 302 on an attempt that already sent a
                        // session id, maps to NP_EINVAL.
                        ret = NP_EINVAL;
                    }

                    WorkUtils.setMDMConnectionOK(context, false);

                    // Offers false only into an empty queue, so repeated failed attempts add one
                    // marker rather than many.
                    if (KernelService.enrollPendingQueue.isEmpty()) {
                        KernelService.enrollPendingQueue.offer(false);
                    }

                    // Reaches the shared cleanup in the catch block while keeping the ret chosen
                    // above.
                    throw new IOException(
                        "Connection failed, status=" + statuscode + " subcode="
                        + subCode);
                }
            }
            else {
                ret = NP_ENOMEM;
                throw new Exception("shtp_newParameters");
            }
        }
        catch (Exception e)
        {
            logger.w("" , e);
            // An attempt made while reconnecting for an app install shows the install-failure
            // alert before cleanup.
            if (KernelService.isReconnectingDueToAppInstall()) {
                Utils.showNotAbleToInstallAppAlert();
            }
            disconnect();
            // Remembered so that the next getServer call prefers another matching alternate.
            lastFailedServer = (ServletDef)currentServer.clone();

            if (ret == NP_SUCCESS)
                ret = NP_ECNXERROR;

            // Every failed attempt costs at least 1 s more, including each round of retry.
            Sleep(1000);
        }

        return ret;
    }

    /**
     * Writes one encoded packet on the current channel, optionally keeping a copy for resend and
     * counting it in packetSent. Returns NP_EWRITEERROR when sendEx fails or times out; retrying
     * is left to send.
     */
    private long sendInternal(ByteBuffer bb, boolean store)
    {
        long ret;
        if (threadId!=Thread.currentThread().getId())
        {
            try
            {
                throw new Exception("This must be called from the communications thread only.");
            }
            catch(Exception e)
            {
                logger.e("", e);
            }
        }

        NPNotification.updateTransfer();

        // internal send that will be used to resend packets
        if (store)
        {
            // Evicts the oldest entries until the new packet fits both caps: with 256 stored
            // packets one is dropped, and with 262000 bytes stored a 1000-byte packet drops
            // entries until at most 261144 bytes remain. The emptiness check lets a packet larger
            // than the whole cap still be stored alone.
            while(!sentPacketList.isEmpty() && ((sentPacketList.size() >= RESUME_PACKETS_MAX) || (sentPacketListSize + bb.array().length > RESUME_SIZE_MAX)))
            {
                sentPacketListSize -= sentPacketList.get(0).array().length;
                sentPacketList.remove(0);
            }
            // A copy of the backing array is stored, so later changes to the caller's buffer do
            // not alter what resume resends; the full array length counts, whatever the buffer's
            // position and limit.
            sentPacketList.add(ByteBuffer.wrap(bb.array().clone()));
            sentPacketListSize += bb.array().length;

            // Only stored packets are counted, so resends made with store false do not shift the
            // counters exchanged on resume.
            packetSent++;
        }

        if (sslSocket == null)
        {
            ret = sendEx(socketChannel, bb.array(), NET_WRITE_DEFAULT_TIMEOUT);
        }
        else
        {
            ret = sendEx(sslWritePipe.sink(), bb.array(), NET_WRITE_DEFAULT_TIMEOUT);
        }

        if (ret < 0)
        {
            return NP_EWRITEERROR;
        }

        return NP_SUCCESS;
    }

    /**
     * Packet counters compared with the server's on resume; both restart at zero on a fresh
     * connect.
     */
    int packetSent = 0;
    public int packetReceived=0;

    /**
     * Reconnects with the resume flag, sends a session packet carrying the local sent and received
     * counts, and waits for the server's status reply, skipping any other packets. From the reply
     * it drops acknowledged packets from the history and resends the rest.
     */
    public long resume()
    {
        long rc;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        logger.d("Resuming");

        incomingData = false;

        long ret = connectInternal(true);

        if (NP_FAILED(ret))
            return ret;

        SessionServiceHandler ssh = new SessionServiceHandler();
        ssh.setNbPacketSent(packetSent);
        ssh.setNbPacketReceived(packetReceived);
        Packet resumePacket = new Packet(ssh);
        ByteBuffer resumeBuffer;

        try
        {
            resumePacket.writeUncounted(os, null);
        }
        catch (IOException e)
        {
            logger.w("", e);
            disconnect();
            return NP_EWRITEERROR;
        }

        // sendEx is called directly rather than sendInternal, so the resume request is neither
        // stored for resend nor counted in packetSent.
        resumeBuffer = ByteBuffer.wrap(os.toByteArray());

        if (sslSocket == null)
        {
            rc = sendEx(socketChannel, resumeBuffer.array(), NET_WRITE_DEFAULT_TIMEOUT);
        }
        else
        {
            rc = sendEx(sslWritePipe.sink(), resumeBuffer.array(), NET_WRITE_DEFAULT_TIMEOUT);
        }

        if (rc < 0) {
            disconnect();
            return NP_EWRITEERROR;
        }

        /* receive response */
        while(true)
        {
            try
            {
                // receiveInternal bypasses receive, so packets read here do not raise
                // packetReceived.
                resumePacket = receiveInternal();
            }
            catch (Exception e)
            {
                logger.w("",e);
                // A read failure returns without disconnecting; retry disconnects before its next
                // round.
                return NP_READERROR;
            }

            if (resumePacket == null)
            {
                logger.w("resume read failed");
                return NP_READERROR;
            }

            // Packets for other services are discarded while waiting.
            if (resumePacket.getDataHandler().getServiceId()!=ServicesEnumeration.SESSION_MANAGEMENT)
                continue;

            /* decode response */
            DynamicDataHandler ddh = (DynamicDataHandler)resumePacket.getDataHandler();
            SessionServiceHandler sshReply = (SessionServiceHandler)ddh.getDataHandler();

            // only the status reply ends the wait
            if (sshReply.getCommandCode() == 0)
            {
                // The names cross over: the server's sent count is what this side should have
                // received, and its received count is what this side managed to send.
                int nRecv = sshReply.getNbPacketSent();
                int nSent = sshReply.getNbPacketReceived();

                logger.d("resume status: recv=" + packetReceived + "/" + nRecv + ", sent=" + packetSent + "/" + nSent);

                // Example: packetSent 10, server received 7, history of 5 packets: nbToResend is
                // 3, the 2 oldest are removed and the last 3 are resent in order.
                int nbToResend = packetSent - nSent;
                int nbToReceive = nRecv - packetReceived;

                if (nbToReceive>0)
                    incomingData = true;

                // Resume fails when the server lacks packets no longer kept, claims more than was
                // sent, reports having sent fewer than were received here, or reports zero both
                // ways.
                if (nbToResend > sentPacketList.size() ||
                    nbToResend < 0 || nbToReceive < 0 ||
                    (nRecv==0 && nSent==0))
                {
                        logger.d("resume impossible");
                        disconnect();
                        return NP_ENORESUME;
                }

                int nbToRemove = sentPacketList.size() - nbToResend;

                // remove packets confirmed as received
                for (int i=0;i<nbToRemove;i++)
                {
                        sentPacketListSize -= sentPacketList.get(0).array().length;
                        sentPacketList.remove(0);
                }

                // resend unconfirmed packets
                for (int i=0; i<sentPacketList.size(); i++)
                {
                    // store is false so resent packets keep their place in the history and
                    // packetSent is not raised again.
                    ret = sendInternal(sentPacketList.get(i), false);

                    if (NP_FAILED(ret))
                    {
                        disconnect();
                        break;
                    }
                }

                // ret holds the result of the last resend, or the connect result when nothing
                // needed resending.
                return ret;
            }
        }
    }

    /**
     * Repeats disconnect and resume until success, a stop request, a fatal result, or about
     * resumeRetryMaxDuration seconds, 3600 by default. After each failure it waits retryDelay / 10
     * slices of 10 s, then grows the delay by 30% with integer math: delays 10, 13, 16, 20, 26, 33
     * give 1, 1, 1, 2, 2, 3 slices.
     */
    public long retry()
    {
        long ret;
        int retryDelay = resumeRetryInitDelay;
        long timeLimit = System.nanoTime() / 1000000000 + resumeRetryMaxDuration;
        long currentTime;

        do {// disconnect if we weren't ...
            ret = disconnect();
            if (NP_SUCCEEDED(ret))
            {
                ret = resume();

                if (ret == NP_ENORESUME ||
                    (NP_CERT_ERROR(ret) || NP_LICENSE_ERROR(ret) || NP_POLICY_ERROR(ret)))
                    // serious stuff, stop now. This could be a wrong user/password, a revoked certificate, etc
                    break;

                if (NP_FAILED(ret))
                {
                    /* wait a little, see if there's anything external (server, user)
                     * that wants to take priority on us trying to reconnect
                     * immediately
                     */
                    int nbWait = retryDelay / 10;

                    logger.d("retryDelay="+ retryDelay);

                    for (int i=0; i<nbWait; i++)
                    {
                        Sleep(10000);
                        long now = System.nanoTime()/1000000000;
                        // Times are whole seconds on the nanoTime clock; an external event stamped
                        // within the last 10 s ends the wait and resets the delay, which still
                        // grows by 30% before the next round, to 13.
                        if (lastExternalEvent >= now - 10)
                        {
                            retryDelay = resumeRetryInitDelay;
                            break;
                        }
                    }

                    retryDelay = retryDelay * 13 / 10;
                }
            }

            // just don't loop if we're connected
            if (NP_SUCCEEDED(ret) || bStopApplication)
                break;

            currentTime = System.nanoTime() / 1000000000;
        }
        while (currentTime <= timeLimit);

        return ret;
    }

    /**
     * Sends through sendInternal and runs retry on failure; a successful retry resends the
     * unacknowledged history, which includes this packet when store was true. Returns the send or
     * retry result.
     */
    public long send(ByteBuffer bb, boolean store)
    {
        {
            long ret = sendInternal(bb, store);

            if (NP_FAILED(ret))
                ret = retry();

            logger.d("send packet return " + ret);
            return ret;
        }
    }

    public boolean bReconnectNow = false;
    public boolean bResumeNow = false;

    /**
     * Reads one packet; on failure with resume enabled, it runs retry and reads again only while
     * the resume reply announced pending incoming data. Returns null when no packet could be read;
     * packetReceived counts only returned packets.
     */
    public Packet receive( boolean resumeEnabled )
    {
        Packet p=null;

        try
        {
            p = receiveInternal();
        }
        catch(Exception e)
        {
            logger.w("", e);
        }

        if (p == null && resumeEnabled)
        {
            while(true)
            {
                long ret = retry();
                // Without announced incoming data a successful retry still ends the loop, and null
                // is returned.
                if (NP_FAILED(ret) || !incomingData)
                {
                    break;
                }

                try
                {
                    p = receiveInternal();
                }
                catch(Exception e)
                {
                    logger.w("", e);
                }
                if (p!=null)
                    break;
            }
        }

        if (p!=null)
            packetReceived++;

        return p;
    }

    /**
     * Reads one packet from the server channel or the TLS read pipe using the shared selector,
     * allowing readPacketTimeout seconds, 30 by default, per read. The header is fed to the packet
     * one byte at a time until the read state is just before the data or complete; the body is
     * then read in chunks of at most 4096 bytes.
     */
    private Packet receiveInternal() throws IOException, TimeoutException, NPIOException
    {
        if (threadId!=Thread.currentThread().getId())
        {
            try
            {
                throw new Exception("This must be called from the communications thread only.");
            }
            catch(Exception e)
            {
                logger.e("", e);
            }
        }

        NPNotification.updateTransfer();

        ByteBuffer bbb = readByte.getByteBuffer();
        ByteBuffer rbb = readBuf.getByteBuffer();
        DynamicDataHandler ddh = new DynamicDataHandler();
        Packet p = new Packet(ddh);

        // The previous read state is passed in and replaced; disconnect sets it to null so a new
        // connection starts without it.
        prs = Packet.startRead(this, prs);

        // Both the socket channel and the pipe source are selectable, which the cast on the next
        // line relies on.
        ReadableByteChannel channel = (sslSocket == null) ?  socketChannel : sslReadPipe.source();
        ((SelectableChannel) channel).register(selector, SelectionKey.OP_READ);

        /* receive header - don't handle any NPIOException at this level */

        int read;
        do
        {
            bbb.clear();
            if (select(selector, readPacketTimeout*1000)!=0)
            {
                selector.selectedKeys().clear();

                // 1 byte from packet header are read at a time to avoid later reading
                // of too much data in Packet::read()

                read = channel.read(bbb);
                // A read of 0 after a ready select, as well as -1, is treated as a lost
                // connection.
                if (read > 0)
                {
                    bbb.flip();

                    p.moreData(prs, readByte);
               }
                else
                {
                     throw new IOException("receive");
                }
            }
            else
            {
                throw new TimeoutException("receive");
            }
        }
        while (!prs.isJustBeforeData() && !prs.isComplete());

        /* complete packet received */
        int remaining = p.getSize(); // total packet bytes

        while (remaining > 0)
        {
            rbb.clear();

            // The limit stops each read at the packet end so bytes of the next packet stay in the
            // channel; a 10000-byte body gives limits 4096, 4096 and 1808 when each read fills its
            // buffer.
            rbb.limit((remaining < rbb.capacity()) ? remaining : rbb.capacity());

            if (select(selector, readPacketTimeout*1000)!=0)
            {
                selector.selectedKeys().clear();

                read = channel.read(rbb);
                if (read>0)
                    remaining -= read;
                else
                     throw new IOException("receive");

                rbb.flip();

                p.moreData(prs, readBuf);
                // The packet may report completion before remaining reaches zero, which also ends
                // the loop.
                if (prs.isComplete())
                    break;
            }
            else
                throw new TimeoutException("receive");
        }

        return p;
    }

    /**
     * Closes whichever of the channel and TLS socket is open; returns NP_EINVAL if closing throws,
     * a result disconnect does not check.
     */
    private long closesocket()
    {
        long result = NP_EINVAL;

        try{

            if(socketChannel != null)
                socketChannel.close();

            if(sslSocket != null)
                sslSocket.close();

            result= NP_SUCCESS;
        }
        catch(Exception e)
        {

        }
        return result;

    }

    /**
     * Marks the state disconnected, closes the socket, clears the channels and read state, and
     * closes the read pipe source and write pipe sink; closing the socket and the sink ends both
     * copier threads. Always returns NP_SUCCESS and may be called when already disconnected.
     */
    public long disconnect()
    {
        KernelService.connectionState = ConnectionState.STATE_DISCONNECTED;

        NPNotification.update();

        closesocket();
        socketChannel = null;
        sslSocket = null;
        prs = null;

        try {
            if( sslReadPipe != null && sslReadPipe.source() != null)
                sslReadPipe.source().close();

            if( sslWritePipe != null && sslWritePipe.sink() != null)
                sslWritePipe.sink().close();
        }
        catch (Exception e) {
            logger.w("", e);
        }

        sslReadPipe = null;
        sslWritePipe = null;

        return NP_SUCCESS;
    }

    /**
     * Socket factory of sslContext; both are kept between connections so that a resume can reuse
     * them.
     */
    private SSLSocketFactory sslf;
    private SSLContext sslContext = null;

    /**
     * URL-encoded result of getDeviceId, sent as di= only when a work profile is provisioned.
     */
    private String sDeviceId = "";

    /**
     * Builds the URL-encoded query string of the start request: version, device id, request
     * counter, base64 CSR, platform and capability flags, then optional credentials, the resume
     * flag, device-admin state and, with a connected network, network type, roaming, root and
     * policy flags. Returns null only if UTF-8 encoding is unsupported; a failure in the network
     * part is logged and leaves those fields out.
     */
    @SuppressWarnings("deprecation")
    private String newParameters(
        short protocolVersion,
        String user, String pwd,
        String devid, boolean resume,
        String certif,
        String mfaToken, String mfaOTP)
    {
        String parms;
        boolean isKnoxAttested;

        try {
            String e_user    = (user==null)?null:URLEncoder.encode(user, "UTF-8");
            String e_pwd     = (pwd==null)?null:URLEncoder.encode(pwd, "UTF-8");
            // A null device id still yields an empty s= field, whereas null credentials leave
            // their fields out.
            String e_devid   = (devid==null)?"":URLEncoder.encode(devid, "UTF-8");
            String e_mfaToken   = (mfaToken==null)?null:URLEncoder.encode(mfaToken, "UTF-8");
            String e_mfaOTP = (mfaOTP==null)?null:URLEncoder.encode(mfaOTP, "UTF-8");

            sDeviceId = getDeviceId(context) == "" ? "" : URLEncoder.encode(getDeviceId(context),"UTF-8");

            // report whether Knox attestation can be done on this device
            isKnoxAttested = AttestationCheck.isAttestationSupported(context);

            // One position of the f= value switches between "a" and "0" according to attestation
            // support.
            String sCapabilities = "aaaa" + (isKnoxAttested ? "a" : "0") + "aaa";

            // d= wraps at 1000: the 999th request sends 999 and the 1000th sends 0.
            parms = String.format("v=%d&s=%s&d=%d" + "&c=%s&x=Android&f=" + sCapabilities,
                protocolVersion,
                e_devid,
                ++requestCounter % 1000,
                ((certif==null)?"":certif)
            );

            if (e_user != null ) parms += "&u=" + e_user;
            if (e_pwd  != null ) parms += "&p=" + e_pwd;
            if (e_mfaToken != null ) parms += "&k=" + e_mfaToken;
            if (e_mfaOTP  != null ) parms += "&m=" + e_mfaOTP;
            if (resume) parms += "&r=R";
            if (!AdminUtil.isAdminActive(context, logger) && !AdminUtil.isWorkProfileProvisioned(context))
                parms += "&b=1"; // neither device admin nor work profile
            if (AdminUtil.isWorkProfileProvisioned(context))
                parms += "&di=" + sDeviceId;

            /* specific addition for netinfo */
            try
            {
                ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo ni = cm.getActiveNetworkInfo();

                // Reset first, so it stays false when no active network is connected.
                isWifiConnected = false;

                if (ni!=null && ni.isConnected())
                {
                    bPhoneRoaming = ni.isRoaming();
                    netType = (short)ni.getType();
                    netSubtype = (short)ni.getSubtype();

                    // Type and subtype names are joined and trimmed, so a network without a
                    // subtype name sends only its type name.
                    String e_iface = URLEncoder.encode((ni.getTypeName() + " " + ni.getSubtypeName()).trim(), "UTF-8");

                    // Mobile networks become type 1 with subtype codes from the switch, for
                    // example HSPA gives 10 and EDGE gives 6; subtypes not listed keep the
                    // platform's own value.
                    if (netType == ConnectivityManager.TYPE_MOBILE)
                    {
                        netType = 1;

                        // determine subtype (2g, 3g)
                        switch (netSubtype)
                        {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            netSubtype = 0;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            netSubtype = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            netSubtype = 6;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            netSubtype = 7;
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            netSubtype = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            netSubtype = 4;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            netSubtype = 3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            netSubtype = 10;
                            break;
                        }
                    }
                    else
                    {
                        // Wi-Fi is sent as type 2, subtype 2, and any other network as 0, 0.
                        if (netType == ConnectivityManager.TYPE_WIFI)
                        {
                            isWifiConnected = true;
                            netType = 2;
                            netSubtype = 2;
                    }
                    else
                    {
                            // neither wifi nor mobile
                        netType = 0;
                        netSubtype = 0;
                    }
                    }

                    // For example, roaming on a non-rooted device that has the policy gives a=1,
                    // j=0, sac=1.
                    parms += String.format(
                        "&i=%s&n=%d&t=%d&a=%d&j=%d&sac=%d",   // sac: smart access policy present
                        e_iface,
                        netType,
                        netSubtype,
                        (bPhoneRoaming)?1:0,
                        Util.isRooted(context) ? 1 : 0,
                        Cert.hasZsaPolicy(context)?1:0);
                }
            }
            catch (Exception e)
            {
                logger.d("", e);
            }
        } catch (UnsupportedEncodingException e)
        {
            logger.e("", e);
            return null;
        }

        return parms;
    }

    /**
     * Fills SHTP_START with the path, the query string, host and port; with a session id the path
     * becomes, for example, /svc;jsessionid=ABC, placed before the ?. The template declares a
     * fixed content-length of 1000000000, and the packet stream is then written on the same
     * connection as that body.
     */
    private byte[] newHTTPStartReq(ServletDef servletDef, String parameters, String jSessionId)
    {
        /* build request with listener path and parms */
        return String.format(
            SHTP_START,
            servletDef.path + (jSessionId != null ? ";jsessionid=" + jSessionId : ""),
            parameters,
            servletDef.hostname, servletDef.port).getBytes();
    }

    /**
     * Builds the CONNECT request for the target server; a null userAgent sends a fixed default
     * string, and connectAttempt always passes null.
     */
    private byte[] newHTTPProxyReq(ServletDef servletDef, String userAgent)
    {
        /* build the proxy CONNECT request */
        String defaultUA = "Mozilla/4.0 (compatible; MSIE 4.01; Windows CE; PPC; 240x320)";
        String s = (userAgent==null)?defaultUA:userAgent;

        return String.format(SHTP_PROXY, servletDef.hostname, servletDef.port, s, servletDef.hostname).getBytes();
    }

    /**
     * Copies decrypted bytes from the TLS socket into the read pipe until the socket reaches end
     * of stream or fails, then closes the sink so that receiveInternal reads -1 and raises
     * IOException.
     */
    private Runnable sslReadThread = new Runnable()   {
        public void run()
        {
            int read;
            byte[] buffer = new byte[4096];
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            Pipe.SinkChannel sc = null;

            try {
                // A timeout of 0 removes the one left by receiveHTTPHeaders, so idle periods do
                // not end the thread.
                sslSocket.setSoTimeout(0);

                sc = sslReadPipe.sink();

                while(true)
                {
                     read = sslSocket.getInputStream().read(buffer);

                     if (read<0)
                         throw new IOException("sslReadThread");

                    bb.position(0);
                    bb.limit(read);
                    // The sink stays in blocking mode, so each write delivers the whole chunk
                    // before the next socket read.
                    sc.write(bb);
                }
            } catch (Exception e) {
                logger.d("",e);

                try
                {
                    sc.close();
                }
                catch (Exception e2) {
                    logger.d("",e2);
                }
            }
        }
    };

    /**
     * Copies bytes from the write pipe into the TLS socket and flushes after each chunk, until the
     * sink is closed and read returns -1, or a write fails. The source stays blocking, so the
     * thread waits for data.
     */
    private Runnable sslWriteThread = new Runnable() {
        public void run()
        {
            int read;
            byte[] buffer = new byte[4096];
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            Pipe.SourceChannel sc = null;

            try
            {
                sc = sslWritePipe.source();

                while(true)
                {
                    bb.clear();

                    read = sc.read(bb);

                    if (read < 0)
                        throw new IOException("sslWriteThread");

                    // bb.position() after the read is the number of bytes taken from the pipe, at
                    // most 4096.
                    sslSocket.getOutputStream().write(buffer, 0, bb.position());
                    sslSocket.getOutputStream().flush();
                }
            }
            catch (Exception e)
            {
                logger.d("",e);

                try
                {
                    sc.close();
                }
                catch (Exception e2) {
                    logger.d("",e2);
                }
            }
        }
    };


    /**
     * Uses the first IPv4, non-loopback local address, as converted by Util.getIP; if none is
     * found the value stays 0 and only ranges starting at 0 or below match. Entries need a
     * hostname, path and non-zero port. A match equal to lastFailedServer is kept but the search
     * goes on: with A and B matching and A failed last, B is returned; with only A matching, A is
     * still returned.
     */
    private ServletDef getServer()
    {
        // return first server of alternate servers list with IP range matching local address, or default server
        ServletDef chosenServer = defaultServer;
        long ipAddress = 0;

        if( this.alternateServers != null) // we have a list
        {
            try
            {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while(interfaces.hasMoreElements() && ipAddress == 0 )
                {
                    NetworkInterface ni = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while(addresses.hasMoreElements() && ipAddress == 0)
                    {
                        InetAddress ia = addresses.nextElement();
                        if( 	(ia instanceof Inet4Address) &&
                            !ia.isLoopbackAddress()
                            )
                        {
                            logger.d("local address (" + ni.getDisplayName() + ")=" + ia.getHostAddress());
                            ipAddress = Util.getIP(ia);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.d("",e);
                // An error while listing interfaces returns the default server without looking at
                // the alternates.
                return chosenServer;
            }

            for( ServletDef sd : this.alternateServers )
            {
                if(  sd.hostname != null &&
                    sd.path != null &&
                    sd.port != 0  &&
                    sd.ipBegin <= ipAddress &&
                    sd.ipEnd >= ipAddress )
                {
                    chosenServer = sd;
                    // are we looking after the same as the previous, failed server ?
                    if( !sd.equals(lastFailedServer) )
                        break;
                    // ok, we have a matching server but it's the same as the previous. Keep looking for a better match.....
                }
            }
        }

        return chosenServer;
    }


    /**
     * Takes the same lock as the server choice in connectAttempt; before any attempt it returns
     * the default server.
     */
    public ServletDef getCurrentServer()
    {
        synchronized (this)
        {
            return(currentServer==null)?this.defaultServer:this.currentServer;
        }
    }

    /**
     * Any thread may queue a packet here under the lock on pendingPackets; KernelService is then
     * started with a wakeup extra, and the communication thread takes packets through
     * getPendingPacket.
     */
    public void postPacket(ByteBuffer bb)
    {
        synchronized (pendingPackets)
        {
            pendingPackets.add(bb);
        }

        // wake up the service so that the packet gets sent
        Intent startupIn = new Intent(context, KernelService.class);
        startupIn.putExtra("wakeup", true);
        context.startService(startupIn);
    }

    /**
     * Removes and returns the oldest queued packet, or null when the queue is empty.
     */
    public ByteBuffer getPendingPacket()
    {
        synchronized (pendingPackets)
        {
            return pendingPackets.isEmpty() ? null : pendingPackets.remove(0);
        }
    }

    public boolean havePendingPackets()
    {
        synchronized (pendingPackets)
        {
            return !pendingPackets.isEmpty();
        }
    }

    /**
     * Polls the queue up to 10 times at 500 ms intervals, about 5 s in all. An empty queue only
     * shows the packets were taken, so 2 s more pass before returning true; false means packets
     * were still queued at every poll.
     */
    public boolean waitForPendingPacketsToBeSent()
    {
        boolean result = false;

        for (int i=0; i<10; i++)
        {
            synchronized (pendingPackets)
            {
                if (pendingPackets.isEmpty())
                    result = true;
            }

            if (result)
            {
                Sleep(2000);
                return true;
            }

            Sleep(500);
        }

        return false;
    }

    /**
     * Logs the session cache size and timeout, then each cached session's peer host, port,
     * validity and id; sslSessionContext must be set before calling.
     */
    private void dumpSessionCache()
    {
        logger.d("session cache size=" + sslSessionContext.getSessionCacheSize() + ", timeout="
            + sslSessionContext.getSessionTimeout());

        Enumeration<byte[]> sessions = sslSessionContext.getIds();
        for (byte[] s : Collections.list(sessions))
        {
            logger.d("session cached:" + sslSessionContext.getSession(s).getPeerHost() + " / "
                + sslSessionContext.getSession(s).getPeerPort() + " / " + sslSessionContext.getSession(s).isValid()
                + sslSessionContext.getSession(s).getId());
        }
    }

    /**
     * Returns the value after JSESSIONID= up to the next semicolon, or to the end trimmed:
     * "Set-Cookie: JSESSIONID=ABC; Path=/" gives ABC. Returns null when the tag is absent.
     */
    public static String getSessionId(String cookie){
        String sessionId = null;
        String sessionIdTag = "JSESSIONID=";
        int start = cookie.indexOf(sessionIdTag);
        if (start >= 0){
            start += sessionIdTag.length();
            int end = cookie.indexOf(';', start);

            if(end >=0)
                sessionId = cookie.substring(start, end);
            else
                sessionId = cookie.substring(start).trim();
        }
        return sessionId;
    }

    //get Tenant id out of provided URL path
    private String getTenant(String path) {
        // For "/t1/listener" the first slash is at 0 and the last at 3, giving "t1"; a path with
        // fewer than two slashes gives null, and a null path throws.
        String tenant = null;

        int firstSlash = path.indexOf('/');
        int lastSlash = path.lastIndexOf('/');

        if (firstSlash >= 0 && lastSlash >= 0 && firstSlash != lastSlash) {
            tenant = path.substring(firstSlash + 1, lastSlash);
        }
        return tenant;
    }

    /**
     * Returns the connection parameters
     * */
    public ConnectionParameters getConnectionParameters(){

        return parameters;
    }

    public static boolean isWifiConnected()
    {
        return isWifiConnected;
    }

    public long getThreadId() {
        return threadId;
    }

    /**
     * Queries the content provider at the URI below for android_id and converts the second column
     * from decimal to hex, so 255 becomes ff. Returns an empty string when there is no row, fewer
     * than two columns or a non-numeric value; the cursor is closed after reading.
     */
    private String getDeviceId(Context context){
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String params[] = {ID_KEY};
        String deviceId = "";

        Cursor c = context.getContentResolver().query(URI, null, null, params, null);

        if (c != null && c.moveToFirst() && c.getColumnCount() >= 2) {
            try {
                deviceId = Long.toHexString(Long.parseLong(c.getString(1)));
            } catch (java.lang.NumberFormatException e) {
                // ignore this exception here
            }
        }
        if (c != null)
            c.close();
        return deviceId;
    }
}
