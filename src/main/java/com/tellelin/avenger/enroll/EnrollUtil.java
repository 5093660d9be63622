/*
 * Enrollment helpers that talk to the management server over Apache HttpClient and keep small
 * pieces of enrollment state. checkUser posts credentials to the tenant's checklogin endpoint and
 * turns the HTTP outcome, or the exception raised, into a USER_STATUS. It follows a SAML redirect
 * when the 302 response carries a session cookie. Other calls probe server info and protocol
 * endpoints, fetch the SAML form config and download terms-and-conditions PDFs into app storage.
 * Results are shared through static fields (lastSessionId,
 * KernelService.termsAndConditionsDetails) and preferences: a T&C acceptance flag here, plus the
 * enrollment modes and work settings written while parsing the enrollment XML.
 */
package com.tellelin.avenger.enroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.melveren.npcommon.util.User;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.saml.SAMLAuthentication;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.communication.ServletDef;
import com.tellelin.avenger.communication.SimpleHttpClientFactory;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;
import com.tellelin.avenger.xml.ParsingXML;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helpers; the class keeps cross-call state in its static fields, guarded by lock only
 * inside checkUser.
 */
public class EnrollUtil {

  private static Logger logger = Logger.getLogger(EnrollUtil.class.getSimpleName());

  /**
   * Filled by parseTermsAndConditionsJSon, where pdfURL is forced to start with "/", and published
   * through KernelService.termsAndConditionsDetails by getEndUserTermsPolicy.
   */
  public static class TermsAndConditionsDetails {
    public String version;
    public String name;
    public String group;
    public String pdfURL;
  }

  /**
   * Result of checkUser: DENIED is the default, NOTSUPPORTED comes from a 404 and NOTAFW from a
   * 200 whose AW flag is off. UNTRUSTED comes from SSL or certificate-mismatch failures,
   * SERVER_TIMEOUT from socket or connect timeouts, and NETWORK_ERROR from any other exception.
   */
  public enum USER_STATUS { AUTHORIZED, DENIED, NOTSUPPORTED, NOTAFW, UNTRUSTED, NETWORK_ERROR, SERVER_TIMEOUT }

  /**
   * Preference file whose only key written in this class is the T&C acceptance flag, so clearing
   * the whole file resets just that flag here.
   */
  public static final String SHARED_PREFS = "EnrollUtil_prefs";
  private static final String TANDC_AcceptanceStatusPrefTag = "TANDC_AcceptanceStatus";

  /**
   * Reads true both before any write and after clearTANDCAcceptanceStatus, because true is the
   * default value.
   */
  public static boolean getTANDCAcceptanceStatus(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

    // Treated as accepted when nothing has been stored yet
    return prefs.getBoolean(TANDC_AcceptanceStatusPrefTag, true);
  }

  /**
   * commit() writes synchronously, so a getTANDCAcceptanceStatus call made right after this
   * returns sees the new value.
   */
  public static void setTANDCAcceptanceStatus(boolean newStatus, Context context) {
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(TANDC_AcceptanceStatusPrefTag, newStatus);
    editor.commit();
  }

  /**
   * Clears every key in the file, not only the T&C flag; a later read therefore falls back to the
   * default true.
   */
  public static void clearTANDCAcceptanceStatus(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.commit();
  }

  /**
   * Maps the checklogin response to a status, starting from DENIED. A 404 gives NOTSUPPORTED. A
   * 200 with the AW flag set records AW as enabled and gives AUTHORIZED only if the authorized
   * flag is also set; a 200 without the flag gives NOTAFW. Any other code, such as 302, stays
   * DENIED, and checkUser may override that through SAML. A parse failure also leaves DENIED.
   */
  private static USER_STATUS getStatus(Context ctx, HttpResponse rp) {
    USER_STATUS result = USER_STATUS.DENIED;
    int sc = rp.getStatusLine().getStatusCode();
    if(sc == HttpStatus.SC_NOT_FOUND) {
      result = USER_STATUS.NOTSUPPORTED;
    } else if(sc == HttpStatus.SC_OK) {
      try {
        String json = EntityUtils.toString(rp.getEntity());
        LoginStatusResult loginStatusResult = LoginStatusParser.parse(json);
        if(loginStatusResult.isAWEnabled()) {
          WorkUtils.setAWEnabled(ctx, true);
          if(loginStatusResult.isAuthorized()) {
            result = USER_STATUS.AUTHORIZED;
          }
        } else {
          result = USER_STATUS.NOTAFW;
        }
      } catch (Exception e) {
        logger.w("Parsing login status response failed.", e);
      }
    }
    // Releases the response body for every status code; for 200 it was already read by toString.
    // Headers stay readable afterwards, which checkUser relies on.
    try {
      rp.getEntity().consumeContent();
    } catch (IOException e) {
      logger.w("", e);
    }
	return result;
  }

