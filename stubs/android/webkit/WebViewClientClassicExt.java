// Stand-in for android.webkit.WebViewClientClassicExt, a hidden WebView class gone from SDK 35:
// the platform's client-certificate request reaches the classic callback as host:port.
package android.webkit;

public class WebViewClientClassicExt extends WebViewClient {

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        onReceivedClientCertRequest(view, new ClientCertRequestHandler(request), request.getHost() + ":" + request.getPort());
    }

    public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port) {
        handler.cancel();
    }
}
