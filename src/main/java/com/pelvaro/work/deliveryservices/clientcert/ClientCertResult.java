/*
 * Carries a client certificate blob with its password, ID, aliases and label, filled either from a
 * ClientCertificate or field by field, and turns it into a Bundle.
 */
package com.pelvaro.work.deliveryservices.clientcert;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.common.ClientCertificate;

import java.util.ArrayList;

public class ClientCertResult
{
	public String mCertType;
	public ArrayList<String> mAlias = new ArrayList<String>();
	public byte[] mCertBlob;
	public String mCertificateID;
	public String mLabel;
	public char[] mPassword;
	
	public ClientCertResult(ClientCertificate clientCertificate) {
		mAlias.add(clientCertificate.getAlias());
		mCertBlob = clientCertificate.getCertBlob();
		mCertificateID = clientCertificate.getCertificateId();
		mCertType = "Blob";
		mPassword = clientCertificate.getPassword();
	}
	
	public ClientCertResult() {
	}
	
	/**
	 * Returns null unless blob, type and password are all set; the bundle always records the type
	 * as Blob and does not include mLabel.
	 */
	public Bundle createCertBundle() {
		Bundle certBundle = null;
		if (mCertBlob != null && !TextUtils.isEmpty(mCertType) && mPassword != null)
        {
			certBundle = new Bundle();
            certBundle.putByteArray("CertBlob", mCertBlob);
            certBundle.putStringArrayList("certAlias", mAlias);
            certBundle.putString("certID", mCertificateID);
            certBundle.putString("CertType", "Blob");
            certBundle.putCharArray("certPassword", mPassword);
        }
		return certBundle;
	}
}
