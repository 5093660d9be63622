/*
 * Logs a user into a protected URL through a SAML identity provider using Apache HttpClient.
 * authenticate fetches the URL with doGetAndRedirect, which follows redirects, remembers the last
 * redirect target as loginUrl and, from the final status, either finishes the SAML post or
 * switches the shared currentAuthType between Basic, NTLM and form login. For form login,
 * authenticateSAMLForm fills the configured fields with the credentials and posts them, and
 * processADFSRedirectForm posts the returned SAMLResponse back under the session id. Every request
 * builds its own client and shuts it down afterwards, and the state fields are reused between
 * calls.
 */
package com.tellelin.avenger.android.saml;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.android.saml.forms.ADFSRedirectForm;
import com.tellelin.avenger.android.saml.forms.CustomForm;
import com.tellelin.avenger.android.saml.providers.NTLMSchemeFactory;
import com.tellelin.avenger.android.saml.utils.CustomRedirectionHandler;
import com.tellelin.avenger.communication.SimpleHttpClientFactory;
import com.tellelin.avenger.enroll.EnrollUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SAMLAuthentication {

    private static Logger logger = Logger.getLogger("SAMLAuthentication");

    private final String AUTH_UNKNOWN = "Unknown";
    private final String AUTH_FORM_BASED = "FormBased";
    private final String AUTH_BASIC_HTTP = "BasicHttp";
    private final String AUTH_NTLM_BASED = "NTLMBased";
    /**
     * Starts as Basic; doGetAndRedirect overwrites it, and authenticate reads the new value only
     * after that fetch returns.
     */
    private String currentAuthType = AUTH_BASIC_HTTP;

    private String username, password;
    private String loginUrl;
    private boolean checkSslCert = true;

    /**
     * Marker strings that doGetAndRedirect returns in place of a page body once the SAMLResponse
     * post has been made.
     */
    private final String SUCCESS = "SAML_SUCCESS";
    private final String FAILURE = "SAML_FAILURE";

    private String url; //URL to a protected resource
    private String sessionId;
    private String zdmHost;
    private int zdmPort;
    private String zdmTenant;

    public SAMLAuthentication(String zdmHost, int zdmPort, String zdmTenant, String url, String savedusername, String savedpassword, boolean checkSslCert, String sessionId) {
        this.url = url;
        this.username = savedusername;
        this.password = savedpassword;
        this.checkSslCert = checkSslCert;
        this.sessionId = sessionId;
        this.zdmHost = zdmHost;
        this.zdmTenant = zdmTenant;
        this.zdmPort = zdmPort;
    }

    /**
     * Returns true only when the first fetch ends in the success marker, when the form login
     * succeeds, or when the NTLM retry succeeds. If the first fetch returns a null body, equals
     * throws, and the catch logs it and returns false.
     */
    public boolean authenticate() {
        boolean res = false;
        try {
            String urlBody = doGetAndRedirect(url, true);

            if (urlBody.equals(SUCCESS)) {
                return true;
            }

            if (urlBody.equals(FAILURE)) {
                return false;
            }

            if (currentAuthType.equals(AUTH_FORM_BASED)) {
                return authenticateSAMLForm(urlBody, new URI(loginUrl));
            }

            // The second fetch now registers the NTLM scheme and NT credentials because
            // currentAuthType was switched during the first fetch.
            if (currentAuthType.equals(AUTH_NTLM_BASED)) {
                return SUCCESS.equals(doGetAndRedirect(url, true));
            }

        } catch (Exception e) {
            logger.e("", e);
        }

        return res;
    }

    /**
     * Fetches targetUrl and follows redirects recursively through loginUrl. Errors inside are
     * logged and swallowed, so the caller gets whatever body was read so far, or null if none.
     */
    private String doGetAndRedirect(String targetUrl, boolean sessionRequired) throws ClientProtocolException, IOException {
        String body = null;
        HttpResponse response = null;
        DefaultHttpClient httpclient = null;

        try {
            httpclient = getNewHttpClient();
            CustomRedirectionHandler redirHandler = new CustomRedirectionHandler();
            httpclient.setRedirectHandler(redirHandler);

            if (sessionRequired) {
                // The session id is appended as a path parameter; the recursive fetch of loginUrl
                // passes false and does not append it.
                targetUrl += ";jsessionid=" + this.sessionId;
            }

            logger.d("redirected to " + targetUrl);
            HttpGet httpget = new HttpGet(targetUrl);

            if (currentAuthType.equals(AUTH_NTLM_BASED)) {
                // NTLM needs its scheme factory plus NTCredentials with a null workstation and an
                // empty domain; every other type sends plain username and password credentials.
                httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new NTCredentials(username, password, null, ""));
            } else {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
            }

            response = httpclient.execute(httpget);
            StatusLine sl = response.getStatusLine();
            int sc = sl.getStatusCode();
            logger.d("Status code:" + sl);
            HttpEntity entity = response.getEntity();
            body = EntityUtils.toString(entity);
            logger.d(body);

            // loginUrl keeps the last redirect target across calls; authenticate posts the form
            // against it and the redirect branch re-fetches it.
            if (redirHandler.lastRedirectedUri != null) {
                this.loginUrl = redirHandler.lastRedirectedUri.toString();
            }

            // A 401 or a response with no redirect is treated as final. A 200 containing
            // SAMLResponse is posted onward and becomes the success or failure marker, a plain 200
            // means a login form, and a 401 means the auth type must be chosen from the headers.
            // Any other status throws. Otherwise the redirect chain stopped short and loginUrl is
            // fetched again.
            if (sc == HttpStatus.SC_UNAUTHORIZED || redirHandler.lastRedirectedUri == null) {
                if ((sc == HttpStatus.SC_OK) && body.contains("SAMLResponse")) { //SAMLResponse is final response form for test
                    boolean res = processADFSRedirectForm(body, httpget.getURI());
                    if (res == true) {
                        body = SUCCESS;
                    } else {
                        body = FAILURE;
                    }
                } else if (sc == HttpStatus.SC_OK) {
                    currentAuthType = this.AUTH_FORM_BASED;
                } else if (sc == HttpStatus.SC_UNAUTHORIZED) {
                    //Need to find proper auth type
                    Header[] headers = response.getHeaders("WWW-Authenticate");
                    String newAuthType = this.AUTH_UNKNOWN;

                    // Headers are checked in order, and within each header Basic is tested before
                    // NTLM; a header that names neither, such as Negotiate alone, leaves the type
                    // unknown.
                    for (Header h : headers) {
                        logger.d(h.getValue());

                        if (h.getValue().contains("Basic")) {
                            newAuthType = this.AUTH_BASIC_HTTP;
                            break;
                        } else if (h.getValue().contains("NTLM")) {
                            newAuthType = this.AUTH_NTLM_BASED;
                            break;
                        }
                    }
                    if (newAuthType.equals(this.AUTH_UNKNOWN)) {
                        throw new ClientProtocolException("unsupported auth method");
                    }
                    // A repeat of the current type means those credentials were just rejected. The
                    // throw is caught below, so the 401 body is returned with the type unchanged,
                    // and authenticate then returns false.
                    if (newAuthType.equals(currentAuthType)) {
                        throw new ClientProtocolException("Authentication failed " + this.currentAuthType);

                    }
                    // authenticate retries only when the new type is NTLM; a switch to Basic ends
                    // with false.
                    currentAuthType = newAuthType;
                } else {
                    throw new ClientProtocolException("unexpected status code: " + sl);
                }
            } else {
                //Done with redirects but not yet reached final resource
                //Can be SAMLResponse or login form (if already logged in old form might be presented)
                body = doGetAndRedirect(this.loginUrl, false);
            }
        } catch (Exception e) {
            logger.e("", e);
        } finally {
            if (httpclient != null) {
                // Runs for every outcome, so each client's connections are released even when the
                // request failed.
                httpclient.getConnectionManager().shutdown();
            }
        }

        return body;
    }

    /**
     * Returns false if the server gives no form configuration, if the post does not return 200, or
     * on any exception. Otherwise it passes the response body to processADFSRedirectForm, whose
     * result becomes the answer.
     */
    private boolean authenticateSAMLForm(String formBody, URI formBodyUri) {
        DefaultHttpClient httpclient = null;
        try {
            String conf;
            conf = EnrollUtil.getSamlFormConfig(zdmHost, zdmPort, true, this.checkSslCert, zdmTenant);
            if (conf == null) {
                return false;
            }

            CustomForm cf = new CustomForm(conf, formBody);
            logger.d(cf.toString());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            for (CustomForm.CustomField field : cf.customFields.values()) {
                nameValuePairs.add(new BasicNameValuePair(field.name, field.value));
            }

            // The credential fields go after the configured custom fields.
            nameValuePairs.add(new BasicNameValuePair(cf.userField, username));
            nameValuePairs.add(new BasicNameValuePair(cf.passwordField, password));

            httpclient = getNewHttpClient();
            CustomRedirectionHandler redirHandler = new CustomRedirectionHandler();
            httpclient.setRedirectHandler(redirHandler);

            // The form's action is resolved against the URI of the page that held the form.
            URI newURI = getFullLocation(cf.action, formBodyUri);
            HttpPost httppost = new HttpPost(newURI);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine sl = response.getStatusLine();
            int sc = sl.getStatusCode();
            boolean res = false;

            if (sc != HttpStatus.SC_OK) {
                logger.e(newURI.toString() + sc);
            } else {
                logger.d(newURI.toString() + sc);
                HttpEntity entity = response.getEntity();
                String body = EntityUtils.toString(entity);
                res = processADFSRedirectForm(body, httppost.getURI());
            }

            return res;
        } catch (Exception e) {
            logger.e("", e);
            return false;
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Posts only the SAMLResponse value to the form's action and returns true only for a 200
     * reply. The ADFSRedirectForm is built outside the try block, so its exceptions reach the
     * caller, and both callers catch them.
     */
    private boolean processADFSRedirectForm(String formBody, URI formBodyUri) {
        boolean res = false;

        ADFSRedirectForm adfsForm = new ADFSRedirectForm(formBody);
        HttpResponse response = null;
        DefaultHttpClient httpclient = null;

        try {
            URI newURI = getFullLocation(adfsForm.getAction() + ";jsessionid=" + this.sessionId, formBodyUri);
            httpclient = getNewHttpClient();

            HttpPost httppost = new HttpPost(newURI);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("SAMLResponse", adfsForm.getSAMLResponse()));
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            logger.d("Processing SAML Token from Federation server");

            logger.d("Posting redirect form: " + newURI);
            response = httpclient.execute(httppost);
            StatusLine sl = response.getStatusLine();
            int sc = sl.getStatusCode();
            logger.d("Status code:" + sl);

            if (sc == HttpStatus.SC_OK) {
                res = true;
            }

        } catch (Exception e) {
            logger.e("", e);
            return res;
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }

        return res;
    }

    /**
     * A target starting with "/" is rebuilt from the base scheme, host and port only, which drops
     * the base path and query. Any other target goes through URI.resolve, so absolute URLs stay as
     * they are and relative ones resolve against the base document.
     */
    private URI getFullLocation(String targetLocation, URI baseUri) throws URISyntaxException {
        URI uri;
        // Check if the targetLocation is the only URL component
        if (!targetLocation.startsWith("/")) {
            //full URL, or relative to the base document
            uri = baseUri.resolve(new URI(targetLocation));
        } else {
            //relative URL
            String portString = "";
            int port = baseUri.getPort();
            // getPort returns -1 when the base URI has no explicit port, and then the port is left
            // out.
            if (port >= 0) {
                portString = ":" + port;
            }
            String newUrl = baseUri.getScheme() + "://" + baseUri.getHost() + portString + targetLocation;
            uri = new URI(newUrl);
        }
        return uri;
    }

    /**
     * Gives each request a new client, passing the factory the SSL-check flag and the fixed value
     * 45.
     */
    private DefaultHttpClient getNewHttpClient() throws Exception {
        return SimpleHttpClientFactory.get(this.checkSslCert, 45);
    }

}
