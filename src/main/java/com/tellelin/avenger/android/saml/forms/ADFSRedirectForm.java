/*
 * Reads an HTML page that carries a form with a SAMLResponse input and keeps two values from it:
 * the form's action attribute and the value of the SAMLResponse input. The constructor does all
 * the work with a SAX parse, and the getters only return what that parse stored. If anything
 * fails, the error is logged and both values may stay null.
 */
package com.tellelin.avenger.android.saml.forms;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ADFSRedirectForm {

	private static Logger logger = Logger.getLogger("ADFSRedirectForm");

	String SAMLResponse;

	String action;

	public String getAction() {
		return action;
	}

	public String getSAMLResponse() {
		return SAMLResponse;
	}

	public ADFSRedirectForm(String body) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			DefaultHandler handler = getHandler();
			// Drops everything before the first "<html>" so the parser starts at the root element.
			// If "<html>" is absent, indexOf gives -1, substring throws, and the catch leaves both
			// fields null.
			body = body.substring(body.indexOf("<html>"));
			// getBytes() with no argument encodes with the platform default charset.
			saxParser.parse(new ByteArrayInputStream(body.getBytes()), handler);

		} catch (Exception e) {
			logger.e("", e);
		}

	}

	private DefaultHandler getHandler() {
		return new DefaultHandler() {
			// never load external entities
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
				return new InputSource(new StringReader(""));
			}

			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				// Reset for each element, so within one input the name attribute must come before
				// the value attribute. For example, name="SAMLResponse" value="X" stores X, but
				// value="X" name="SAMLResponse" stores nothing.
				String current = "";
				if ("input".equals(qName)) {
					for (int i = 0; i < attributes.getLength(); i++) {
						if ("name".equals(attributes.getQName(i))
								&& "SAMLResponse".equals(attributes.getValue(i))) {
						  current = "SAMLResponse";
						} else if ("value".equals(attributes.getQName(i))
								&& "SAMLResponse".equals(current)) {
							SAMLResponse = attributes.getValue(i);
						}
					}
				} else if ("form".equals(qName)) {
					for (int i = 0; i < attributes.getLength(); i++) {
						if ("action".equals(attributes.getQName(i))) {
							// If the page has several forms, the action of the last one parsed
							// wins.
							action = attributes.getValue(i);
						}
					}
				}
			}
		};
	}

}
