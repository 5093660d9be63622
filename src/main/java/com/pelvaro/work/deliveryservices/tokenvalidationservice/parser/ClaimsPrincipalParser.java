/*
 * Reads the identity name out of an XML document into a new ClaimsPrincipal. An XPath query finds
 * an identity element under a claimsPrincipal element anywhere in the document, and that element's
 * name attribute becomes the principal's identity name. If the element or the attribute is
 * missing, DeliveryServicesException is thrown with the invalid-claims-identity status, and XPath
 * evaluation errors are wrapped in the same exception type.
 */
package com.pelvaro.work.deliveryservices.tokenvalidationservice.parser;

import com.pelvaro.work.deliveryservices.tokenvalidationservice.ClaimsPrincipal;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ClaimsPrincipalParser {
	private static final String IDENTITY_EXP = "//claimsPrincipal/identity";
	private static final String NAME_IDENTITY_EXP = "name";

	public static ClaimsPrincipal getClaimsPrincipal(Document doc) throws DeliveryServicesException {
		ClaimsPrincipal claimsPrincipal=new ClaimsPrincipal();
		// Stays true unless both the identity element and its name attribute are found, so either
		// one missing ends in the invalid-identity exception.
		boolean bInvalidClaimsIdentity = true;

		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			// With XPathConstants.NODE only the first match in document order is returned, so
			// later identity elements are ignored.
			Node identity = (Node)  xpath.evaluate(IDENTITY_EXP, doc, XPathConstants.NODE);
			if (identity != null) {
				Node identityNameNode = identity.getAttributes().getNamedItem(NAME_IDENTITY_EXP);
				if (identityNameNode != null) {
					claimsPrincipal.setIdentityName(identityNameNode.getNodeValue());
					bInvalidClaimsIdentity = false;
				}
			}

			if (bInvalidClaimsIdentity) {
				// This exception is not an XPathExpressionException, so it passes through the
				// catch below unchanged.
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidClaimsIdentity);
			}
		} catch (XPathExpressionException e) {
			throw new DeliveryServicesException(e);
		}

		return claimsPrincipal;
	}
}
