/*
 * Reads a subscription result XML stream into three public strings, the subscription id, resource
 * id and status, by evaluating XPath over a parsed DOM.
 */
package com.pelvaro.work.deliveryservices.storeservice.parser;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SubscriptionResultParser {
    public static final String SubscriptionResultContentType = "application/vnd.citrix.subscriptionresult+xml";
    
    /**
     * The leading // matches a subscriptionResult element at any depth.
     */
    private static final String subscriptionIdQueryString  = "//subscriptionResult/subscriptionid";
    private static final String resourceIdQueryString  = "//subscriptionResult/resourceid";
    private static final String statusQueryString = "//subscriptionResult/status";
    
    /**
     * Fields start empty, so a failed or partial parse still returns non-null values.
     */
    public String subscriptionId = new String();
    public String resourceId = new String();
    public String status = new String();
    
    public static SubscriptionResultParser createFromStream(InputStream stream)
    {
        SubscriptionResultParser result = new SubscriptionResultParser();
        try {
            // Parse and query failures are caught below and only print a stack trace. The caller
            // still gets a result, and any field not yet assigned stays empty.
            Document doc = XmlUtils.readXml(stream, false);
            XPath xpath = XPathFactory.newInstance().newXPath();
            // STRING evaluation returns the text of the first matching node, or "" when no
            // subscriptionid element exists.
            result.subscriptionId = (String)xpath.evaluate(subscriptionIdQueryString, doc, XPathConstants.STRING);
            result.resourceId = (String)xpath.evaluate(resourceIdQueryString,doc, XPathConstants.STRING);
            result.status = (String)xpath.evaluate(statusQueryString,doc, XPathConstants.STRING);
            Logger.d("SubscriptionResultParser", "subsciptionId = " + result.subscriptionId + " resourceId = " + result.resourceId + " status = " + result.status);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        
        return result;
    }

 }
