package com.pelvaro.work.authmanager.storefront.genericforms.formelements;

/**
 * The fields are copied verbatim from XML. A missing element gives an empty string, not null.
 */
public class GenericFormsCredential
{
	public String type; //like username/password/newpassword/etc
	public String id; //like CredentialId-XXXXXXXXX
	public String saveId;//like ExplicitForms-Username
}
