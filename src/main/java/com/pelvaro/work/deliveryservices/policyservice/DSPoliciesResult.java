/*
 * Wraps the HTTP entity of a policy response and decides whether any policy is configured for the
 * app. setEntity reads the entity's content length, or peeks at the first byte when the length is
 * unknown, and keeps a readable stream that getEntityContent hands out. consumeContent releases
 * the entity once the caller is done with it.
 */
package com.pelvaro.work.deliveryservices.policyservice;

import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.http.HttpEntity;

public class DSPoliciesResult {

    private HttpEntity m_entity;
    private InputStream m_entityContent;
    private boolean m_policyConfigured = false; // true only if policy is configured for the app.

    private static final int EOS = -1;
    private static final long UNKNOWN_CONTENT_LENGTH = -1;
    private static final Logger m_logger = Logger.getLogger(DSPoliciesResult.class);

    /**
     * The entity reference is cleared even if consuming it throws, so isEntityNull reports true
     * afterwards; the stored content stream is not cleared.
     */
    public void consumeContent() {
        if (m_entity != null) {
            try {
                m_entity.consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_entity = null;
        }
    }

    public boolean isPolicyConfigured() {
        return m_policyConfigured;
    }

    public void setEntity(HttpEntity entity) throws IOException{
        this.m_entity = entity;
        if (m_entity != null) {
            long contentLength = entity.getContentLength();
            // A known length of 0 means no policy; any other known length counts as configured
            // without reading the body.
            if (contentLength != UNKNOWN_CONTENT_LENGTH) {
                m_entityContent = m_entity.getContent();
                if (contentLength == 0) {
                    m_logger.d("Content Length returned is 0. No Policy Configured for this app");
                    m_policyConfigured = false;
                } else {
                    m_policyConfigured = true;
                }
            } else {
                // The "Content-Length" header field  may be transmitted as -1 for chunked transfer
                // Set up for Chunked transfer: Read one byte and "unread"it back for further reads.
                PushbackInputStream currentStream = new PushbackInputStream(entity.getContent());
                // Reading one byte is the only way to tell an empty chunked body from a non-empty
                // one; unread puts it back so the caller's parse still starts at the first byte.
                int firstByte = currentStream.read();
                if (firstByte == EOS) {
                    m_logger.d("Empty XML Returned. No Policy Configured for this app");
                    m_policyConfigured = false;
                } else {
                    currentStream.unread(firstByte);
                    m_policyConfigured = true;
                }
                this.m_entityContent = currentStream;
            }
        } else {
            m_policyConfigured = false;
        }
    }

    public boolean isEntityNull() {
        return (this.m_entity == null);
    }

    public InputStream getEntityContent() throws IOException {
        return m_entityContent;
    }
}
