/*
 * Receives the outcome of policy parsing: either the parsed policies or notice of an unsupported
 * schema version.
 */
package com.pelvaro.work.deliveryservices.policyservice.parser;

import org.xml.sax.SAXException;

public interface IPoliciesParserCallback {
	
	void onPoliciesParsed(AppPolicies policies)  throws SAXException;

	void onInCompatibleSchemaVersion()  throws SAXException;
}