  /**
   * Reset to null at the start of each checkUser and set only when SAML authentication succeeds,
   * so a plain 200 AUTHORIZED leaves it null.
   */
  public static String lastSessionId;

  /**
   * Monitor for checkUser, so one call's reset and later assignment of lastSessionId cannot
   * interleave with another call's.
   */
  public static Integer lock = Integer.valueOf(0);

  public static USER_STATUS checkUser(Context context, String host, int port, boolean ssl, boolean checkCert,
          String tenant, String user, String pwd) {
      synchronized (lock) {
          Util.mustBeBackground();

          final String BASEURL = "http" + (ssl ? "s" : "") + "://" + host + ":" + port + "/" + tenant;
          final String CHECK = BASEURL + "/cxf/checklogin";
          lastSessionId = null;
          HttpResponse rp;
          USER_STATUS result = USER_STATUS.DENIED;
          try {
              HttpClient hc = SimpleHttpClientFactory.get(checkCert, 45, false);
              HttpPost postmethod = new HttpPost(CHECK);
              List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
              nvps.add(new BasicNameValuePair("login", User.normalize(user)));
              nvps.add(new BasicNameValuePair("password", pwd));
              // isAvengerEnabled is "false" when a managed profile is supported. Otherwise it is
              // "true" only for SDK levels from ICE_CREAM_SANDWICH up to, but not including,
              // LOLLIPOP. On any other device the parameter is left out.
              if (EMMUtil.isManagedProfileSupported(context)) {
                  nvps.add(new BasicNameValuePair("isAvengerEnabled", "false"));
              } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
              {
                  nvps.add(new BasicNameValuePair("isAvengerEnabled", "true"));
              }
              postmethod.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
              rp = hc.execute(postmethod);
              final int sc = rp.getStatusLine().getStatusCode();
              // getStatus consumes the body; the status code kept in sc and the headers remain
              // available for the redirect check below.
              result = getStatus(context, rp);
              logger.d("Shared device: " + SharedDevice.getStatus(context));
              // SAML is tried only for a 302 that has a Location header and a Set-Cookie value
              // from which SHTP.getSessionId yields an id. The first cookie yielding an id wins.
              // Otherwise the DENIED result from getStatus stands.
              if(sc == HttpStatus.SC_MOVED_TEMPORARILY) {
                  Header location = rp.getFirstHeader("Location");
                  if(location != null) {
                      String samlRedirectUrl = location.getValue();
                      // The SAML session id is taken from the Set-Cookie headers
                      String samlSessionId = null;
                      Header[] cookies = rp.getHeaders("Set-Cookie");
                      for(Header cookie : cookies) {
                          samlSessionId = SHTP.getSessionId(cookie.getValue());
                          if(samlSessionId != null) {
                              break;
                          }
                      }
                      if(samlSessionId != null) {
                          logger.i("Redirected to " + samlRedirectUrl);
                          // On success the cookie's session id becomes lastSessionId, so callers
                          // can reuse the SAML session; on failure the result is set back to
                          // DENIED.
                          SAMLAuthentication samlAuth = new SAMLAuthentication(host, port, tenant, samlRedirectUrl, user, pwd, checkCert, samlSessionId);
                          if(samlAuth.authenticate()) {
                              logger.d("SAML authentication succeeded");
                              result = USER_STATUS.AUTHORIZED;
                              lastSessionId = samlSessionId;
                          } else {
                              logger.d("SAML authentication failed");
                              result = USER_STATUS.DENIED;
                          }
                      }
                  }
              }
              // sc is still the raw HTTP code, so a SAML-authorized 302 is logged as a success
              // while its code shows in the other branches only.
              if(result == USER_STATUS.NOTSUPPORTED) {
                  logger.w("check not supported for " + user + " on " + CHECK + ":" + sc);
              } else if(result == USER_STATUS.AUTHORIZED) {
                  logger.d(user + " authenticated on " + CHECK);
              } else {
                  logger.e("check failed for " + user + " on " + CHECK + ":" + sc);
              }
          } catch (Exception e) {
              // Order matters: an SSLException, or an exception whose direct cause is a
              // CertificateMismatchException, is checked first and gives UNTRUSTED. Only the first
              // level of the cause chain is examined. Timeouts give SERVER_TIMEOUT, and everything
              // else gives NETWORK_ERROR.
              if((e instanceof SSLException || ((e.getCause() != null) && (e.getCause() instanceof CertificateMismatchException))))
                result = USER_STATUS.UNTRUSTED;
              else if ((e instanceof SocketTimeoutException) || (e instanceof ConnectTimeoutException))
                result = USER_STATUS.SERVER_TIMEOUT;
              else
                result = USER_STATUS.NETWORK_ERROR;
              logger.e("Connection failed for " + user + " on " + CHECK);
              logger.e("", e);
          }
          return result;
      }
  }


