/*
 * Logs a client in to an enterprise gateway over HTTP, works out how its URLs must be rewritten,
 * optionally fetches a full VPN configuration, and later ends the session. authenticate drives
 * coreAuthenticate, which either uses a certificate cookie or GETs /vpn/index.html and POSTs
 * credentials to /cgi/login; 302 answers go to handleAGEE302Response, challenge pages to
 * handleAgeeFormInput, and both end in coreCommonAuth, which follows the redirect to pick a
 * rewrite mode or hands over to setClientForFullVPN and fetchVPNConfig. Every step adds cookies to
 * one AgAuthResultEntEdition and sends the static m_basicHeaders, which each coreAuthenticate call
 * resets and clearSessionState reuses. Failures surface as DeliveryServicesException carrying an
 * AsyncTaskStatus code.
 */
package com.pelvaro.work.authmanager.accessgateway;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.work.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.FileUtils;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.pelvaro.work.util.httputilities.UserAgentHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.FormTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Has only static members, so the only state kept between calls is the logger and m_basicHeaders;
 * per-login state travels in the AgAuthResultEntEdition passed from step to step.
 */
public class AGEnterpriseEdition{

    private static Logger m_logger = Logger.getLogger(AGEnterpriseEdition.class);
    /**
     * Set from the address at the start of every coreAuthenticate call and added to every request
     * in this class, so clearSessionState sends the headers of the most recent login, and the
     * field is null before the first one.
     */
    private static Map<String, String> m_basicHeaders;
    /**
     * Name of the app-private directory that deleteExistingConfigFile empties before each VPN
     * configuration fetch.
     */
    private static final String FOLDER = "vpn";
    /**
     * Non-standard status code the gateway answers with when its licenses are used up; it is
     * tested after index.html, /cgi/login, /cgi/setclient?andr and /cgi/tlogin and always maps to
     * StatusAGLicenseExceeded.
     */
    private static final int LICENSE_EXCEEDED_HTTP_CODE = 480;

    // May be called with authn data to handle cert auth or domain auth
    public static AgAuthResultEntEdition authenticate(DSClientExecutionContext threadContext, HttpClient httpClient, URL address, AgAuthnData authnData) throws DeliveryServicesException
    {
        // Empties the client's cookie store first; the cookies this class needs are sent
        // explicitly in Cookie headers built from the collected result rather than picked up from
        // the store.
        HttpClientHelper.clearCookieStore(httpClient);

        AgAuthResultEntEdition agAuthResultNew;
        try{
            agAuthResultNew = coreAuthenticate(threadContext, httpClient, address, authnData);
        } catch (DeliveryServicesException e){
            if(e.getErrorCode() == AsyncTaskStatus.StatusAGSSLSessionError){
                Logger.w("authenticate", "Possible that Android is using same SSL session to authenticate to AG " +
                        "which was used earlier for authentication. Retry authentication.");

                agAuthResultNew = coreAuthenticate(threadContext, httpClient, address, authnData);
            }else{
                throw e;
            }
        }

        // The rewriter gets only protocol, host and port with an empty path. For example, a path
        // of /vpn/index.html on port 8443 is dropped and port 8443 is kept. A result from the
        // gateway that the login was redirected to already holds that gateway's address.
        try{
            if(agAuthResultNew.getUrlRewriter().getGatewayAddress() == null){
                agAuthResultNew.getUrlRewriter().setGatewayAddress
                        (new URL(address.getProtocol(), address.getHost(), address.getPort(), ""));
            }
        }catch (MalformedURLException e){
            // Wraps the URL error so callers see only DeliveryServicesException.
            throw new DeliveryServicesException(e);
        }

        return agAuthResultNew;
    }


