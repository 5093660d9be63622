package com.pelvaro.viewcertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.MAM.Android.AuthSSO.MITM.TestCerts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Comparing certificates the user accepted, and the certificate view of the SSL dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SslCertificateComparisionTest {

    @Test
    public void certificatesAreEqualOnlyWithTheSameContent() throws Exception {
        TestCerts a = new TestCerts("CN=gw.example.com, O=Example, OU=IT", 7);
        TestCerts b = new TestCerts("CN=other.example.com, O=Example, OU=IT", 8);
        X509Certificate aCopy = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(a.cert.getEncoded()));
        assertTrue(SslCertificateComparision.certificateEquals(new SslCertificate(a.cert), new SslCertificate(aCopy)));
        assertFalse(SslCertificateComparision.certificateEquals(new SslCertificate(a.cert), new SslCertificate(b.cert)));
    }

    @Test
    public void certificateViewShowsTheNamesFingerprintAndWarnings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCerts a = new TestCerts("CN=gw.example.com, O=Example, OU=IT", 0x1A2B);
        SslCertificate cert = new SslCertificate(a.cert);

        View view = CtxSslCertificate.inflateCertificateView(context, cert, a.cert);
        assertEquals("gw.example.com", ((TextView) view.findViewById(R.id.to_common)).getText().toString());
        assertEquals("Example", ((TextView) view.findViewById(R.id.by_org)).getText().toString());
        assertEquals("1A:2B", ((TextView) view.findViewById(R.id.serial_number)).getText().toString());
        assertEquals(95, ((TextView) view.findViewById(R.id.sha256_fingerprint)).getText().length());

        SslError error = new SslError(SslError.SSL_EXPIRED, cert, "https://gw.example.com/");
        error.addError(SslError.SSL_IDMISMATCH);
        assertEquals(R.drawable.ic_dialog_browser_security_bad, CtxSslCertificate.getIcon(error, context, view));
        LinearLayout placeholder = (LinearLayout) view.findViewById(R.id.placeholder);
        assertEquals(2, placeholder.getChildCount());
        assertEquals(context.getString(R.string.ssl_mismatch),
                ((TextView) placeholder.getChildAt(0).findViewById(R.id.warning)).getText().toString());

        View plain = CtxSslCertificate.inflateCertificateView(context, cert, null);
        assertEquals(null, plain.findViewById(R.id.sha1_fingerprint));
        assertEquals(R.drawable.ic_dialog_browser_security_good, CtxSslCertificate.getIcon(null, context, plain));
    }
}
