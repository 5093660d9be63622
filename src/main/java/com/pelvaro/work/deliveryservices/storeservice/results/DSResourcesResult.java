/*
 * Keeps an HTTP entity and the content stream taken from it, so a caller can read the body and its
 * length and then release both through consumeContent.
 */
package com.pelvaro.work.deliveryservices.storeservice.results;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class DSResourcesResult {
    private HttpEntity m_entity;
    private InputStream m_inputStream;

    public void setResult(HttpEntity entity) throws IllegalStateException, IOException {
        m_entity = entity;
        m_inputStream = entity.getContent();
    }

    public InputStream getContent() {
        return m_inputStream;
    }

    public Long getContentLength() {
        return m_entity.getContentLength();
    }

    /**
     * Once both fields are cleared, later calls do nothing and getContent returns null. An
     * IOException here is printed, not thrown.
     */
    public void consumeContent() {
        if (m_entity != null) {
            try { m_entity.consumeContent(); } catch (IOException e) { e.printStackTrace(); }
            m_entity = null;
            m_inputStream = null;
        }
    }
}