    /**
     * Runs one login attempt and returns a result filled with the gateway's cookies and rewrite
     * mode; every failure path throws, so a normal return means coreCommonAuth or
     * handleAgeeFormInput completed, or a certificate or password login got NSC_AAAC on a 200 from
     * /cgi/login. The response variable is set to null after each consume so the finally block
     * only consumes what is still open.
     */
    private static AgAuthResultEntEdition coreAuthenticate(DSClientExecutionContext threadContext, HttpClient httpClient, URL address, AgAuthnData authHelper) throws DeliveryServicesException
    {
        AgAuthResultEntEdition authResult = new AgAuthResultEntEdition();
        HttpResponse response = null;
        try
        {
            // Recomputed for each address, which matters when a redirect to another host recurses
            // back through authenticate.
            m_basicHeaders = AccessGatewaySupport.getBasicHeaders(address);
            // Starts at 200 so the certificate path, which sends no first request, goes straight
            // to the /cgi/login POST below.
            int httpResponseCode = HttpStatus.SC_OK;
            HashSet<CookieKeyValuePair> cookies;
            // On this path response stays null, so the later consumeContent(null) call and the
            // finally block do nothing.
            if (authHelper.getNSCCertCookie() != null)
            {
                //certificate based authentication: use the cookie directly,
                //no need for the index.html->/cgi/login workflow
                cookies = new HashSet<CookieKeyValuePair>();
                cookies.add(authHelper.getNSCCertCookie());
            }
            else
            {
                HttpRequestParameters params = new HttpRequestParameters();
                params.addHeaders(m_basicHeaders);

                response = HttpHelpers.get(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), "/vpn/index.html"), params);
                // These cookies from the index page are the ones sent with the /cgi/login POST
                // below.
                cookies = HttpHelper.getAllCookiesFromHeaders(response.getHeaders("Set-Cookie"));
                httpResponseCode = response.getStatusLine().getStatusCode();

                if(HttpStatus.SC_MOVED_TEMPORARILY == httpResponseCode)
                {
                    // A 302 redirect carrying an NSC_CERT cookie is treated as certificate based authentication
                    AgAuthResultEntEdition tmpAuthResult = new AgAuthResultEntEdition();
                    tmpAuthResult.addCookies(cookies);
                    if (tmpAuthResult.get_NSC_CERT_Cookie() != null)
                    {
                        // Turning the 302 into 200 sends control to the /cgi/login POST instead of
                        // the redirect handler; without an NSC_CERT cookie the code stays 302 and
                        // the index.html response itself is handled as a redirect.
                        httpResponseCode = HttpStatus.SC_OK;
                    }
                }
                else if(LICENSE_EXCEEDED_HTTP_CODE == httpResponseCode)
                {
                    m_logger.w("coreAuthenticateWithAuthn", "Number of license in AG has been exceeded");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGLicenseExceeded);
                }
                else if(HttpStatus.SC_FORBIDDEN == httpResponseCode)
                {
                    m_logger.w("coreAuthenticateWithAuthn", "Possible that Android is using same SSL session to authenticate to AG " +
                            "which was used earlier for authentication.");

                    // A 403 at this first step maps to the SSL session error that authenticate
                    // retries, whereas a 403 after the login POST below means pre-auth and is not
                    // retried.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGSSLSessionError);
                }
            }

            if(HttpStatus.SC_MOVED_TEMPORARILY == httpResponseCode)
            {
                authResult = handleAGEE302Response(threadContext, httpClient, address, authHelper, authResult, response);
            }
            else if (HttpStatus.SC_OK == httpResponseCode)
            {
                // The index.html body is released before the same client sends the POST.
                consumeContent(response);
                response = null;
                HttpRequestParameters params = new HttpRequestParameters();
                params.addHeaders(m_basicHeaders);
                CookieKeyValuePair[] cookiesArray = new CookieKeyValuePair[cookies.size()];
                cookies.toArray(cookiesArray);
                params.addHeader("Cookie", HttpHelper.getCookieHeader(cookiesArray));
                params.setContentType("application/x-www-form-urlencoded");
                // Redirects are turned off so a 302 from /cgi/login comes back here and its
                // Set-Cookie and location headers can be read.
                params.setRedirection(false);
                // The body comes from authHelper.getHttpLoginString for the enterprise gateway
                // type, sent as a form-urlencoded POST.
                response = HttpHelpers.post(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), "/cgi/login"), params, authHelper.getHttpLoginString(AccessGatewaySupport.GATEWAY_TYPE_ENTERPRISE));
                httpResponseCode = response.getStatusLine().getStatusCode();
                m_logger.d("coreAuthenticateWithAuthn", "HTTP operation returned response code " + httpResponseCode);

                if(HttpStatus.SC_MOVED_TEMPORARILY == httpResponseCode)
                {
                    authResult = handleAGEE302Response(threadContext, httpClient, address, authHelper, authResult, response);
                }
                else if (HttpStatus.SC_OK == httpResponseCode)
                {
                    //Look for nsc_aaac cookie
                    HashSet<CookieKeyValuePair> cookies2 = HttpHelper.getAllCookiesFromHeaders(response.getHeaders("Set-Cookie"));
                    // Merged into authResult so the cookie checks below also see cookies collected
                    // in earlier steps.
                    authResult.addCookies(cookies2);

                    // A 200 without NSC_AAAC is not yet a login: NSC_DLGE means the gateway sent a
                    // challenge page to answer, and neither cookie means the credentials were
                    // refused.
                    if (authResult.getCookie("NSC_AAAC") == null)
                    {
                        //Received response code 200 but did not receive cookie nsc_aaac
                        //Look for DLGE COOKIE
                        if (authResult.getCookie("NSC_DLGE") != null)
                        {
                            m_logger.d("coreAuthenticateWithAuthn", "Received nsc_dlge_cookie - need to present user input dialog");
                            //possible that AG has forms based auth
                            //enterprise edition specific handling
                            String htmlContent = "";
                            //Read the content in the web page
                            if (response.getEntity() != null)
                            {
                                InputStream is = response.getEntity().getContent();
                                // The page must be read before consumeContent, which discards
                                // whatever body is left.
                                htmlContent = CtxIoUtils.toString(is);
                            }
                            consumeContent(response);
                            response = null;

                            // handleAgeeFormInput keeps adding to authResult and throws on any
                            // failure, so reaching the end here counts as success.
                            handleAgeeFormInput(threadContext, httpClient, address, htmlContent, authResult, authHelper);
                        }
                        else
                        {
                            m_logger.d("coreAuthenticateWithAuthn", "Did not receive nsc_aaac cookie from gateway - invalid credentials");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
                        }
                    }
                }
                else if(LICENSE_EXCEEDED_HTTP_CODE == httpResponseCode)
                {
                    m_logger.w("coreAuthenticateWithAuthn", "Number of license in AG has been exceeded");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGLicenseExceeded);
                }
                else if(HttpStatus.SC_FORBIDDEN == httpResponseCode)
                {
                    m_logger.d("coreAuthenticateWithAuthn", "Received 403 response from gateway with authentication - indicates pre-auth is enabled");
                    // A 403 after credentials were sent is treated as pre-authentication being
                    // required rather than an SSL session problem.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGPreAuthEnabled);
                }
                else
                {
                    m_logger.d("coreAuthenticateWithAuthn", "Invalid response: " + httpResponseCode);
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
                }
            }
            else if(LICENSE_EXCEEDED_HTTP_CODE == httpResponseCode)
            {
                m_logger.w("coreAuthenticateWithAuthn", "Number of license in AG has been exceeded");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGLicenseExceeded);
            }
            else if(HttpStatus.SC_FORBIDDEN == httpResponseCode)
            {
                m_logger.d("coreAuthenticateWithAuthn", "Received 403 response from gateway with authentication - indicates pre-auth is enabled");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGPreAuthEnabled);
            }
            else
            {
                m_logger.d("coreAuthenticateWithAuthn", "Invalid response: " + httpResponseCode);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
            }
        }
        catch (MalformedURLException e)
        {
            m_logger.d("coreAuthenticateWithAuthn", "Caught MalformedURLException");
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        }
        catch (SSLProtocolException e){
            // While a client certificate is in use, an SSL failure is reported as a plain
            // authentication failure instead of wrapping the exception.
            if(authHelper.isClientCertUsed()){
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
            }else{
                throw new DeliveryServicesException(e);
            }
        }
        catch (SSLException e)
        {
            m_logger.d("coreAuthenticateWithAuthn", "Caught SSLException");

            if(authHelper.isClientCertUsed()){
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
            }else{
                throw new DeliveryServicesException(e);
            }
        }
        catch (UnknownHostException e)
        {
            m_logger.d("coreAuthenticateWithAuthn", "Caught UnknownHostException");
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        }
        catch (IOException e)
        {
            m_logger.d("coreAuthenticateWithAuthn", "Caught IOException");
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        }
        finally
        {
            // Releases a response left open by an exception thrown between its request and its
            // consume.
            if (response != null)
            {
                consumeContent(response);
            }
        }
        return authResult;
    }

    /**
     * Handles a 302 from the gateway. Cookies are merged into authResult before the checks, so
     * cookies from earlier steps count too. They are checked in order NSC_VPNERR, NSC_EPAC,
     * NSC_AAAC, NSC_CERT, and the first one present decides the outcome. Returns authResult, or
     * the result of the gateway that the login was redirected to.
     */
    public static AgAuthResultEntEdition handleAGEE302Response(DSClientExecutionContext threadContext,
                                             HttpClient httpClient,
                                             URL address,
                                             AgAuthnData authHelper,
                                             AgAuthResultEntEdition authResult,
                                             HttpResponse response) throws DeliveryServicesException
    {
        // Cookies and location are read before consumeContent, which releases the response.
        HashSet<CookieKeyValuePair> cookies = HttpHelper.getAllCookiesFromHeaders(response.getHeaders("Set-Cookie"));
        Header redirectLocationHeader = response.getFirstHeader("location");
        consumeContent(response);
        authResult.addCookies(cookies);
        if (authResult.getCookie("NSC_VPNERR") != null)
        {
            m_logger.e("coreAuthenticateWithAuthn", "Got NSC_VPNERROR_COOKIE : " + authResult.getCookie("NSC_VPNERR").getValue());
            throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
        }
        else if (authResult.getCookie("NSC_EPAC") != null)
        {
            m_logger.e("coreAuthenticateWithAuthn", "pre-auth endpoint analysis enabled on this host - failing");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusEpaEnabled);
        }
        else
        {
            // NSC_AAAC means the login succeeded; the location header then tells coreCommonAuth
            // which rewrite mode or VPN path to set up.
            if (authResult.getCookie("NSC_AAAC") != null)
            {
                //authenticated already
                coreCommonAuth(threadContext, httpClient, address, redirectLocationHeader, authResult, authHelper);
            }
            else if (authResult.getCookie("NSC_CERT") != null)
            {
                //FATAL ERROR - AG accepted user cert but returned nsc_cert cookie again - meaning also requires domain auth
                m_logger.d("coreAuthenticateWithAuthn", "User certificate + Domain Auth configured on AG");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGClientCertAndDomainAuthConfigured);
            }
            else
            {
                m_logger.d("coreAuthenticateWithAuthn", "No cookies received from gateway");
                String redirectLocation = null;
                if (redirectLocationHeader != null)
                {
                    redirectLocation = redirectLocationHeader.getValue();
                    m_logger.d("coreAuthenticateWithAuthn", redirectLocation);
                }
                // Without any session cookie, only an https redirect to a different host is
                // followed, by running a full authentication against that host, whose result is
                // returned. A redirect to the same host, a non-https one, or none at all fails. The
                // host test is a substring match, so a location that mentions this host anywhere
                // counts as the same host.
                if(redirectLocation != null){
                    if(redirectLocation.startsWith("https://")){
                        if(!redirectLocation.contains(address.getHost())){
                            try{
                                // The recursive authenticate clears cookies again, logs in to the
                                // new host from scratch and sets that host as the rewriter's
                                // gateway address, so its result replaces authResult entirely.
                                return authenticate(threadContext, httpClient, getSecureURL(redirectLocation), authHelper);
                            }catch(MalformedURLException e){
                                throw new DeliveryServicesException(AsyncTaskStatus.StatusMalformedUrlException);
                            }
                        }else{
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
                        }
                    }else{
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
                    }
                }else{
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
                }
            }
        }
        // Reached only through the NSC_AAAC branch, after coreCommonAuth has filled in authResult.
        return authResult;
    }

    /**
     * Finishes a login that already holds NSC_AAAC by following the gateway's redirect with the
     * session cookies. The location decides the rewrite mode before the GET: wica gives SG, cvpn
     * gives EntCvpn, andr leaves for full VPN setup, and postepa needs one more round through
     * /epaskip whose redirect names the mode. Returns normally on success and throws
     * StatusAGUnexpectedResponse or StatusAGAuthenticationFailed otherwise.
     */
    private static void coreCommonAuth(DSClientExecutionContext threadContext, HttpClient httpClient, URL address, Header redirectLocationHeader,
                                       AgAuthResultEntEdition authResult, AgAuthnData authHelper) throws DeliveryServicesException
    {
        String redirectLocation = null;
        if (redirectLocationHeader != null)
        {
            redirectLocation = redirectLocationHeader.getValue();
        }
        m_logger.d("coreCommonAuthn", "redirectLocation = " + redirectLocation + " performing GET on this URL");
        // Without a location there is nothing to follow, so the login fails.
        if(redirectLocation == null){
            m_logger.e("coreCommonAuthn", "Redirection location is null");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
        }
        HttpResponse response = null;
        try {
            // The cookie set is copied once here; every request in this method sends this copy.
            CookieKeyValuePair[] sessionCookie = authResult.getCookies();
            boolean bPostAuthEpa = false;
            // Locations are compared whole and case-insensitively as paths, so /CGI/SETCLIENT?WICA
            // matches wica, but an absolute location with scheme and host matches none and falls
            // to the last branch.
            if ("/vpns/postepa.html".equalsIgnoreCase(redirectLocation))
            {
                m_logger.d("coreCommonAuthn", "Post EPA scans are enabled - will get URL rewrite mode on second pass");
                //need to do EPA pass
                bPostAuthEpa = true;
            }
            else if ("/cgi/setclient?wica".equalsIgnoreCase(redirectLocation))
            {
                m_logger.d("coreCommonAuthn", "POST EPA scans are not enabled, wica mode is used for url rewriting");
                authResult.setUrlRewriteMode(UrlRewriter.UrlRewriteMode.SG);
            }
            else if ("/cgi/setclient?cvpn".equalsIgnoreCase(redirectLocation))
            {
                m_logger.d("coreCommonAuthn", "Post EPA scans are NOT enabled, cvpn mode is used for url rewriting");
                authResult.setUrlRewriteMode(UrlRewriter.UrlRewriteMode.EntCvpn);
            }
            else if ("/cgi/setclient?andr".equalsIgnoreCase(redirectLocation))
            {
                // The andr path does its own requests and sets the mode itself, so the generic GET
                // below is skipped.
                setClientForFullVPN(threadContext, httpClient, address, authResult, authHelper);
                return;
            }
            else
            {
                // The rewrite mode is left as it was, and the GET below must still pass
                // isValidResponse to succeed.
                m_logger.d("coreCommonAuthn", "received unexpected redirect URL of " + redirectLocation + " attempting to continue - no rewrite rule found");
            }


            HttpRequestParameters params = new HttpRequestParameters();
            params.addHeaders(m_basicHeaders);
            params.addHeader("Cookie", HttpHelper.getCookieHeader(sessionCookie));
            params.setRedirection(false);
            // The location is joined to the gateway's protocol, host and port as the file part, so
            // its query string is kept.
            response = HttpHelpers.get(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), redirectLocation), params);
            int httpResponseCode = response.getStatusLine().getStatusCode();
            m_logger.d("coreCommonAuthn", "GET on " + redirectLocation + " returned HTTP response code " + httpResponseCode);

            // Example: SG with 200 passes, SG with 302 fails, EntCvpn with 302 passes. On the
            // postepa pass the mode is not known yet, so this first status is not checked.
            if (!isValidResponse(httpResponseCode, authResult.getUrlRewriter().getUrlRewriteMode()) && !bPostAuthEpa)
            {
                //received unexpected response code
                m_logger.d("coreCommonAuthn", "Received unexpected response code");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
            }
            consumeContent(response);
            response = null;

            //End of wica and cvpn processing - on the EPA pass, get the URL rewrite mode from the /epaskip redirect
            if (bPostAuthEpa)
            {
                m_logger.d("coreCommonAuthn", "performing POST to /epaskip");
                // Reuses the same headers and cookie copy; the POST has no body.
                params.setRedirection(false);
                response = HttpHelpers.post(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), "/epaskip"), params, (String)null);
                httpResponseCode = response.getStatusLine().getStatusCode();
                m_logger.d("coreCommonAuthn", "POST to /epaskip returned response code " + httpResponseCode);
                // /epaskip must answer with a redirect, because its location is the only source of
                // the rewrite mode on this path.
                if (httpResponseCode != HttpStatus.SC_MOVED_TEMPORARILY)
                {
                    //miserably failed to get onto trusted node
                    m_logger.d("coreCommonAuthn", "https post to  /epaskip returned unexpected response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                }

                redirectLocationHeader = response.getFirstHeader("location");
                redirectLocation = null;
                consumeContent(response);
                response = null;
                if (redirectLocationHeader != null)
                {
                    redirectLocation = redirectLocationHeader.getValue();
                }

                if (redirectLocation == null)
                {
                    m_logger.d("coreCommonAuthn", "Could not extract redirect location from 302 response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                }

                //Set URL rewrite mode from the redirect location
                if ("/cgi/setclient?wica".equalsIgnoreCase(redirectLocation))
                {
                    m_logger.d("coreCommonAuthn", "wica mode is used for url rewriting");
                    authResult.setUrlRewriteMode(UrlRewriter.UrlRewriteMode.SG);
                }
                else if ("/cgi/setclient?cvpn".equalsIgnoreCase(redirectLocation))
                {
                    m_logger.d("coreCommonAuthn", "cvpn mode is used for url rewriting");
                    authResult.setUrlRewriteMode(UrlRewriter.UrlRewriteMode.EntCvpn);
                }
                else if ("/cgi/setclient?andr".equalsIgnoreCase(redirectLocation))
                {
                    setClientForFullVPN(threadContext, httpClient, address, authResult, authHelper);
                    return;
                }
                else
                {
                    m_logger.d("coreCommonAuthn", "unknown url rewrite mode attempting to continue");
                }

                m_logger.d("coreCommonAuthn", "Performing GET on " + redirectLocation);
                // The second GET is checked strictly, with the mode just taken from the /epaskip
                // redirect.
                response = HttpHelpers.get(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), redirectLocation), params);
                httpResponseCode = response.getStatusLine().getStatusCode();
                m_logger.d("coreCommonAuthn", "GET returned response code "+httpResponseCode);

                if (!isValidResponse(httpResponseCode, authResult.getUrlRewriter().getUrlRewriteMode()))
                {
                    m_logger.d("coreCommonAuthn", "Received unexpected response code of " + httpResponseCode);
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                }
            }
            else
            {
                //bPostAuthEpa was false.
                if (authResult.getUrlRewriter().getUrlRewriteMode() == UrlRewriter.UrlRewriteMode.NoRewrite)
                {
                    //if no response code has yet been received that indicates success
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                }
            }

            // Success is a normal return; authResult already holds the cookies and the rewrite
            // mode.
            m_logger.d("coreCommonAuthn", "URL rewrite mode found and cookies found - returning StatusSuccess");
        }
        catch(MalformedURLException e)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusMalformedUrlException);
        }
        catch (ClientProtocolException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (URISyntaxException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (IOException e)
        {
            throw new DeliveryServicesException(e);
        }
        finally
        {
            if (response != null)
            {
                consumeContent(response);
            }
        }
    }

    /**
     * Answers challenge pages that the gateway sends after NSC_DLGE, looping while each answer
     * brings back another page. Each pass parses the HTML for a form action and a caption, then
     * either posts a fixed value when the caption says access denied, or asks the user through a
     * dialog and posts the answer. A 200 reply supplies the next page and repeats the loop; a 302
     * carrying NSC_AAAC without NSC_EPAC hands over to coreCommonAuth and ends it. Any other
     * outcome throws.
     */
    private static void handleAgeeFormInput(DSClientExecutionContext threadContext,
                                            HttpClient httpClient, URL address, String htmlContent, AgAuthResultEntEdition authResult,
                                            AgAuthnData authHelper) throws DeliveryServicesException
    {
        String tag = "handleAgeeFormInput";

        // Copied once before the loop, so cookies added to authResult by later replies are not
        // sent with later posts in this method; coreCommonAuth takes its own fresh copy.
        CookieKeyValuePair[] sessionCookie = authResult.getCookies();
        HttpResponse response = null;
        try {
            boolean bContinueProcessing = false;
            do
            {
                // Cleared at the top of each pass so only a branch that received a new page keeps
                // the loop running.
                bContinueProcessing = false;

                Parser p;
                try
                {
                    p = Parser.createParser(htmlContent, "UTF-8");
                    NodeList divNodes = p.parse(new NodeClassFilter(Div.class));
                    // The parser is reset between the div pass and the form pass so the second
                    // parse starts again at the beginning of the page.
                    p.reset();
                    NodeList formNodes = p.parse(new NodeClassFilter(FormTag.class));

                    int formCount = formNodes.size();
                    int divCount = divNodes.size();

                    m_logger.d(tag, "Found " + formCount + " forms and " + divCount + " DIV elements in web page");

                    // Example: one form and three divs post to the form's action; no form and two
                    // divs post to /cgi/dlge; two forms, or no div at all, abort.
                    if ((formCount == 1 || formCount == 0) && (divCount >= 1))
                    {
                        String postTarget;
                        if (formCount == 1)
                        {
                            FormTag formTag = (FormTag)formNodes.elementAt(0);
                            postTarget = getFormPostTarget(formTag);
                        }
                        else
                        {
                            m_logger.d(tag, "Zero form found using builtin path");
                            postTarget = "/cgi/dlge";
                        }
                        m_logger.d(tag, "postTarget for this form is: " + postTarget);

                        String caption = getFormCaption(divNodes);
                        m_logger.d(tag, "Caption for this form is " + caption);
                        // The caption is empty when no div has the id dialogueStr, and then there
                        // is nothing to show or answer.
                        if (TextUtils.isEmpty(caption))
                        {
                            m_logger.e(tag, "Found no caption in form - aborting");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                        }
                        // Lowercased with Locale.ROOT so the match does not depend on the device
                        // language.
                        if (caption.toLowerCase(Locale.ROOT).contains("access denied"))
                        {
                            m_logger.d(tag, "ACCESS DENIED ERROR RECEIVED - SILENTLY POSTING 12345678");

                            // Answers the access denied page with a fixed value and expects the
                            // gateway to reply with a fresh challenge page.
                            String postString = buildPostStringForAgee("12345678");
                            HttpRequestParameters params = new HttpRequestParameters();
                            params.addHeaders(m_basicHeaders);
                            params.addHeader("Cookie", HttpHelper.getCookieHeader(sessionCookie));
                            params.setRedirection(false);
                            response = HttpHelpers.post(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), postTarget), params, postString);

                            int httpResponseCode = response.getStatusLine().getStatusCode();
                            // Only a 200 with a new page is accepted here; the loop then parses
                            // that page.
                            if (HttpStatus.SC_OK == httpResponseCode)
                            {
                                m_logger.d(tag, "got another form sent in response to cancelling access denied error - as expected");

                                //Read the content in the web page
                                htmlContent = "";
                                if (response.getEntity() != null)
                                {
                                    InputStream is = response.getEntity().getContent();
                                    htmlContent = CtxIoUtils.toString(is);
                                }
                                consumeContent(response);
                                response = null;
                                bContinueProcessing = true;

                            }
                            else
                            {
                                m_logger.d(tag, "Received invalid response code of " + httpResponseCode);
                                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                            }
                        }
                        else
                        {
                            // For SilentAuth mode, the authentication should be interactive, so we fail.
                            if (threadContext.getUICallback().getVisibleActivity() == null)
                            {
                                m_logger.d(tag, "Received challenge but unable to respond in Silent Auth mode");
                                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                            }

                            GatewayUserInputCallbackHandler gatewayUIHandler = new GatewayUserInputCallbackHandler(threadContext.getUICallback());
                            // A false return means the user cancelled; the handler's own task
                            // result becomes the error code.
                            if (!gatewayUIHandler.displaySingleUserInputDialog(caption))
                            {
                                //User has cancelled - abort
                                m_logger.d(tag, "User cancelled form");
                                throw new DeliveryServicesException(gatewayUIHandler.getAuthTaskResult());
                            }
                            else
                            {
                                m_logger.d(tag, "Got response from user, preparing to POST");

                                String postString = buildPostStringForAgee(gatewayUIHandler.getSingleLineUserInput());
                                HttpRequestParameters params = new HttpRequestParameters();
                                params.addHeaders(m_basicHeaders);
                                params.addHeader("Cookie", HttpHelper.getCookieHeader(sessionCookie));
                                params.setRedirection(false);
                                response = HttpHelpers.post(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), postTarget), params, postString);

                                int httpResponseCode = response.getStatusLine().getStatusCode();
                                if (HttpStatus.SC_OK == httpResponseCode)
                                {
                                    //Look for nsc_aaac cookie
                                    HashSet<CookieKeyValuePair> cookies = HttpHelper.getAllCookiesFromHeaders(response.getHeaders("Set-Cookie"));
                                    authResult.addCookies(cookies);

                                    if (authResult.getCookie("NSC_AAAC") != null)
                                    {
                                        //Already has nsc_aaac cookie and is posting - indicates 8.1 gateway
                                        m_logger.d("coreAuthenticateWithAuthn", "Response code == 200 with nsc_aaac cookie which indicates 8.1 gateway");
                                        throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                                    }

                                    //Given this response code of 200, we need to extract the web page content returned and parse for another form
                                    m_logger.d(tag, "Server has sent another form to process");

                                    //Read the content in the web page
                                    htmlContent = "";
                                    if (response.getEntity() != null)
                                    {
                                        htmlContent = CtxIoUtils.toString(response.getEntity().getContent());
                                    }
                                    consumeContent(response);
                                    response = null;
                                    bContinueProcessing = true;
                                }
                                else if (HttpStatus.SC_MOVED_TEMPORARILY == httpResponseCode)
                                {
                                    m_logger.d(tag, "Received 302 response code - looking for cookies");
                                    Header redirectLocationHeader;
                                    HashSet<CookieKeyValuePair> cookies = HttpHelper.getAllCookiesFromHeaders(response.getHeaders("Set-Cookie"));
                                    authResult.addCookies(cookies);
                                    redirectLocationHeader = response.getFirstHeader("location");
                                    consumeContent(response);
                                    response = null;
                                    // The redirect is accepted only with NSC_AAAC present and
                                    // NSC_EPAC absent, matching what handleAGEE302Response demands
                                    // for a successful login.
                                    if (authResult.getCookie("NSC_AAAC") == null || authResult.getCookie("NSC_EPAC") != null)
                                    {
                                        m_logger.d(tag, "Received 302 response but no cookies");
                                        throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                                    }
                                    else
                                    {
                                        m_logger.d(tag, "All cookies detected - moving to final auth");
                                        // After coreCommonAuth returns the flag is still false, so
                                        // the loop ends and the login is complete.
                                        coreCommonAuth(threadContext, httpClient, address, redirectLocationHeader, authResult, authHelper);
                                    }

                                }
                                else
                                {
                                    m_logger.d(tag, "Received invalid response code " + httpResponseCode);
                                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                                }
                            }
                        }
                    }
                    else
                    {
                        m_logger.e(tag, "Unexpected number of form elements found - aborting");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                    }
                }
                catch (ParserException e)
                {
                    e.printStackTrace();
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    throw new DeliveryServicesException(e);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    throw new DeliveryServicesException(e);
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                }
            } while (bContinueProcessing);
        } finally
        {
            if (response != null)
            {
                consumeContent(response);
            }
        }
    }

    /**
     * Turns a form's action into a path on the gateway. Example: no action or an empty one gives
     * /cgi/dlge; cgi/dlge gives /cgi/dlge; an absolute URL whose path is /a/b and which has a
     * query gives /a/b, dropping host and query.
     */
    private static String getFormPostTarget(FormTag formTag)
    {
        String action = formTag.getAttribute("action");
        if(TextUtils.isEmpty(action)){
            return "/cgi/dlge";
        }
        //action may be full URL - only the path is used
        try{
            URL url = new URL(action);
            action = url.getPath();
        }catch(MalformedURLException e){
            //we can ignore malformed exception in this case
        }
        if(action.charAt(0) != '/'){
            action = "/" + action;
        }

        return action;
    }

    /**
     * Returns the tidied text of the div whose id is exactly dialogueStr, or an empty string if
     * none has it; when several match, the last one wins. Newlines and carriage returns are
     * removed, the text is trimmed, one trailing colon is dropped and a period is added if
     * missing. Example: Enter passcode: becomes Enter passcode. and Token becomes Token.
     */
    private static String getFormCaption(NodeList divNodes)
    {

        String caption = "";
        int divCount = divNodes.size();

        for (int i=0; i<divCount; i++){
            Div div = (Div)divNodes.elementAt(i);
            String dialogString = div.getAttribute("id");

            if(dialogString != null && dialogString.equals("dialogueStr")){

                caption = div.getStringText().replaceAll("\n", "").replaceAll("\r", "").trim();
                if(caption.endsWith(":")){
                    caption = caption.substring(0, caption.length()-1);
                }

                //if caption does not end with a period (.) add one
                if(!caption.endsWith(".")){
                    caption = caption+".";
                }
            }
        }
        return caption;
    }

    /**
     * Builds the form body that carries a challenge answer; URLEncoder with UTF-8 turns a space
     * into + and & into %26, so a b&c becomes response=a+b%26c.
     */
    private static String buildPostStringForAgee(String username) throws UnsupportedEncodingException
    {
        String usernameEncoded = URLEncoder.encode(username, "UTF-8");
        return "response"+"="+usernameEncoded;
    }

    /**
     * Sets up full VPN use after the gateway redirected to /cgi/setclient?andr. It GETs that page
     * with the session cookies, looks in the body for an adr token and, if found, POSTs it to
     * /cgi/tlogin; then it sets EntCvpn rewriting and stores the location of a VPN configuration
     * fetched with the NSC_AAAC cookie. Cancellation is checked before the first request and again
     * before the transfer.
     */
    private static void setClientForFullVPN(
            DSClientExecutionContext threadContext,
            HttpClient httpClient, URL address,
            AgAuthResultEntEdition authResult, AgAuthnData agAuthHelper)
            throws DeliveryServicesException {
        m_logger.d("fullvpn", "setClient?andr");
        CookieKeyValuePair[] sessionCookie = authResult.getCookies();

        HttpResponse response = null;
        try {
            threadContext.throwIfCancelled();
            HttpRequestParameters params = new HttpRequestParameters();
            params.addHeaders(m_basicHeaders);
            params.addHeader("Cookie", HttpHelper.getCookieHeader(sessionCookie));
            params.setRedirection(false);

            response = HttpHelpers.get(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), "/cgi/setclient?andr"), params);
            int httpResponseCode = response.getStatusLine().getStatusCode();

            // Both 200 and 302 are accepted, and the body is read in either case for the adr
            // token.
            if (HttpStatus.SC_OK == httpResponseCode || httpResponseCode == HttpStatus.SC_MOVED_TEMPORARILY)
            {
                HttpEntity entity = response.getEntity();
                String httpTloginString = getTransferLoginString(entity.getContent());

                consumeContent(response);
                response = null;

                threadContext.throwIfCancelled();
                // Without a token the transfer POST is skipped and setup continues with the
                // configuration fetch.
                if (httpTloginString != null)
                {
                    m_logger.d("fullvpn", "transfering login");
                    // The transfer reuses the same headers and cookie copy, with the adr string
                    // built by getTransferLoginString as the body.
                    response = HttpHelpers.post(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), "/cgi/tlogin"), params, httpTloginString);
                    httpResponseCode = response.getStatusLine().getStatusCode();
                    if (LICENSE_EXCEEDED_HTTP_CODE == httpResponseCode)
                    {
                        m_logger.w("fullvpn", "Number of license in AG has been exceeded");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusAGLicenseExceeded);
                    }

                    if (httpResponseCode != HttpStatus.SC_OK && httpResponseCode != HttpStatus.SC_MOVED_TEMPORARILY)
                    {
                        m_logger.d("fullvpn", "transfer login failed response : " + httpResponseCode);
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
                    }
                    consumeContent(response);
                    response = null;
                }
                // EntCvpn is set before the fetch, so it stays in place when fetchVPNConfig
                // returns null after an SSL failure and only CVPN is available.
                authResult.setUrlRewriteMode(UrlRewriter.UrlRewriteMode.EntCvpn);
                String vpnConfigFileLocation = fetchVPNConfig(threadContext, address, authResult.get_NSC_AAAC_Cookie(),
                        agAuthHelper);
                authResult.setVPNConfigFileLocation(threadContext.getApplicationContext(), vpnConfigFileLocation);
                m_logger.d("fullvpn", "success, using EntCvpn rewrite mode over fullvpn");
            }
            else
            {
                if (LICENSE_EXCEEDED_HTTP_CODE == httpResponseCode)
                {
                    m_logger.w("fullvpn", "Number of license in AG has been exceeded");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusAGLicenseExceeded);
                }
                m_logger.w("fullvpn", "Unexpected AG response " + httpResponseCode);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGUnexpectedResponse);
            }
        }
        catch (ClientProtocolException e)
        {
            throw new DeliveryServicesException(e);
        } catch (MalformedURLException e)
        {
            throw new DeliveryServicesException(e);
        } catch (IllegalStateException e)
        {
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e)
        {
            throw new DeliveryServicesException(e);
        } catch (IOException e)
        {
            throw new DeliveryServicesException(e);
        } finally
        {
            if (response != null)
            {
                consumeContent(response);
            }
        }
    }

    /**
     * Fetches the VPN configuration for the gateway and returns what the VPN service wrapper
     * reports for it, or null when the fetch hits an SSL error. The key and trust managers are
     * handed to the wrapper first, then the vpn folder is emptied, then the fetch runs with host,
     * port, protocol, session cookie, user agent and the hash from authnData.
     */
    private static String fetchVPNConfig(DSClientExecutionContext threadContext,
                                         URL address, String cookie, AgAuthnData authnData) throws DeliveryServicesException {
        threadContext.throwIfCancelled();
        String result = null;
        String mPort = "443";
        // getPort returns -1 when the URL has no explicit port, so that case sends 443; an address
        // on port 8443 sends 8443.
        if (address.getPort() != -1)
        {
            mPort = String.valueOf(address.getPort());
        }
        try
        {
            Context applicationContext = threadContext.getApplicationContext();
            KeyManager keyManager = authnData.getKeyManager();
            TrustManager trustManager = AcceptUserSelectedCertsTrustManager.getInstance();
            // Initializes key manager / trust manager data used by the VPN service
            CitrixVpnServiceWrapper.initializeKeyManagerAndTrustManager(applicationContext, keyManager, trustManager);

            // Delete all existing files under "vpn" folder
            deleteExistingConfigFile(applicationContext);
            result = CitrixVpnServiceWrapper.getConfigurationFile(applicationContext, address.getHost(), mPort,
                    address.getProtocol(), cookie, UserAgentHelper.getUserAgentString(), authnData.getHash(address));
        } catch (UnknownHostException e)
        {
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        } catch (SSLException e){
            e.printStackTrace();
            // VPN config could not be fetched. Ignore exception and continue next steps
            m_logger.w("fetchVPNConfig", "SSL Exception on trying to fetch vpn config file. Ignore VPN and continue with CVPN");
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        } catch (KeyStoreException e)
        {
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        }
        return result;
    }

    /**
     * Deletes every entry directly inside the app's vpn directory, which getDir creates if it is
     * missing; a null listing is skipped, and each entry is removed by absolute path through
     * FileUtils.delete.
     */
    private static void deleteExistingConfigFile(Context applicationContext)
    {
        File file = applicationContext.getDir(FOLDER, Context.MODE_PRIVATE);
        String[] existingConfigFileNames = file.list();
        if (existingConfigFileNames != null)
        {
            for (String existingConfigFilename : existingConfigFileNames)
            {
                File existingConfigFile = new File(file, existingConfigFilename);
                FileUtils.delete(existingConfigFile.getAbsolutePath());
            }
        }
    }

    /**
     * Reads the page line by line for the text name="adr"value=" with no space between the two
     * attributes, takes the eight characters after it and returns adr=<those eight>&cm=Transfer.
     * Example: a line holding name="adr"value="ABCD1234" gives adr=ABCD1234&cm=Transfer. Returns
     * null when no line matches or reading fails, and stops at the first match.
     */
    public static String getTransferLoginString(InputStream inputStream)
    {
        String httpTransferLoginString = null;
        try
        {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null)
            {
                final String searchPattern = "name=\"adr\"value=\"";
                int answerLocation = nextLine.indexOf(searchPattern);
                if (answerLocation != -1)
                {
                    //read the 8 chars following the pattern
                    StringBuilder builder = new StringBuilder();
                    builder.append("adr=");
                    String adrSub = nextLine.substring(answerLocation + searchPattern.length(), answerLocation + searchPattern.length() + 8);
                    builder.append(adrSub);
                    builder.append("&cm=Transfer");
                    httpTransferLoginString = builder.toString();
                    break;
                }
            }

        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return httpTransferLoginString;
    }

    /**
     * Decides whether a status fits the chosen rewrite mode: 200 is valid for any mode but
     * NoRewrite, 302 only for EntCvpn, and every other code is invalid.
     */
    private static boolean isValidResponse(int httpResponseCode,
                                           UrlRewriter.UrlRewriteMode urlRewriteMode){
        boolean bValidResponse = false;

        if(httpResponseCode == HttpStatus.SC_OK){
            if(urlRewriteMode != UrlRewriter.UrlRewriteMode.NoRewrite){
                bValidResponse = true;
            }
        }else if(httpResponseCode == HttpStatus.SC_MOVED_TEMPORARILY){
            if(urlRewriteMode == UrlRewriter.UrlRewriteMode.EntCvpn){
                bValidResponse = true;
            }
        }

        return bValidResponse;
    }

    private static URL getSecureURL(String newAddress) throws MalformedURLException{
        URL hostUrl = null;

        try{
            hostUrl = new URL(newAddress);
            String protocol = hostUrl.getProtocol();
            if(!"https".equals(protocol)){
                String host = hostUrl.getHost();
                String file = hostUrl.getFile();
                int port = hostUrl.getPort();

                hostUrl = new URL("https", host, port, file);
            }
        }catch(MalformedURLException e){
            hostUrl = new URL("https://" + newAddress);
        }

        return hostUrl;
    }

    /**
     * Clears the session state of the authenticated user. On return, the caller should discard the cookies
     * returned in authInfo.
     *
     * @param httpClient
     * @param address base address of the AG appliance
     * @param authInfo authentication information from AG
     * @throws URISyntaxException
     */
    public static void clearSessionState(HttpClient httpClient, URL address,
                                         AgAuthResult authInfo) throws ClientProtocolException, MalformedURLException, URISyntaxException, IOException
    {
        CookieKeyValuePair[] sessionCookie = authInfo.getCookies();

        HttpRequestParameters params = new HttpRequestParameters();
        params.addHeaders(m_basicHeaders);
        params.addHeader("Cookie", HttpHelper.getCookieHeader(sessionCookie));
        params.setRedirection(false);

        HttpResponse response = null;
        try {
            response = HttpHelpers.get(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), "/Citrix/PNAgent/logout.aspx?NFuse_Token=b58df682464f30c85881134ca1d176"), params);
            int httpResponseCode = response.getStatusLine().getStatusCode();

            // The NFuse_Token value is sent exactly as written in the URL above.
            m_logger.d("clearSessionState : https get to Constants.EE_NFUSE_LOGOUT returned response code " + httpResponseCode);
            consumeContent(response);
            response = null;

            response = HttpHelpers.get(httpClient, new URL(address.getProtocol(), address.getHost(), address.getPort(), "/cgi/logout"), params);
            httpResponseCode = response.getStatusLine().getStatusCode();
            m_logger.d("clearSessionState : https get of /cgi/logout returned response code " + httpResponseCode + response.getFirstHeader("location"));

            authInfo.clearCookies();
        } finally{
            if(response != null){
                consumeContent(response);
            }
        }
    }

    /**
     * Checks for AG cookies in response and marks them as expired based on AG response
     * @param httpResponse
     */
    public static void checkAndMarkCookieExpiry(DSHttpResponse httpResponse){
        if(httpResponse != null && httpResponse.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY){
            Header[] setCookieHeaders = httpResponse.getHeaders("Set-Cookie");

            if(setCookieHeaders != null && setCookieHeaders.length > 0){
                for(Header header: setCookieHeaders){
                    List<HttpCookie> cookies = HttpHelper.parseCookies(header);
                    if(cookies != null && cookies.size() > 0){
                        for(HttpCookie cookie: cookies){
                            if("NSC_AAAC".equals(cookie.getName())){
                                if(cookie.hasExpired()){
                                    m_logger.e("AG cookie has expired");
                                    httpResponse.setStatus(AsyncTaskStatus.StatusErrorInvalidAGCookie);
                                    // The response is consumed when it is marked, since the caller
                                    // gets the status instead of the content.
                                    httpResponse.consume();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else{
                if(isAGRedirectToLoginPage(httpResponse.getHeaders("Location"))){
                    m_logger.e("AG redirected to login page. Cookies have expired most likely.");
                    httpResponse.setStatus(AsyncTaskStatus.StatusErrorInvalidAGCookie);
                    httpResponse.consume();
                }
            }
        }
    }

    /**
     * Returns true when any Location header, name compared case-insensitively, has exactly the
     * value /vpn/index.html in any letter case; an absolute URL to that page, or one with a query,
     * does not match.
     */
    public static boolean isAGRedirectToLoginPage(Header[] headers){
        boolean bAGRedirectToLoginPage = false;

        if(headers != null && headers.length > 0){
            for(Header header: headers){
                String key = header.getName();
                String value = header.getValue();

                if("Location".equalsIgnoreCase(key)){
                    if("/vpn/index.html".equalsIgnoreCase(value)){
                        bAGRedirectToLoginPage = true;
                        break;
                    }
                }
            }
        }

        return bAGRedirectToLoginPage;
    }


    /**
     * Releases a response body, doing nothing for a null response or entity and only printing an
     * IOException, so it can be called from finally blocks without raising a new error.
     */
    private static void consumeContent(HttpResponse httpResponse){
        if(httpResponse != null){
            HttpEntity entity = httpResponse.getEntity();
            if(entity != null){
                try{
                    entity.consumeContent();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