  public static String checkLegacyZDM(Context context, ServletDef sd) {
    //--- zdm support for ios platform
    final String PORT = sd.port == -1 ? "" : ":" + sd.port;
    final String BASEURL = "http" + (sd.useSSL ? "s" : "") + "://" + sd.hostname + PORT + "/" + sd.instance;
    final String CHECK = BASEURL + "/ios/agent?action=getprotocolversion";
    String resp = "";
    HttpResponse rp;
    try {
      HttpClient hc = SimpleHttpClientFactory.get(DiscoveryManager.getCheckServerCert(context), 45);
      logger.d(CHECK);
      HttpGet httpGet = new HttpGet(CHECK);
      httpGet.addHeader("Accept", "application/xml");
      // Redirect handling is switched off on a copy of the client's params for this request only,
      // so a 3xx body is returned rather than followed and the client's own params are unchanged.
      final HttpParams params = hc.getParams().copy();
      params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
      httpGet.setParams(params);
      rp = hc.execute(httpGet);
      final int sc = rp.getStatusLine().getStatusCode();
      resp = EntityUtils.toString(rp.getEntity());
    } catch (Exception e) {
      logger.e(CHECK, e);
    }
    return resp;
  }

    /**
     * Same request pattern as checkLegacyZDM against /cxf/public/getserverinfo, but errors
     * propagate to the caller. The body is still returned for non-200 codes.
     */
    public static String checkDefautEnroll(Context context, String host, int port, boolean ssl, String tenant) throws NetworkDiscoveryException, Exception {
        final String PORT = port == -1 ? "" : ":" + port;
        final String BASEURL = "http" + (ssl ? "s" : "") + "://" + host + PORT + "/" + tenant;
        final String CHECK = BASEURL + "/cxf/public/getserverinfo";
        String resp = "";
        HttpResponse rp;
        try {
            HttpClient hc = SimpleHttpClientFactory.get(DiscoveryManager.getCheckServerCert(context), 45);
            logger.d(CHECK);
            HttpGet httpGet = new HttpGet(CHECK);
            httpGet.addHeader("Accept", "application/xml");
            final HttpParams params = hc.getParams().copy();
            params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
            httpGet.setParams(params);
            rp = hc.execute(httpGet);
            final int sc = rp.getStatusLine().getStatusCode();
            resp = EntityUtils.toString(rp.getEntity());
        } catch (NetworkDiscoveryException ne) {
            logger.e(CHECK, ne);
            // Rethrown as a new NetworkDiscoveryException built from the caught one; any other
            // exception is rethrown as is after logging.
            throw new NetworkDiscoveryException(ne);
        }
        catch (Exception e) {
            logger.e(CHECK, e);
            throw e;
        }
        return resp;
    }

    /**
     * Returns the custom form config body only for a 200; any other status is turned into an
     * exception that the catch below logs, so the caller gets null. The port is always written
     * here, so -1 is not special, and redirects keep the client's default handling.
     */
    public static String getSamlFormConfig(String host, int port, boolean ssl, boolean checkCert, String tenant) {
        final String PORT = ":" + port;
        final String BASEURL = "http" + (ssl ? "s" : "") + "://" + host + PORT + "/" + tenant;
        final String URL = BASEURL + "/cxf/public/getCustomFormConfig";
        String resp = null;
        HttpResponse rp;
        try {
            HttpClient hc = SimpleHttpClientFactory.get(checkCert, 45);
            logger.d(URL);
            HttpGet httpGet = new HttpGet(URL);
            httpGet.addHeader("Accept", "application/xml");
            rp = hc.execute(httpGet);
            if (rp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception(URL + " " + rp.getStatusLine());
            }
            resp = EntityUtils.toString(rp.getEntity());
        } catch (Exception e) {
            logger.e(URL, e);
        }
        return resp;
    }

