package com.pelvaro.work.location.geofence.policy;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses an XML document with Geofence policy configurations.
 */
public class GeofencePolicyParser {

    private static final Logger logger = Logger.getLogger("GeofencePolicyParser");

    /**
     * Parses a geofence policy into a GeofencePolicy object.
     *
     * @param xmlDocument  XML document with geofence location policy configurations.
     * @return  a geofence policy instance with attributes as per the given policy doc
     */
    public static GeofencePolicy parse(String xmlDocument) {

        // The returned object is never null. On any parse error the exception is logged, and the
        // object keeps whatever fields the handler set before the failure, with defaults for the
        // rest.
        GeofencePolicy geofencePolicy = new GeofencePolicy();

        try{
            // get a factory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handler matches on local names, which only a namespace-aware parser reports
            spf.setNamespaceAware(true);

            // get a new SAXParser
            SAXParser sp = spf.newSAXParser();

            // create an XMLReader
            XMLReader xr = sp.getXMLReader();

            // never resolve external entities
            xr.setEntityResolver(new EntityResolver() {
                // Every external entity or DTD resolves to empty input, so parsing never reads
                // outside files or network resources.
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            // create a SAXHandler to handle XML
            GeofencePolicyHandler xmlHandler = new GeofencePolicyHandler(geofencePolicy);

            // apply handler to XMLReader
            xr.setContentHandler(xmlHandler);

            // create a new byte stream
            InputStream inputStream = new ByteArrayInputStream(xmlDocument.getBytes());

            // parse the XML document
            xr.parse(new InputSource(inputStream));

        }catch(ParserConfigurationException e){
            logger.e("Parser error", e);
        }catch(SAXException e){
            logger.e("Sax error", e);
        }catch(IOException e){
            logger.e("IO error", e);
        }

        return geofencePolicy;
    }
}
