/*
 * Builds a login form description in two SAX passes. The first pass reads an XML config that names
 * the user and password fields and lists custom fields, each with a default value and a provided
 * flag. The second pass reads the form HTML, fills in the values of those fields from matching
 * inputs, and records the form action. Custom fields that got no value from the HTML then fall
 * back to their defaults. Any exception is logged, and the object keeps whatever was filled in up
 * to that point.
 */
package com.tellelin.avenger.android.saml.forms;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CustomForm {

	private static Logger logger = Logger.getLogger("CustomForm");
	
	public String userField;
	public String passwordField;
	public String action;
	
	
	/**
	 * Keyed by fieldname. A second entry with the same name replaces the first.
	 */
	public HashMap<String, CustomField> customFields;
	

	public class CustomField {
		public String name;
		public String value;
		public boolean isProvided;
		public String defaultValue;

		@Override
		public String toString() {
			return name + "|" + value + "|" + isProvided + "|" + defaultValue;
		}
		
	}

	public CustomForm(String xml, String formHTML) {
		try {
			customFields = new HashMap<String, CustomField>();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			DefaultHandler handler = getConfigHandler();
			// The config must be parsed first. The form handler only matches input names that are
			// already keys in customFields.
			saxParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")),
					handler);

			handler = getFormHandler();
			saxParser.parse(new ByteArrayInputStream(formHTML.getBytes("UTF-8")),
					handler);
			
			// Skipped when either parse throws, so on failure some values can stay null.
			for (CustomField cf : customFields.values()) {
				if(null == cf.value) {
					cf.value = cf.defaultValue;
				}
			}

		} catch (Exception e) {
			logger.e("", e);
		}
	}

	private DefaultHandler getConfigHandler() {
		return new DefaultHandler() {

			String currentName;
			CustomField currentCustomField;
			StringBuilder text = new StringBuilder();

			// never load external entities
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
				return new InputSource(new StringReader(""));
			}

			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				currentName = qName;
				text.setLength(0);
				// A fieldname, defaultvalue or isprovided element that appears before any
				// customFields element would dereference a null currentCustomField.
				if (qName.equals("customFields")) {
					currentCustomField = new CustomField();
				}
			}

			public void characters(char ch[], int start, int length)
					throws SAXException {
				text.append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// The text buffer is cleared at every start and end tag. As a result, only a leaf
				// element's own text reaches here, and a parent with children sees an empty
				// string.
				currentName = qName;
				String v = text.toString();
				text.setLength(0);
				if (currentName.equals("fieldname")) {
					currentCustomField.name = v;
					customFields.put(v, currentCustomField);
				} else if (currentName.equals("defaultvalue")) {
					currentCustomField.defaultValue = v;
				} else if (currentName.equals("isprovided")) {
					// Boolean.parseBoolean does not trim its input. "TRUE" gives true, but " true"
					// with a leading space gives false.
					currentCustomField.isProvided = Boolean.parseBoolean(v);
				} else if (currentName.equals("passwordfield")) {
					passwordField =	v;
				} else if (currentName.equals("usernamefield")) {
					userField =	v;
				} 
			}
		};
	}

	private DefaultHandler getFormHandler() {
		return new DefaultHandler() {
			// This is reset at each input element and set by a matching name attribute.
			CustomField currentCustomField = null;

			// never load external entities
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
				return new InputSource(new StringReader(""));
			}
			
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if ("input".equals(qName)) {
					currentCustomField = null;
					String value = null;
					// Unlike the single-field parse, attribute order does not matter here, because
					// the name match and the value are collected separately.
					for (int i = 0; i < attributes.getLength(); i++) {
						if ("name".equals(attributes.getQName(i))
								&& customFields.containsKey(attributes
										.getValue(i))) {
							currentCustomField = customFields.get(attributes
									.getValue(i));
						} else if ("value".equals(attributes.getQName(i))) {
							value = attributes.getValue(i);
						}
					}
					// An input that matches a field but has no value attribute leaves the field's
					// value untouched, so its default can still apply later.
					if (currentCustomField != null && value != null) {
						currentCustomField.value = value;
						logger.d("setting " + currentCustomField.name + " to " + currentCustomField.value);
					}
					// Cleared so that a later input cannot overwrite this field.
					currentCustomField = null;
				} else if("form".equals(qName)) {
					for (int i = 0; i < attributes.getLength(); i++) {
						if ("action".equals(attributes.getQName(i))) {
							// When there are several forms, the last action attribute parsed wins.
							action = attributes.getValue(i);
						}
					}
				}
			}
		};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// HashMap iteration order is unspecified, so the order of the lines can vary.
		for (CustomField cf : customFields.values()) {
			sb.append(cf.name + "=" + cf.value + "\r\n");
		}
		sb.append("user field is " + userField + "\r\n");
		sb.append("password field is " + passwordField + "\r\n");
		sb.append("action is " + action);
		return sb.toString();
	}

}