  /**
   * Downloads url into the app file fileName. A non-200 status drains the body and returns null,
   * while network or I/O errors are rethrown. The finally block deletes the file unless the whole
   * copy finished.
   */
  private static File getFile(Context ctx, String url, String fileName) throws Exception {
    Util.mustBeBackground();
    BufferedInputStream bis = null;
    boolean bisOpened = false;
    FileOutputStream fos = null;
    boolean fosOpened = false;
    boolean success = false;
    File doc = ctx.getFileStreamPath(fileName);
    try {
      HttpResponse rp;
      try {
        HttpClient hc = SimpleHttpClientFactory.get(DiscoveryManager.getCheckServerCert(ctx), 45);
        rp = hc.execute(new HttpGet(url));
        final int sc = rp.getStatusLine().getStatusCode();
        if(sc != HttpStatus.SC_OK) {
          logger.w("Pdf download: HttpStatus not ok. " + sc);
          logger.w("could not download " + url);
          logger.w("return code: " + sc);
          rp.getEntity().consumeContent();
          return null;
        } else {
          logger.w("Pdf download: HttpStatus ok. ");
        }
        bis = new BufferedInputStream(rp.getEntity().getContent());
        bisOpened = true;
      } catch (Exception e) {
        logger.e("", e);
        throw e;
      }
      try {
        byte[] buffer = new byte[1024 * 4];
        int r;
        // Creates or truncates the file through the Context with this mode before the plain
        // FileOutputStream reopens the same path, which getFileStreamPath resolved in the same
        // files directory.
        ctx.openFileOutput(fileName, Context.MODE_WORLD_READABLE).close();
        fos = new FileOutputStream(doc);
        fosOpened = true;
        // read returns -1 at end of stream, so the loop ends there; each chunk of up to 4096 bytes
        // is written as read.
        while((r = bis.read(buffer)) > 0) {
          fos.write(buffer, 0, r);
        }
        rp.getEntity().consumeContent();
        logger.i("fetched " + doc.getAbsolutePath());
        success = true;
        logger.w("Pdf download: File downloaded.");
      } catch (Exception e) {
        logger.e("", e);
        throw e;
      }
      return doc;
    } finally {
        try {
            if(fosOpened) {
                fos.close();
            }
            if(bisOpened) {
                bis.close();
            }
            if(!success) {
                doc.delete();
            }
        } catch(Exception e) {
          logger.w("", e);
        }
    }
}

