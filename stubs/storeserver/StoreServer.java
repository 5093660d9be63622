// Stand-in for the store server (a small working replacement) that the delivery-service clients talk to. On one
// loopback port it serves, from a data folder, the documents their parsers read: the account record, discovery,
// the auth and store end points, branding (catalogue and images), the sign-in protocol choices and logon form, the
// app list (apps.txt), app policies; it runs the CitrixAuth sign-in (challenge, token-for-service challenge,
// protocol choices, explicit form, primary token, store token), checks the user and password, validates tokens,
// destroys a primary token at sign-off, registers devices and answers their checks, keeps subscriptions, hands out
// STA tickets and the client certificate; every app's icon (icons/ID.png); managed Android apps (managed.txt) with
// their APK download and signer's hash; the launch file of a hosted app (an ICA file made from the app's title and
// the client's launch parameters); the web store's launch address and stock take; the key management service
// (vault secrets made on first ask, kept per user and vault); data SAML tokens (assertions for the user), each
// app's own token address given and answered only for the apps of datasso.txt; the MDM service (enrolment check,
// app install and uninstall requests, kept in mdmApps).
// "${base}" in a document stands for this server's address.
// Asked through a gateway, it gives the account record accounts-gateway.xml, where "${gateway}" stands for the gateway.
// passcode.txt, where present, gives the account's workspace PIN rules ("NAME=VALUE" a line, e.g.
// ENABLE_PASSCODE_AUTH=true, PASSCODE_TYPE=Numeric, PASSCODE_MIN_LENGTH=6) as the store's properties ("${passcode}"
// in the account record); without it the account asks for no PIN.
//
// With --tls the port serves TLS too (the certificate of DATA_DIR/tls.p12, self-signed for 127.0.0.1, password s3cret):
// a connection that opens with a TLS handshake is served over TLS, any other as plain HTTP; "${base}" stays plain.
//
// usage: StoreServer [--tls] PORT DATA_DIR USER PASSWORD      (USER as DOMAIN\name; PORT 0 picks a free port)
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class StoreServer implements HttpHandler {
    public final String base;
    /** Every request, as "METHOD path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final File dataDir;
    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> primaryTokens = new HashSet<String>();
    private final Set<String> storeTokens = new HashSet<String>();
    private final Set<String> subscribed = new HashSet<String>();
    private final Map<String, String> devices = new HashMap<String, String>();
    /** The apps that the MDM service is to put on the user's device (install asked, uninstall not since). */
    public final Set<String> mdmApps = Collections.synchronizedSet(new HashSet<String>());
    /** The key management service's secrets, by "user|vault". */
    private final Map<String, String> keys = new HashMap<String, String>();

    /** With TLS: the TLS side, and the port's listener that hands each connection to its side. */
    private HttpsServer tlsServer;
    private ServerSocket front;

    public StoreServer(int port, File dataDir, String user, String password) throws IOException {
        this(port, false, dataDir, user, password);
    }

    public StoreServer(int port, boolean tls, File dataDir, String user, String password) throws IOException {
        this.dataDir = dataDir;
        this.user = user;
        this.password = password;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, tls ? 0 : port), 0);
        server.createContext("/", this);
        server.start();
        if (tls) {
            tlsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext(new File(dataDir, "tls.p12"))));
            tlsServer.createContext("/", this);
            tlsServer.start();
            front = new ServerSocket(port, 50, loopback);
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = front.accept();
                        Thread relay = new Thread(() -> relay(s));
                        relay.setDaemon(true);
                        relay.start();
                    }
                } catch (IOException closed) {
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
        base = "http://127.0.0.1:" + (tls ? front.getLocalPort() : server.getAddress().getPort());
    }

    /** The server context of the keystore (in a test's JVM, not the app's own SSL provider: that one is for clients only). */
    private static SSLContext tlsContext(File p12) throws IOException {
        try (InputStream in = new FileInputStream(p12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "s3cret".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "s3cret".toCharArray());
            return platformTls(kmf.getKeyManagers(), null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The platform's TLS with these keys and trust (the first provider that isn't the app's SSL provider, which, once
     * installed in a test's JVM, is for clients only): the JVM's own, or Robolectric's Conscrypt, which, put before the
     * JVM's EC parameters, keeps the JVM's own TLS from starting. The management server's stand-in serves TLS with it too.
     */
    public static SSLContext platformTls(KeyManager[] keys, TrustManager[] trust) throws GeneralSecurityException {
        for (Provider p : Security.getProviders("SSLContext.TLS")) {
            if (!p.getName().equals("CitrixJSSE")) {
                SSLContext ctx = SSLContext.getInstance("TLS", p);
                ctx.init(keys, trust, null);
                return ctx;
            }
        }
        throw new GeneralSecurityException("no TLS");
    }

    /** One connection on the TLS port: to the TLS side when it opens with a handshake record, else to the plain side. */
    private void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            in.mark(1);
            int first = in.read();
            in.reset();
            try (Socket side = new Socket(InetAddress.getLoopbackAddress(), (first == 0x16 ? tlsServer : server).getAddress().getPort())) {
                Thread back = new Thread(() -> pipe(side, c));
                back.setDaemon(true);
                back.start();
                copy(in, side.getOutputStream());
                side.shutdownOutput();
                back.join();
            }
        } catch (Exception e) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            copy(from.getInputStream(), to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
            out.flush();
        }
    }

    public void stop() {
        server.stop(0);
        if (tlsServer != null) {
            tlsServer.stop(0);
            try {
                front.close();
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] a) throws Exception {
        boolean tls = a.length > 0 && a[0].equals("--tls");
        String[] args = tls ? java.util.Arrays.copyOfRange(a, 1, a.length) : a;
        if (args.length != 4) {
            System.err.println("usage: StoreServer [--tls] PORT DATA_DIR USER PASSWORD");
            System.exit(2);
        }
        StoreServer s = new StoreServer(Integer.parseInt(args[0]), tls, new File(args[1]), args[2], args[3]);
        System.out.println("store server at " + s.base + "/Citrix/Store" + (tls ? " (and TLS on the same port)" : ""));
    }

    private String document(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8).replace("${base}", base);
    }

    /** apps.txt: "id|title|policies" a line. */
    private Map<String, String[]> apps() throws IOException {
        Map<String, String[]> apps = new LinkedHashMap<String, String[]>();
        for (String line : document("apps.txt").split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] f = line.trim().split("\\|", 3);
                apps.put(f[0], f);
            }
        }
        return apps;
    }

    /** managed.txt: "id|package|hash" a line, the apps of apps.txt that are managed Android apps. */
    private Map<String, String[]> managed() throws IOException {
        Map<String, String[]> managed = new HashMap<String, String[]>();
        if (new File(dataDir, "managed.txt").isFile()) {
            for (String line : document("managed.txt").split("\n")) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    String[] f = line.trim().split("\\|");
                    managed.put(f[0], f);
                }
            }
        }
        return managed;
    }

    /** passcode.txt: the workspace PIN rules, "NAME=VALUE" a line, as the account record's properties. */
    private String passcode() throws IOException {
        StringBuilder properties = new StringBuilder();
        if (new File(dataDir, "passcode.txt").isFile()) {
            for (String line : document("passcode.txt").split("\n")) {
                String[] f = line.trim().split("=", 2);
                if (f.length == 2) {
                    properties.append("<property name=\"").append(f[0]).append("\" value=\"").append(f[1]).append("\"/>");
                }
            }
        }
        return properties.toString();
    }

    /** datasso.txt: the ids of the apps of apps.txt whose data the store's token service signs the user in to, one a line. */
    private boolean dataSso(String id) throws IOException {
        if (new File(dataDir, "datasso.txt").isFile()) {
            for (String line : document("datasso.txt").split("\n")) {
                if (line.trim().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sendFile(HttpExchange ex, File file, String contentType) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().add("Content-Type", contentType);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.getResponseBody().close();
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String tokenResponse(String service, String token) {
        return "<requesttokenresponse><for-service>" + service + "</for-service><issued>2026-01-01T00:00:00Z</issued>"
                + "<expiry>2099-01-01T00:00:00Z</expiry><lifetime>0.08:00:00</lifetime><token-template>t</token-template>"
                + "<token>" + token + "</token></requesttokenresponse>";
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            ex.getResponseHeaders().add("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private void challenge(HttpExchange ex, String realm, String location) throws IOException {
        ex.getResponseHeaders().add("WWW-Authenticate", "CitrixAuth realm=\"" + realm + "\", reason=\"notoken\", locations=\"" + base + location + "\"");
        send(ex, 401, null, "");
    }

    private String resource(String id, String title) throws IOException {
        String r = base + "/Citrix/Store/resources/" + id;
        String[] pkg = managed().get(id);
        String mobile = pkg == null ? "<clienttype>ica30</clienttype>" : "<clienttype>application/android</clienttype><link>" + r + "</link>"
                + "<properties><property propertyId=\"MamAppID\"><value>" + pkg[1] + "</value></property><property propertyId=\"MamPackageID\"><value>"
                + id + "</value></property><property propertyId=\"MamDownloadURL\"><value>" + r + "/download</value></property><property propertyId=\"MamPublicKeyHash\"><value>"
                + pkg[2] + "</value></property></properties>";
        return "<resource><id>" + id + "</id><title>" + title + "</title><enabled>true</enabled>" + mobile + "<image>" + r + "/image</image>"
                + (dataSso(id) ? "<followmedataaccess>" + r + "/datatoken</followmedataaccess>" : "")
                + "<launchica>" + r + "/launch/ica</launchica><subscriptionactions>" + r + "/subscription</subscriptionactions>"
                + "<subscriptionstatus>" + (subscribed.contains(id) ? "subscribed" : "notSubscribed") + "</subscriptionstatus></resource>";
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (RuntimeException e) {
            send(ex, 500, null, "");
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("(.)/$", "$1");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = (auth != null && auth.startsWith("CitrixAuth ")) ? auth.substring(11).trim() : null;
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + path);
        boolean signedIn = token != null && storeTokens.contains(token);

        if (path.equalsIgnoreCase("/Citrix/Roaming/accounts") && auth == null) {
            // challenged: the app keeps this challenge and answers it with the typed password when it
            // signs in again after a sign-off
            challenge(ex, "Store", "/Citrix/Store/tokens");
        } else if (path.equals("/Citrix/Store/devices/Check") && auth == null) {
            // sign-in checks the device before it has a token
            send(ex, 200, null, "");
        } else if (path.equalsIgnoreCase("/Citrix/Roaming/accounts")) {
            // through a gateway (X-Forwarded-Host names it): the account record as seen from outside, listing that gateway
            String gateway = ex.getRequestHeaders().getFirst("X-Forwarded-Host");
            send(ex, 200, "application/vnd.citrix.accounts+xml", (gateway == null ? document("accounts.xml")
                    : document("accounts-gateway.xml").replace("${gateway}", "http://" + gateway)).replace("${passcode}", passcode()));
        } else if (path.equals("/Citrix/StoreWeb/Tiffany/branding/list/iPad")) {
            send(ex, 200, "application/json", document("branding.json"));
        } else if (path.startsWith("/Citrix/StoreWeb/Tiffany/") && path.endsWith(".png") && !path.contains("..")) {
            File image = new File(dataDir, path.substring(25));
            if (!image.isFile()) {
                send(ex, 404, null, "");
            } else {
                byte[] png = Files.readAllBytes(image.toPath());
                ex.getResponseHeaders().add("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.getResponseBody().close();
            }
        } else if (path.equals("/Citrix/Store/discovery")) {
            send(ex, 200, "application/vnd.citrix.discovery+xml", document("discovery.xml"));
        } else if (path.equals("/Citrix/Auth/endpoints")) {
            send(ex, 200, "application/vnd.citrix.endpoints+xml", document("auth-endpoints.xml"));
        } else if (path.equals("/Citrix/Store/endpoints")) {
            send(ex, 200, "application/vnd.citrix.endpoints+xml", document("store-endpoints.xml"));
        } else if (path.equals("/Citrix/Store/tokens")) {
            if (token != null && primaryTokens.contains(token)) {
                String storeToken = token();
                storeTokens.add(storeToken);
                send(ex, 200, "application/vnd.citrix.requesttokenresponse+xml", tokenResponse("Store", storeToken));
            } else {
                challenge(ex, "Auth", "/Citrix/Auth/tokens");
            }
        } else if (path.equals("/Citrix/Auth/tokens")) {
            send(ex, 300, "application/vnd.citrix.requesttokenchoices+xml", document("protocols.xml"));
        } else if (path.equals("/Citrix/Auth/ExplicitForms/Start")) {
            send(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml", document("form.xml").replace("${state}", token()).replace("${error}", ""));
        } else if (path.equals("/Citrix/Auth/ExplicitForms/AuthenticateAttempt")) {
            Map<String, String> values = form(body);
            if (user.equalsIgnoreCase(values.get("username")) && password.equals(values.get("password"))) {
                String primary = token();
                primaryTokens.add(primary);
                send(ex, 200, "application/vnd.citrix.requesttokenresponse+xml", tokenResponse("Auth", primary));
            } else {
                send(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml", document("form.xml").replace("${state}", token()).replace("${error}",
                        "<Requirement><Credential><Type>none</Type></Credential><Label><Text>Incorrect user name or password.</Text><Type>error</Type></Label></Requirement>"));
            }
        } else if (path.equals("/Citrix/Authentication/auth/v1/token") && body.contains("<destroytoken")) {
            // sign-off: the primary token named in the body is dropped; one that this server doesn't hold is refused
            int at = body.indexOf("<token>");
            String primary = at < 0 ? "" : body.substring(at + 7, body.indexOf("</token>", at)).trim();
            if (primaryTokens.remove(primary)) {
                send(ex, 200, "application/vnd.citrix.destroytokenresponse+xml", "");
            } else {
                send(ex, 403, null, "");
            }
        } else if (!signedIn && (path.startsWith("/Citrix/Store/") || path.startsWith("/Citrix/Authentication/"))) {
            challenge(ex, "Store", "/Citrix/Store/tokens");
        } else if (path.equals("/Citrix/Authentication/auth/v1/token/validate")) {
            send(ex, 200, "application/vnd.citrix.claimsidentity+xml", "<claimsPrincipal><identity name=\"" + user.replace("\"", "") + "\"/></claimsPrincipal>");
        } else if (path.equals("/Citrix/Store/devices/Register")) {
            String deviceToken = ex.getRequestHeaders().getFirst("X-Citrix-Device-Token");
            int at = body.indexOf("<name>");
            if (deviceToken == null || !body.contains("<Device")) {
                send(ex, 400, null, "");
            } else {
                String id = "dev-" + (devices.size() + 1);
                devices.put(deviceToken, id);
                String name = at < 0 ? "device" : body.substring(at + 6, body.indexOf("</name>", at));
                ex.getResponseHeaders().add("X-Citrix-Device-ID", id);
                send(ex, 200, "application/vnd.citrix.deviceproperties+xml", "<Device><name>" + (name.isEmpty() ? "device" : name) + "</name></Device>");
            }
        } else if (path.equals("/Citrix/Store/devices/Check") || path.equals("/Citrix/Store/devices/Update")) {
            send(ex, 200, null, "");
        } else if (path.equals("/Citrix/Store/resources")) {
            StringBuilder list = new StringBuilder("<resources>");
            for (String[] app : apps().values()) {
                list.append(resource(app[0], app[1]));
            }
            send(ex, 200, "application/vnd.citrix.resources+xml", list.append("</resources>").toString());
        } else if (path.matches("/Citrix/Store/resources/[^/]+") && apps().containsKey(path.substring(24))) {
            String[] app = apps().get(path.substring(24));
            send(ex, 200, "application/vnd.citrix.resources+xml", "<resources>" + resource(app[0], app[1]) + "</resources>");
        } else if (path.matches("/Citrix/Store/resources/[^/]+/image(/[0-9]+)?") && apps().containsKey(path.split("/")[4])) {
            // the app's icon, at any size asked
            sendFile(ex, new File(dataDir, "icons/" + path.split("/")[4] + ".png"), "image/png");
        } else if (path.matches("/Citrix/Store/resources/[^/]+/download") && managed().containsKey(path.split("/")[4])) {
            String pkg = managed().get(path.split("/")[4])[1];
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + pkg + ".apk\"");
            sendFile(ex, new File(dataDir, "managed/" + pkg + ".apk"), "application/vnd.android.package-archive");
        } else if (path.matches("/Citrix/Store/resources/[^/]+/launch/ica")) {
            // a hosted app's launch data: its ICA file, for the client named in the launch parameters
            String[] app = apps().get(path.split("/")[4]);
            if (app == null || managed().containsKey(app[0])) {
                ex.getResponseHeaders().add("X-Citrix-Error-Reason", app == null ? "ResourceNotFound" : "UnsupportedOperation");
                send(ex, 404, null, "");
            } else {
                int at = body.indexOf("<clientName>");
                String client = at < 0 ? "" : body.substring(at + 12, body.indexOf("</clientName>", at));
                String ica = "[WFClient]\r\nVersion=2\r\n[ApplicationServers]\r\n" + app[1] + "=\r\n[" + app[1] + "]\r\nAddress="
                        + ex.getLocalAddress().getAddress().getHostAddress() + ":1494\r\nInitialProgram=#" + app[1] + "\r\nTitle=" + app[1]
                        + "\r\nClientName=" + client + "\r\nTransportDriver=TCP/IP\r\n";
                send(ex, 200, "application/vnd.citrix.launchdata+xml", "<launch status=\"success\"><result type=\"ica\"><ica>"
                        + ica.replace("&", "&amp;").replace("<", "&lt;") + "</ica></result></launch>");
            }
        } else if (path.equals("/Citrix/StoreWeb/Tiffany/store/launch")) {
            send(ex, 200, "application/json", "{\"url\":\"" + base + "/Citrix/StoreWeb/\"}");
        } else if (path.equals("/Citrix/StoreWeb/Tiffany/stocktake")) {
            // the client's list of installed apps
            send(ex, body.contains("\"installedApps\"") ? 200 : 400, null, "");
        } else if (path.startsWith("/Citrix/Store/resources/") && path.endsWith("/subscription")) {
            String id = path.split("/")[4];
            boolean subscribe = body.contains("updateType=\"subscribe\"");
            if (!apps().containsKey(id)) {
                send(ex, 404, null, "");
            } else if (subscribe == subscribed.contains(id)) {
                send(ex, 200, "application/vnd.citrix.subscriptionconflict+xml", "<subscriptionConflict><resourceid>" + id
                        + "</resourceid><status>" + (subscribe ? "subscribed" : "notSubscribed") + "</status></subscriptionConflict>");
            } else {
                if (subscribe) {
                    subscribed.add(id);
                } else {
                    subscribed.remove(id);
                }
                send(ex, 200, "application/vnd.citrix.subscriptionresult+xml", "<subscriptionResult><subscriptionid>sub-" + id + "</subscriptionid><resourceid>"
                        + id + "</resourceid><status>" + (subscribe ? "subscribed" : "notSubscribed") + "</status></subscriptionResult>");
            }
        } else if (path.startsWith("/Citrix/Store/policies/")) {
            String[] app = apps().get(URLDecoder.decode(path.substring(23), "UTF-8"));
            if (app == null) {
                send(ex, 404, null, "");
            } else {
                send(ex, 200, "application/vnd.citrix.policies+xml", "<AppPolicies><PolicySchemaVersion>1.0</PolicySchemaVersion><Policies>"
                        + (app.length > 2 ? app[2] : "") + "</Policies></AppPolicies>");
            }
        } else if (path.equals("/Citrix/Store/clientcert")) {
            // data/clientcert.p12 (password "changeit"), protected again with the key the client sent
            String key = form(body).get("key");
            if (key == null) {
                send(ex, 400, null, "");
            } else {
                try {
                    KeyStore in12 = KeyStore.getInstance("PKCS12");
                    InputStream file = new FileInputStream(new File(dataDir, "clientcert.p12"));
                    try {
                        in12.load(file, "changeit".toCharArray());
                    } finally {
                        file.close();
                    }
                    KeyStore out12 = KeyStore.getInstance("PKCS12");
                    out12.load(null, null);
                    String alias = in12.aliases().nextElement();
                    out12.setKeyEntry(alias, in12.getKey(alias, "changeit".toCharArray()), key.toCharArray(), in12.getCertificateChain(alias));
                    ByteArrayOutputStream p12 = new ByteArrayOutputStream();
                    out12.store(p12, key.toCharArray());
                    ex.getResponseHeaders().add("Content-Type", "application/pkcs-12");
                    ex.sendResponseHeaders(200, p12.size());
                    ex.getResponseBody().write(p12.toByteArray());
                    ex.getResponseBody().close();
                } catch (GeneralSecurityException e) {
                    send(ex, 500, null, "");
                }
            }
        } else if (path.equals("/Citrix/Store/sta")) {
            String appId = ex.getRequestHeaders().getFirst("X-Citrix-AppID");
            if (appId == null || !apps().containsKey(appId)) {
                send(ex, 404, null, "");
            } else {
                send(ex, 200, "text/plain", "STA" + token().toUpperCase());
            }
        } else if (path.equals("/Citrix/Store/mdm/device/enrollment")) {
            // the MDM service counts a device registered with this store as enrolled, and asks no enrolment
            ex.getResponseHeaders().add("X-Citrix-MDM-enrolled", String.valueOf(!devices.isEmpty()));
            ex.getResponseHeaders().add("X-Citrix-MDM-required", "false");
            send(ex, 200, null, "");
        } else if (path.equals("/Citrix/Store/mdm/app/install") || path.equals("/Citrix/Store/mdm/app/uninstall")) {
            // <appInstall>/<appUninstall> naming the resource: an app of the store, for a registered device
            int at = body.indexOf("<resId>");
            String id = at < 0 ? "" : body.substring(at + 7, body.indexOf("</resId>", at));
            int code = devices.isEmpty() ? 910 : !apps().containsKey(id) ? 914 : 0;
            if (code != 0) {
                send(ex, 500, "application/xml", "<error><code>" + code + "</code><description>" + (code == 910 ? "device not registered" : "no such app")
                        + "</description></error>");
            } else {
                if (path.endsWith("/install")) {
                    mdmApps.add(id);
                } else {
                    mdmApps.remove(id);
                }
                send(ex, 200, null, "");
            }
        } else if (path.matches("/Citrix/Store/resources/[^/]+/datatoken") && !dataSso(path.split("/")[4])) {
            send(ex, 403, null, "");
        } else if (path.matches("/Citrix/Store/resources/[^/]+/datatoken")) {
            // the data SAML token of an app of datasso.txt: an assertion naming the signed-in user and the data client's device, valid an hour
            String device = ex.getRequestHeaders().getFirst("X-Citrix-ShareFile-Device-Id");
            java.time.Instant now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
            send(ex, 200, "application/samlassertion+xml", "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + token()
                    + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + base + "</saml:Issuer><saml:Subject><saml:NameID>" + user
                    + "</saml:NameID></saml:Subject><saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + now.plusSeconds(3600) + "\"/>"
                    + (device == null ? "" : "<saml:AttributeStatement><saml:Attribute Name=\"DeviceId\"><saml:AttributeValue>"
                    + device.replace("&", "&amp;").replace("<", "&lt;") + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>")
                    + "</saml:Assertion>");
        } else if (path.equals("/Citrix/Store/keys")) {
            // the key management service: the count of its vault servers, then their addresses, a line each
            send(ex, 200, "text/plain", "1\n" + base + "/Citrix/Store/keys/vault\n");
        } else if (path.equals("/Citrix/Store/keys/vault")) {
            // the secret of the vault named in the body, kept per user; made when first asked with X-Citrix-KMS-Create: yes
            String vault = user + "|" + body.trim();
            if (!keys.containsKey(vault) && !body.trim().isEmpty() && "yes".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-Citrix-KMS-Create"))) {
                byte[] secret = new byte[32];
                random.nextBytes(secret);
                keys.put(vault, java.util.Base64.getEncoder().encodeToString(secret));
            }
            send(ex, keys.containsKey(vault) ? 200 : 404, "text/plain", keys.containsKey(vault) ? keys.get(vault) : "");
        } else {
            send(ex, 404, null, "");
        }
    }
}
