package com.pelvaro.work.authmanager.deliveryservices.security.messages;

import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class is responsible for parsing the request tokens choices. This is done automatically
 * when the Read method is called.
 */
public class RequestTokenChoices
{
    // Content type for the HTTP requests
    public static final String ContentType = "application/vnd.citrix.requesttokenchoices+xml";

    // XML definitions for the system objects.
    public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/auth/requesttokenchoices";
    public static final String RootElementName = "requesttokenchoices";
    public static final String ChoicesElementName = "choices";
    public static final String ChoiceElementName = "choice";
    public static final String ProtocolName = "protocol";
    public static final String LocationName = "location";

    /**
     * The parentheses make the index count across all choice elements in the document, not per
     * parent, and XPath positions start at 1. With i = 2 and "protocol" appended:
     * (//requesttokenchoices/choices/choice)[2]/protocol.
     */
    private static final String getChoiceForIndex = "(//" + RootElementName + "/" + ChoicesElementName + "/" + ChoiceElementName + ")[%d]/";
    private static final String getCountChoicesExpression = "count(//" + RootElementName + "/" + ChoicesElementName + "/" + ChoiceElementName + ")";

    /**
     * getProtocolList hands out this list itself, so changes made by callers show up here.
     */
    private List<RequestTokenChoice> m_choices;

    /**
     * Constructor.
     */
    public RequestTokenChoices()
    {
        m_choices = new ArrayList<RequestTokenChoice>();
    }

    /**
     * Gets the number of request token choices.
     *
     * @return The number of choices.
     */
    public int getChoicesCount()
    {
        return m_choices.size();
    }

    /**
     * Gets the Protocol : Location pair object list.
     *
     * @return The list of choices.
     */
    public List<RequestTokenChoice> getProtocolList()
    {
        return m_choices;
    }

    /**
     * Parses the provided stream for the request token choice data and returns the parsed
     * object.
     *
     * @param stream The stream to read in.
     *
     * @return The RequestTokenChoices object that contains the parsed data.
     */
    public static RequestTokenChoices Read(InputStream stream)
    {
        // Errors are printed and swallowed. The result is never null and keeps any choices added
        // before the failure, possibly none.
        RequestTokenChoices choices = new RequestTokenChoices();
        try
        {
            Document doc = XmlUtils.readXml(stream, false);

            XPath xpath = XPathFactory.newInstance().newXPath();

            // count() yields a Double, which is 0 when no choice elements match.
            int numProtocols = ((Double) xpath.evaluate(getCountChoicesExpression, doc, XPathConstants.NUMBER)).intValue();

            if (numProtocols > 0)
            {
                // Runs from 1 through numProtocols inclusive to match XPath positions.
                for (int i = 1; i <= numProtocols; i++)
                {
                    String baseQuery = String.format(Locale.ROOT, getChoiceForIndex, i);
                    String protocolQuery = baseQuery + ProtocolName;
                    String locationQuery = baseQuery + LocationName;

                    // A missing protocol or location evaluates to "" rather than null.
                    String protocol = (String) xpath.evaluate(protocolQuery, doc, XPathConstants.STRING);
                    String location = (String) xpath.evaluate(locationQuery, doc, XPathConstants.STRING);

                    choices.m_choices.add(new RequestTokenChoice(protocol, location));
                }
            }
        }
        catch (XPathExpressionException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }

        return choices;
    }
}
