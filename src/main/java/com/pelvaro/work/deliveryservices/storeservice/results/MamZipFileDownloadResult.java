/*
 * Wraps a downloaded HTTP entity and its content stream, plus a flag the caller sets to mark the
 * payload as an APK. consumeContent releases the entity when reading is done.
 */
package com.pelvaro.work.deliveryservices.storeservice.results;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class MamZipFileDownloadResult {
    private HttpEntity m_entity;
    private InputStream m_inputStream;
    private boolean apkFileType = false;
    
    public void setAPKFileType(boolean value) {
        apkFileType = value;
    }
    
    public boolean isAPKFileType() {
        return apkFileType;
    }

    /**
     * setResult has to run before getContentLength, which reads the stored entity.
     */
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
     * After release both fields are null, so a second call does nothing and getContent returns
     * null.
     */
    public void consumeContent() {
        if (m_entity != null) {
            try { m_entity.consumeContent(); } catch (IOException e) { e.printStackTrace(); }
            m_entity = null;
            m_inputStream = null;
        }
    }
}
