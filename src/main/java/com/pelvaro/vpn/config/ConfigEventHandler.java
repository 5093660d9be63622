/*
 * Buffers an HTTP response body in memory and exposes it once the body ends. Each data() call
 * appends a chunk to the stream, and endData() turns everything collected into a ByteBuffer.
 * getContent() and getContentLength() read that buffer, so they must only be called after
 * endData(). Until then the buffer field is null.
 */
package com.pelvaro.vpn.config;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import com.pelvaro.vpn.http.EventHandler;
import com.pelvaro.vpn.http.Headers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ConfigEventHandler
implements EventHandler {
    ByteBuffer buf;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Override
    public void certificate(SslCertificate sslCertificate) {
    }

    @Override
    public void data(byte[] bytes, int length) {
        this.out.write(bytes, 0, length);
    }

    @Override
    public void endData() {
        // Because wrap() sizes the buffer to the array, its capacity equals the number of body
        // bytes, and that is what getContentLength() reports.
        this.buf = ByteBuffer.wrap(this.out.toByteArray());
        try {
            this.out.close();
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void error(int code, String message) {
    }

    public byte[] getContent() {
        // This returns the buffer's backing array, which is the very array built in endData().
        return this.buf.array();
    }

    public int getContentLength() {
        return this.buf.capacity();
    }

    @Override
    public boolean handleSslErrorRequest(SslError sslError) {
        return false;
    }

    @Override
    public void headers(Headers headers) {
    }

    @Override
    public void status(int majorVersion, int minorVersion, int code, String reason) {
    }
}
