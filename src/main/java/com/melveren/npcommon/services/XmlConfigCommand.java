/*
 * Carries one XML configuration exchange: a command code, a bit set of options, the XML text and
 * an optional 32-bit reference. Individual bits of options are set or cleared through boolean
 * accessors; the same field also serves as the status of an answer. newServiceHandler copies this
 * state into an XmlConfigServiceHandler for sending.
 */
package com.melveren.npcommon.services;

import java.util.concurrent.atomic.AtomicLong;

public class XmlConfigCommand extends CommandMessageBase<XmlConfigServiceHandler> {
    /**
     * Option bits: bit 0 asks for an XML result, bit 1 applies on the container, and bit 2 applies
     * the light variant; each setter changes only its own bit.
     */
    private static final int XML_RESULT_MASK = 1;
    private static final int APPLY_ON_CONTAINER_MASK = 1 << 1;
    private static final int APPLY_ON_CONTAINER_LIGHT_MASK = 1 << 2;
    /**
     * Shared by all instances, so references from different commands never repeat until the
     * counter wraps.
     */
    private static final AtomicLong idCounter = new AtomicLong(0);

    private final int commandCode;
    private long options;
    private String xmlContent;
    private Long reference;

    public XmlConfigCommand(int commandCode) {
        this.commandCode = commandCode;
    }

    public boolean isGetXmlResult() {
       return (options & XML_RESULT_MASK) != 0;
    }

    public void setGetXmlResult(boolean xmlResultBit) {
        if (xmlResultBit) {
            options |= XML_RESULT_MASK;
        } else {
            options &= ~XML_RESULT_MASK;
        }
    }

    public boolean isApplyOnContainer() {
        return (options & APPLY_ON_CONTAINER_MASK) != 0;
    }

    public boolean isApplyOnContainerLight() {
        return (options & APPLY_ON_CONTAINER_LIGHT_MASK) != 0;
    }

    public void setApplyOnContainerLight(boolean containerLightBit) {
        if (containerLightBit) {
            options |= APPLY_ON_CONTAINER_LIGHT_MASK;
        } else {
            options &= ~APPLY_ON_CONTAINER_LIGHT_MASK;
        }
    }

    public void setApplyOnContainer(boolean containerBit) {
        if (containerBit) {
            options |= APPLY_ON_CONTAINER_MASK;
        } else {
            options &= ~APPLY_ON_CONTAINER_MASK;
        }
    }

    /**
     * Package-private so that the handler can copy the whole bit set in both directions.
     */
    long getOptions() {
        return options;
    }

    void setOptions(long options) {
        this.options = options;
    }

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }
  
    /**
     * Query and answer accessors all read and write the same xmlContent field.
     */
    @Deprecated
    public String getQuery() {
        return xmlContent;
    }

    @Deprecated
    public void setQuery(String query) {
        xmlContent = query;
    }

    @Deprecated
    public String getAnswer() {
        return xmlContent;
    }

    @Deprecated
    public void setAnswer(String answer) {
        xmlContent = answer;
    }

    public Long getReference() {
        return reference;
    }

    public void setReference(Long reference) {
        this.reference = reference;
    }

    public void generateReference(){
        // Masked to 32 bits to fit the 4-byte field on the wire; after 4294967295 the next value
        // is 0.
        reference = idCounter.incrementAndGet() & 0xFFFFFFFFL;
    }

    public int getCommandCode() {
        return commandCode;
    }

    /**
     * Status and options share one field, so setStatus replaces every option bit.
     */
    public long getStatus() {
        return options;
    }

    public void setStatus(long status) {
        this.options = status;
    }

    @Override
    public XmlConfigServiceHandler newServiceHandler() {
        return new XmlConfigServiceHandler(this);
    }
}
