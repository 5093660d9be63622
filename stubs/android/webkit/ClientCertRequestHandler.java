// Stand-in for android.webkit.ClientCertRequestHandler, a hidden WebView class gone from SDK 35:
// it answers the platform ClientCertRequest it wraps.
package android.webkit;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ClientCertRequestHandler {
    private final ClientCertRequest m_request;

    public ClientCertRequestHandler(ClientCertRequest request) {
        m_request = request;
    }

    public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
        m_request.proceed(privateKey, chain);
    }

    public void ignore() {
        m_request.ignore();
    }

    public void cancel() {
        m_request.cancel();
    }
}