  /**
   * Posts id=fileName to url and saves the body at the path of ctx.getDir(fileName). Every
   * failure, including a non-200 status, returns null instead of throwing, and cleanup follows the
   * same rules as getFile.
   */
  private static File requestForFile(Context ctx, String url, String fileName)  {
    Util.mustBeBackground();
    BufferedInputStream bis = null;
    boolean bisOpened = false;
    FileOutputStream fos = null;
    boolean fosOpened = false;
    boolean success = false;
    File doc = ctx.getDir(fileName, Context.MODE_PRIVATE);
    try {
      HttpResponse rp;
      try {
        HttpClient hc = SimpleHttpClientFactory.get(DiscoveryManager.getCheckServerCert(ctx), 45);
        HttpPost postmethod = new HttpPost(url);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("id", fileName));
        postmethod.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        rp = hc.execute(postmethod);
        final int sc = rp.getStatusLine().getStatusCode();
        if(sc != HttpStatus.SC_OK) {
          logger.w("Pdf download: HttpStatus not ok. " + sc);
          logger.w("could not download " + url);
          logger.w("return code: " + sc);
          rp.getEntity().consumeContent();
          return null;
        }
        bis = new BufferedInputStream(rp.getEntity().getContent());
        bisOpened = true;
      } catch (Exception e) {
        logger.e("", e);
        return null;
      }
      try {
        byte[] buffer = new byte[1024 * 4];
        int r;
        // getDir creates a directory at this path; deleting it here frees the path so the download
        // can be written there as a regular file.
        if (doc.exists())
            doc.delete();
        ctx.openFileOutput(fileName, Context.MODE_WORLD_READABLE).close();
        fos = new FileOutputStream(doc);
        fosOpened = true;
        while((r = bis.read(buffer)) > 0) {
          fos.write(buffer, 0, r);
        }
        rp.getEntity().consumeContent();
        logger.i("fetched " + doc.getAbsolutePath());
        success = true;
      } catch (Exception e) {
        logger.e("", e);
        return null;
      }
      return doc;
    } finally {
        try {
            if(fosOpened) {
                fos.close();
            }
            if(bisOpened) {
                bis.close();
            }
            if(!success) {
                doc.delete();
            }
        } catch(Exception e) {
          logger.w("", e);
        }
    }
}

    /**
     * Downloads the end user terms pdf file from the server's documents folder.
     * @param ctx
     * @param host
     * @param port
     * @param ssl
     * @param instance
     * @return returns pdf file
     * @throws Exception
     */
    public static File getTermsAndConditions(Context ctx, String host, int port, boolean ssl, String instance) throws Exception
    {
      final String BASEURL = "http" + (ssl ? "s" : "") + "://" + host + ":" + port + "/" + instance + "/documents/";
      return getFile(ctx, BASEURL + "enduserterms.pdf", "enduserterms.pdf");
    }

    public static File getTermsAndConditions(Context ctx, String host, int port, boolean ssl, String instance, String pdfURL, String DOCNAME)
    {
      // Any query string is cut off: "/docs/t.pdf?v=2" becomes "/docs/t.pdf". pdfURL is appended
      // straight after instance, so it needs a leading "/", which parseTermsAndConditionsJSon
      // supplies.
      int i = pdfURL.indexOf("?");
      final String URL = "http" + (ssl ? "s" : "") + "://" + host + ":" + port + "/" + instance + (i > -1 ? pdfURL.substring(0, i) : pdfURL);
      // DOCNAME is both the id posted to the server and the local file name; null comes back on
      // any failure.
      return requestForFile(ctx, URL, DOCNAME);
    }

    /**
     * Posts the user to /cxf/endusertermspolicy, parses the JSON details and downloads the PDF
     * they point to. The details are published even when the download returned null. A
     * JSONException clears the published details and returns null; other exceptions are rethrown.
     */
    public static File getEndUserTermsPolicy(Context ctx, String host, int port, boolean ssl, String instance, String user) throws Exception
    {
      File termsAndConditions = null;
      final String URL = "http" + (ssl ? "s" : "") + "://" + host + ":" + port + "/" + instance + "/cxf/endusertermspolicy";
      logger.i("T&C Shtp URL = " + URL);
      try {
        String responseJSon = doHttpRequestForEndUserTermsPolicy(ctx, URL, user);
        TermsAndConditionsDetails details = parseTermsAndConditionsJSon(responseJSon);
        String FILEURL = "http" + (ssl ? "s" : "") + "://" + host + ":" + port + instance + details.pdfURL + "/";
        logger.i("T&C Shtp FILEURL = "+ FILEURL);
        String DOCNAME = details.name;
        termsAndConditions = getTermsAndConditions(ctx, host, port, ssl, instance, details.pdfURL, DOCNAME);
        // Set only after the download attempt, so a thrown non-JSON exception leaves the previous
        // details in place.
        KernelService.termsAndConditionsDetails = details;
      } catch (JSONException je) {
        logger.d("", je);
        KernelService.termsAndConditionsDetails = null;
      }catch (Exception e) {
        logger.e("", e);
        throw e;
      }
      return termsAndConditions;
    }

    /**
     * Accepts either {"TermsAndConditions":{...}} or the same fields at the root. A missing
     * version, name, group or pdfURL throws a JSONException. pdfURL is normalised: "docs/a.pdf"
     * becomes "/docs/a.pdf".
     */
    private static TermsAndConditionsDetails parseTermsAndConditionsJSon(String jsonContent) throws JSONException, NullPointerException {
      TermsAndConditionsDetails termsAndConditionsBean = new TermsAndConditionsDetails();
      JSONObject jsonObject = new JSONObject(jsonContent);
      JSONObject termsAndConditions = null;
      try {
          // Throws when the key is absent or not an object; the empty catch then falls through to
          // using the root object.
          termsAndConditions = jsonObject.getJSONObject("TermsAndConditions");
      }
      catch (JSONException je) {
          // no wrapping object, the fields are read from the root
      }
      if(termsAndConditions == null)
        termsAndConditions = jsonObject;
      
      termsAndConditionsBean.version = termsAndConditions.getString("version");
        termsAndConditionsBean.name = termsAndConditions.getString("name");
        termsAndConditionsBean.group = termsAndConditions.getString("group");
        termsAndConditionsBean.pdfURL = termsAndConditions.getString("pdfURL");
        if(!termsAndConditionsBean.pdfURL.startsWith("/")) {
          termsAndConditionsBean.pdfURL = "/" + termsAndConditionsBean.pdfURL;
        }
        return termsAndConditionsBean;
    }

    /**
     * Returns the response body decoded as UTF-8. It returns null for a non-200 status or a
     * missing entity, and it logs and rethrows any exception.
     */
    private static String doHttpRequestForEndUserTermsPolicy(Context context, String url, String user) throws Exception {
        Util.mustBeBackground();
        BufferedInputStream bis = null;
        boolean bisOpened = false;
        HttpResponse rp;
        try {
          HttpClient hc = SimpleHttpClientFactory.get(DiscoveryManager.getCheckServerCert(context), 45);
          HttpPost postmethod = new HttpPost(url);
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("u", user));
          postmethod.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
          rp = hc.execute(postmethod);
          final int sc = rp.getStatusLine().getStatusCode();
          if(sc != HttpStatus.SC_OK) {
            logger.w("could not download " + url);
            logger.w("return code: " + sc);
            rp.getEntity().consumeContent();
            return null;
          }
          HttpEntity entity = rp.getEntity();
          if (entity == null) {
              return null;
          }
          String str = EntityUtils.toString(entity, "UTF-8");
          logger.d(str);
          return str;
        } catch (Exception e) {
          logger.e("", e);
          throw e;
        } finally {
            try {
                if(bisOpened) {
                  bis.close();
                }
            } catch(Exception e) {
              logger.w("", e);
            }
        }
    }

    public static String XML_STATUS_TAG = "<status>OK</status>";
    public static String XML_PROTOCOL_VERSION_TAG = "<key>ProtocolVersion</key>";

    /**
     * These three names are both the XML entry names matched and the keys of the map returned by
     * parseEnrollModesAndSharedWorkProperties.
     */
    public static String KEY_ENROLL_MODE_PIN = "enrollmentPIN";
    public static String KEY_ENROLL_MODE_PASSWORD= "enrollmentPassword";
    public static String KEY_ENROLL_MODE_USERNAME = "enrollmentUsername";

    /**
     * XML entry names for shared work settings; their values go to WorkUtils setters and are never
     * put in the returned map.
     */
    public static String KEY_WORK_SHARED_GTA_URL = "go_to_assist_me_at_work_url";
    public static String KEY_WORK_SHARED_GTA_EMAIL = "go_to_assist_support_email";
    public static String KEY_WORK_SHARED_MDM_ENROLL_REQUIRED = "mdm_required_flag";
    public static String KEY_WORK_SHARED_SUPPORT_EMAIL = "me_at_work_support_email";
    public static String KEY_WORK_SHARED_SUPPORT_PHONE = "me_at_work_support_phone";
    public static String KEY_WORK_SHARED_APPC_URL = "appc_url";
    public static String KEY_WORK_SHARED_AG_URL = "ag_url";
    public static String KEY_WORK_SHARED_AG_USER_CERT_ENABLED = "AgClientCertEnabled";
    public static String KEY_WORK_SHARED_APP_DOWNLOAD_TRACK_ENABLED = "AppPreambleEnabled";


    /**
     * If response matches the stored raw response (ignoring case), the three enrollment modes come
     * from preferences, so all three keys are present, and the WorkUtils settings are not
     * reapplied. Otherwise the XML is parsed and only the modes it contains appear in the map.
     */
    public static Map<String, Boolean> parseEnrollModesAndSharedWorkProperties(Context context, String response){
       Map<String, Boolean> result = new HashMap<String, Boolean>();
       String preferenceKey = "";

       if(MDMSharedPrefUtils.getSharedPrefWorkData(context) != null &&
               MDMSharedPrefUtils.getSharedPrefWorkData(context).equalsIgnoreCase(response)){

           /** Same response as stored before, read the enroll modes from prefs */
           preferenceKey = KEY_ENROLL_MODE_PIN;
           result.put(preferenceKey,MDMSharedPrefUtils.getSharedPrefWorkEnrollModePin(context));

           preferenceKey = KEY_ENROLL_MODE_PASSWORD;
           result.put(preferenceKey,MDMSharedPrefUtils.getSharedPrefWorkEnrollModePassword(context));

           preferenceKey = KEY_ENROLL_MODE_USERNAME;
           result.put(preferenceKey,MDMSharedPrefUtils.getSharedPrefWorkEnrollModeUsername(context));
       }else{

          /** New response, store it in prefs and parse it */
          MDMSharedPrefUtils.setSharedPrefWorkData(context,response);
          try{
               ParsingXML parseur = new ParsingXML(response);
               parseur.read(context);
               ArrayList<String> nameList = new ArrayList<String>();
               ArrayList<String> valueList = new ArrayList<String>();
               // Parallel lists: name i pairs with value i. If valueList is shorter, get(i) throws
               // and the catch ends parsing, keeping the entries already handled.
               nameList =  parseur.getNom();
               valueList = parseur.getValeur();

               // With no values, the map is returned empty and no preference or WorkUtils setting
               // is written.
               if(valueList.size() == 0){
                   logger.d("parseEnrollModesAndSharedWorkProperties: no values returned.");
               }else{

                   for(int i = 0; i < nameList.size(); i++){

                       String name = nameList.get(i);
                       String value = valueList.get(i);

                   // Boolean.parseBoolean is true only for "true" in any case: "TRUE" gives true,
                   // while "yes" or "1" gives false. A repeated name overwrites the earlier value.
                   if(name.equals(KEY_ENROLL_MODE_PIN)){

                       preferenceKey = KEY_ENROLL_MODE_PIN;
                       result.put(preferenceKey,Boolean.parseBoolean(value));
                       MDMSharedPrefUtils.setSharedPrefWorkEnrollModePin(context, Boolean.parseBoolean(value));

                   }else if (name.equals(KEY_ENROLL_MODE_PASSWORD)){

                       preferenceKey = KEY_ENROLL_MODE_PASSWORD;
                       result.put(preferenceKey,Boolean.parseBoolean(value));
                       MDMSharedPrefUtils.setSharedPrefWorkEnrollModePassword(context, Boolean.parseBoolean(value));

                   }else if(name.equals(KEY_ENROLL_MODE_USERNAME)){

                       preferenceKey = KEY_ENROLL_MODE_USERNAME;
                       result.put(preferenceKey,Boolean.parseBoolean(value));
                       MDMSharedPrefUtils.setSharedPrefWorkEnrollModeUsername(context,Boolean.parseBoolean(value));
                   }
                   else if (name.equals(KEY_WORK_SHARED_GTA_URL)) {
                       WorkUtils.setGTAURL(context, value);
                   }
                   else if (name.equals(KEY_WORK_SHARED_GTA_EMAIL)) {
                       WorkUtils.setGTAEmail(context, value);
                   }
                   else if (name.equals(KEY_WORK_SHARED_MDM_ENROLL_REQUIRED)) {
                       WorkUtils.setMDMEnrollRequired(context, Boolean.parseBoolean(value));
                   }
                   else if (name.equals(KEY_WORK_SHARED_SUPPORT_EMAIL)) {
                       WorkUtils.setSupportEmail(context, value);
                   }
                   else if (name.equals(KEY_WORK_SHARED_SUPPORT_PHONE)) {
                       WorkUtils.setSupportPhone(context, value);
                   }
                   else if (name.equals(KEY_WORK_SHARED_APPC_URL)) {
                       WorkUtils.setAppCURL(context, value);
                   }
                   else if (name.equals(KEY_WORK_SHARED_AG_URL)) {
                       WorkUtils.setAGURL(context, value);
                   }
                   else if (name.equals(KEY_WORK_SHARED_AG_USER_CERT_ENABLED)) {
                       WorkUtils.setAGClientCertEnabled(context, Boolean.parseBoolean(value));
                   }
                   else if (name.equals(KEY_WORK_SHARED_APP_DOWNLOAD_TRACK_ENABLED)) {
                       WorkUtils.setAppDownloadTrackEnabled(context, Boolean.parseBoolean(value));
                   }
               }
            }
         } catch (Exception e) {
                  // Any exception stops parsing; map entries and preferences written before it
                  // remain.
                  logger.d("Parsing xml faild: " + response, e);
         }
     }
     // On the freshly parsed path, the map may lack some or all of the three mode keys, so callers
     // must handle a missing key.
     return result;
 }
}
