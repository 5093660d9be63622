// Stand-in for the management server that the agent enrols with and links to (plain). On one
// loopback port, plain or TLS (a self-signed certificate made at start, whose key also signs the
// devices' certificates), it answers the enrolment requests (discovery from an e-mail address, server
// info, login check, terms policy), a shared device's check-in and check-out (each answered also with
// the device's shared status, the command 18 that the agent reads), and the agent's SHTP start request:
// it checks the user (or the user's address USER@DOMAIN) and password (the certificate request
// that an enrolling agent's first start request over TLS carries it signs, and sends the
// certificate, session management command 5, which
// ends the enrolment), or, over TLS, the client certificate that it issued a device, which logs that
// device in without a password; then it speaks the npcommon packets, answers pings, carries the
// tunnels that the agent asks for to the targets it is given, sends the commands listed in a file
// and prints every packet the agent sends and every geofence report (/cdg/geofence) a device sends. With --terms
// it serves the terms (a PDF file) that enrolment shows and takes the user's answer; with --store it names
// the store (its address) that enrolment then adds the user's account for; with --login it
// sends enrolment and login through a login page of its own, a form or NTLM, whose answer, posted
// back with the session id, logs the session in. With --pinning (pinning()) its discovery answers a server address
// asked about (p?host=HOST&port=PORT) as a server of the tenant whose certificate the app is to pin. With --shared
// (shared()) the enrolling device is a shared one: its login check says so, and its first status (checked out)
// goes out at the enrolling agent's first login, before its certificate.
//
// usage: ManagementServer [--tls] [--terms PDF_FILE] [--store ADDRESS] [--login form|ntlm] [--pinning] [--shared] PORT USER PASSWORD [COMMANDS_FILE] [TUNNEL=HOST:PORT ...]
// The commands file has one command a line: "SERVICE_NAME HEXDATA" (the service data of one
// packet, e.g. "PING"), "WAIT MILLISECONDS", "CLOSE" (drop the connection); '#' starts a comment.
package mgmtserver;

import com.melveren.npcommon.Dumper;
import com.melveren.npcommon.Header;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.RawDataHandler;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.TunnelDataHandler;
import com.melveren.npcommon.TunnelRequestType;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import storeserver.StoreServer;

public class ManagementServer implements Runnable {

	private final ServerSocket server;
	private final String user;
	private String password;
	private final List<String> commands = new ArrayList<String>();
	private final Map<String, String> tunnelTargets = new HashMap<String, String>();
	private final Map<Integer, Socket> tunnels = new HashMap<Integer, Socket>();
	private final PrintStream out;
	private volatile Socket agent;
	private OutputStream agentOut;
	/** The linked agent's stream (the link runs beside the other requests); the shared-device status not yet sent to it. */
	private OutputStream linkOut;
	private Integer sharedStatus;
	private int nextTunnelId = 1;
	/** Whether the enrolling device's certificate was sent (once, for its first request). */
	private boolean certificateIssued;
	/** The user checked in on the shared device, if any. */
	private String checkedIn;
	/** This server's key and certificate (self-signed, CN=localhost), for its life: its TLS identity and the issuer of the devices' certificates. */
	private final KeyPair key;
	private final X509Certificate certificate;
	/** The devices' certificates that a TLS client may present: those this server issued. */
	private final X509TrustManager devices = new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				chain[0].verify(key.getPublic());
			} catch (Exception e) {
				throw new CertificateException("not issued here: " + chain[0].getSubjectX500Principal(), e);
			}
			chain[0].checkValidity();
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("a server");
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] { certificate };
		}
	};

	public ManagementServer(int port, boolean tls, String user, String password, File commandsFile, Map<String, String> tunnelTargets, PrintStream out) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		this.key = kpg.generateKeyPair();
		this.certificate = issue(new X500Name("CN=localhost"), key.getPublic());
		this.server = tls ? tls(port) : new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
		this.out = out;
		if (commandsFile != null) {
			for (String line : Files.readAllLines(commandsFile.toPath())) {
				line = line.replaceAll("#.*", "").trim();
				if (!line.isEmpty()) {
					commands.add(line);
				}
			}
		}
		if (tunnelTargets != null) {
			this.tunnelTargets.putAll(tunnelTargets);
		}
	}

	/** Whether a name given is the user's: the user's name, or the user's address USER@DOMAIN (as discovery takes it). */
	private boolean isUser(String name) {
		return user.equals(name) || name != null && name.startsWith(user + "@");
	}

	/** The user's password from now on (changed at the server). */
	public ManagementServer password(String p) {
		password = p;
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] a) throws Exception {
		boolean tls = false;
		File terms = null;
		String store = null;
		String login = null;
		boolean pinning = false;
		boolean shared = false;
		int o = 0;
		for (; a[o].startsWith("--"); o++) {
			tls |= a[o].equals("--tls");
			terms = a[o].equals("--terms") ? new File(a[++o]) : terms;
			store = a[o].equals("--store") ? a[++o] : store;
			login = a[o].equals("--login") ? a[++o] : login;
			pinning |= a[o].equals("--pinning");
			shared |= a[o].equals("--shared");
		}
		String[] args = java.util.Arrays.copyOfRange(a, o, a.length);
		// the npcommon classes log through the app's logger, which writes to Android's log: off here
		CtxLog.enable(false);
		CtxLog.setLevel(5);
		Map<String, String> targets = new HashMap<String, String>();
		for (int i = 4; i < args.length; i++) {
			targets.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		ManagementServer s = new ManagementServer(Integer.parseInt(args[0]), tls, args[1], args[2], args.length > 3 ? new File(args[3]) : null, targets, System.out).terms(terms).store(store).login(login);
		if (pinning) {
			s.pinning();
		}
		if (shared) {
			s.shared();
		}
		s.out.println("management server on " + (tls ? "TLS " : "") + s.server.getInetAddress().getHostAddress() + ":" + s.getPort());
		s.run();
	}

	/** Serves one request after the other, the agent's link on a thread of its own, until close(). */
	public void run() {
		while (!server.isClosed()) {
			Socket s = null;
			try {
				s = server.accept();
				serve(s);
			} catch (Exception e) {
				if (!server.isClosed()) {
					out.println("connection ended: " + e);
				}
			} finally {
				if (s != null && s != agent) {
					try {
						s.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public void close() throws Exception {
		server.close();
		closeAll();
	}

	private synchronized void closeAll() {
		try {
			linkOut = null;
			if (agent != null) {
				agent.close();
			}
			for (Socket t : tunnels.values()) {
				t.close();
			}
		} catch (Exception e) {
		}
		tunnels.clear();
	}

	private void serve(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		agentOut = s.getOutputStream();
		String request = readLine(in);
		int length = 0;
		String authorization = null;
		for (String h; !(h = readLine(in)).isEmpty();) {
			if (h.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(h.substring(15).trim());
			}
			authorization = h.toLowerCase().startsWith("authorization:") ? h.substring(14).trim() : authorization;
		}
		String path = request.split(" ")[1];
		String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
		if (!path.contains("/nps")) {
			byte[] body = new byte[length];
			for (int n = 0; n < length;) {
				n += in.read(body, n, length - n);
			}
			if (path.contains("/shareddevice/")) {
				sharedDevice(path.replaceFirst("\\?.*", ""), new String(body, "UTF-8"));
				return;
			}
			if (login == null || !loginPage(path.replaceFirst("\\?.*", ""), params(new String(body, "UTF-8") + "&" + query), authorization, in)) {
				enrolment(path.replaceFirst("\\?.*", ""), params(new String(body, "UTF-8") + "&" + query));
			}
			return;
		}
		Map<String, String> params = params(query);
		// a device enrolled here logs in as itself with the certificate it was issued, without a password
		String enrolled = device(s);
		out.println("login: user=" + params.get("u") + " device=" + params.get("s") + (enrolled != null ? " certificate " + enrolled : ""));
		if (enrolled == null && login != null && !String.valueOf(params.get("u")).equals(sessions.get(sessionId(path)))) {
			toLoginPage();
			return;
		}
		if (enrolled == null && login == null && (!isUser(params.get("u")) || !password.equals(params.get("p")))) {
			out.println("login refused");
			agentOut.write("HTTP/1.1 401 SHTP0004 credentials refused\r\n\r\n".getBytes("US-ASCII"));
			agentOut.flush();
			return;
		}
		agentOut.write("HTTP/1.1 200 OK\r\n\r\n".getBytes("US-ASCII"));
		agentOut.flush();
		out.println("login accepted");
		synchronized (this) {
			closeAll();
			agent = s;
			linkOut = agentOut;
		}
		sendSharedStatus();
		if (params.get("c") != null && !params.get("c").isEmpty() && !certificateIssued) {
			certificateIssued = true;
			issueCertificate(params.get("c").replace(' ', '+'));
		}
		Thread sender = new Thread(new Runnable() {
			public void run() {
				sendCommands();
			}
		});
		sender.start();
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Packet p = new Packet(new RawDataHandler(null));
						p.read(in);
						handle(p.getHeader(), ((RawDataHandler) p.getDataHandler()).toByteArray());
					}
				} catch (Exception e) {
					if (!server.isClosed()) {
						out.println("connection ended: " + e);
					}
				} finally {
					synchronized (ManagementServer.this) {
						if (agent == s) {
							closeAll();
						}
					}
				}
			}
		}).start();
	}

	/** The subject of the device certificate (one this server issued) that the client presented over TLS, or null. */
	private static String device(Socket s) {
		try {
			return ((X509Certificate) ((SSLSocket) s).getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> params(String form) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String kv : form.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				params.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	/** The enrolment requests: discovery, server info (enrolment by user name and password), login check, terms; a device's geofence report. */
	private void enrolment(String path, Map<String, String> form) throws Exception {
		String body;
		String type = "application/json";
		if (path.endsWith("/cxf/public/getserverinfo")) {
			type = "application/xml";
			body = "<result><status>OK</status><serverInfo>" + (store == null ? "" : "<appc_url>" + store + "</appc_url>") + "<enrollmentConfig><enrollmentEnabled>true</enrollmentEnabled><enrollmentPIN>false</enrollmentPIN>"
					+ "<enrollmentPassword>true</enrollmentPassword><enrollmentUsername>true</enrollmentUsername></enrollmentConfig></serverInfo></result>";
		} else if (path.endsWith("/cxf/checklogin")) {
			boolean ok = isUser(form.get("login")) && password.equals(form.get("password"));
			out.println("check login: user=" + form.get("login") + (ok ? " accepted" : " refused"));
			body = "{\"result\":{\"checkLogin\":{\"answer\":" + ok + ",\"isShared\":" + shared + ",\"aw\":true}}}";
		} else if (path.contains("/discovery/api/")) {
			// the discovery of the server from an e-mail address: this server, for the user's address
			type = "text/plain";
			String upn = form.get("upn");
			body = upn != null && upn.startsWith(user + "@") ? server.getInetAddress().getHostAddress() + ";"
					+ getPort() + ";/zdm;" + (server instanceof SSLServerSocket) + ";;;;;;;;false" : "404;Not found";
			if (pinning && form.get("host") != null)
				// a server address of the tenant (no management server or gateway in front): its certificate to be pinned
				body = form.get("host") + ";" + form.get("port") + ";;true;;;;;;;;false;;null;UPN;false;true";
		} else if (path.endsWith("/cdg/geofence")) {
			out.println("geofence report: breach=" + form.get("breach") + " locServiceDisabled=" + Boolean.parseBoolean(form.get("locServiceDisabled")));
			body = "";
		} else if (path.endsWith("/cxf/endusertermspolicy") && terms == null) {
			// no terms to accept
			body = "{}";
		} else if (terms != null && path.matches(".*/cxf/(endusertermspolicy|termsdocument|termsanswer)")) {
			terms(path, form);
			return;
		} else {
			out.println("not found: " + path);
			agentOut.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
			agentOut.flush();
			return;
		}
		reply("200 OK", "", type, body.getBytes("UTF-8"));
	}

	/** How enrolment and login go: null to check the user and password sent, else through this server's login page ("form" or "ntlm"). */
	private String login;
	/** The login page's sessions: session id -> the user it logged in, once logged in. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** The login page's answers (SAMLResponse) not yet handed back: answer -> "SESSIONID USER". */
	private final Map<String, String> answers = new HashMap<String, String>();

	/** Whether discovery's answer for a server address (p?host=HOST&port=PORT) asks the app to pin the certificates it is shown. */
	private volatile boolean pinning;

	public ManagementServer pinning() {
		pinning = true;
		return this;
	}

	public ManagementServer login(String page) {
		login = page;
		return this;
	}

	/**
	 * Enrolment and login through the login page: a new session is sent there (302); the page
	 * (/idp/form, or /idp/ntlm with an NTLM challenge checked with jcifs) gives an answer for the
	 * user once the password is right, which, posted back with the session id, logs the session in.
	 */
	private boolean loginPage(String path, Map<String, String> form, String authorization, InputStream in) throws Exception {
		if (path.endsWith("/cxf/checklogin")) {
			out.println("check login: user=" + form.get("login") + " sent to the login page");
			toLoginPage();
		} else if (path.contains("/saml/login;")) {
			reply("302 Found", "Location: " + base() + "/idp/" + login + "?RelayState=" + sessionId(path) + "\r\n", "");
		} else if (path.endsWith("/cxf/public/getCustomFormConfig")) {
			reply("200 OK", "", "<formConfig><usernamefield>UserName</usernamefield><passwordfield>Password</passwordfield>"
					+ "<customFields><fieldname>RelayState</fieldname></customFields></formConfig>");
		} else if (path.equals("/idp/form") && form.get("UserName") == null) {
			reply("200 OK", "", "<html><body><form method=\"post\" action=\"/idp/form\"><input type=\"hidden\" name=\"RelayState\" value=\""
					+ form.get("RelayState") + "\"/><input name=\"UserName\"/><input name=\"Password\" type=\"password\"/></form></body></html>");
		} else if (path.equals("/idp/form")) {
			loggedIn(form.get("RelayState"), form.get("UserName"), password.equals(form.get("Password")), "");
		} else if (path.equals("/idp/ntlm")) {
			ntlm(form.get("RelayState"), authorization, in);
		} else if (path.contains("/saml/acs;")) {
			String[] answer = String.valueOf(answers.remove(form.get("SAMLResponse"))).split(" ");
			boolean ok = answer[0].equals(sessionId(path));
			if (ok) {
				sessions.put(answer[0], answer[1]);
			}
			out.println("session " + sessionId(path) + (ok ? ": user=" + answer[1] + " logged in" : " refused"));
			reply(ok ? "200 OK" : "403 Forbidden", "", "");
		} else {
			return false;
		}
		return true;
	}

	private void toLoginPage() throws Exception {
		String id = Long.toHexString(new java.security.SecureRandom().nextLong());
		sessions.put(id, null);
		reply("302 Found", "Set-Cookie: JSESSIONID=" + id + "; Path=/zdm\r\nLocation: " + base() + "/zdm/saml/login\r\n", "");
	}

	/** This server's address, as the login page's redirects give it. */
	private String base() {
		return (server instanceof SSLServerSocket ? "https://" : "http://") + server.getInetAddress().getHostAddress() + ":" + getPort();
	}

	/** The login page's outcome: the answer for the session to post back, or refused. */
	private void loggedIn(String session, String name, boolean ok, String headers) throws Exception {
		ok &= isUser(name) && sessions.containsKey(session);
		out.println("login page (" + login + "): user=" + name + (ok ? " accepted" : " refused"));
		String answer = Long.toHexString(new java.security.SecureRandom().nextLong());
		if (ok) {
			answers.put(answer, session + " " + name);
		}
		reply(ok ? "200 OK" : "401 Unauthorized", headers, ok ? "<html><body><form method=\"post\" action=\"/zdm/saml/acs\">"
				+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + answer + "\"/></form></body></html>" : "");
	}

	/** NTLM: a challenge (type 2) for the client's type 1 on this connection, its type 3 checked against the password. */
	private void ntlm(String session, String authorization, InputStream in) throws Exception {
		jcifs.ntlmssp.Type2Message challenge = null;
		while (true) {
			byte[] msg = authorization != null && authorization.startsWith("NTLM ") ? jcifs.util.Base64.decode(authorization.substring(5)) : null;
			if (msg != null && msg[8] == 1) {
				byte[] random = new byte[8];
				new java.security.SecureRandom().nextBytes(random);
				challenge = new jcifs.ntlmssp.Type2Message(new jcifs.ntlmssp.Type1Message(msg), random, null);
				agentOut.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM " + jcifs.util.Base64.encode(challenge.toByteArray())
						+ "\r\nContent-Length: 0\r\n\r\n").getBytes("US-ASCII"));
				agentOut.flush();
			} else if (msg != null && msg[8] == 3 && challenge != null) {
				jcifs.ntlmssp.Type3Message answer = new jcifs.ntlmssp.Type3Message(msg);
				byte[] lm = answer.getLMResponse();
				loggedIn(session, answer.getUser(), lm != null && lm.length == 24 && java.util.Arrays.equals(lm, jcifs.ntlmssp.Type3Message
						.getLMv2Response(challenge, answer.getDomain(), answer.getUser(), password, java.util.Arrays.copyOfRange(lm, 16, 24))), "WWW-Authenticate: NTLM\r\n");
				return;
			} else {
				reply("401 Unauthorized", "WWW-Authenticate: NTLM\r\n", "");
				return;
			}
			// the exchange goes on on this connection
			authorization = null;
			readLine(in);
			for (String h; !(h = readLine(in)).isEmpty();) {
				authorization = h.toLowerCase().startsWith("authorization:") ? h.substring(14).trim() : authorization;
			}
		}
	}

	private static String sessionId(String path) {
		return path.replaceFirst(".*;jsessionid=([^;?/]*).*|.*", "$1");
	}

	private void reply(String status, String headers, String html) throws Exception {
		reply(status, headers, "text/html", html.getBytes("UTF-8"));
	}

	private void reply(String status, String headers, String type, byte[] b) throws Exception {
		agentOut.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: " + type + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		agentOut.write(b);
		agentOut.flush();
	}

	/** The store that the server info names (its appc_url), where enrolment goes on to the user's workspace account; or null for none. */
	private String store;

	public ManagementServer store(String address) {
		store = address;
		return this;
	}

	/** The terms the user must accept at enrolment (a PDF document), or null for none. */
	private File terms;

	public ManagementServer terms(File pdf) {
		terms = pdf;
		return this;
	}

	/** The terms: their policy (name, version, group and where the document is), the document, and the user's answer. */
	private void terms(String path, Map<String, String> form) throws Exception {
		byte[] b;
		String type = "application/json";
		if (path.endsWith("/endusertermspolicy")) {
			b = ("{\"TermsAndConditions\":{\"version\":\"" + terms.lastModified() + "\",\"name\":\"" + terms.getName()
					+ "\",\"group\":\"all\",\"pdfURL\":\"/cxf/termsdocument\"}}").getBytes("UTF-8");
		} else if (path.endsWith("/termsdocument")) {
			type = "application/pdf";
			b = Files.readAllBytes(terms.toPath());
		} else {
			out.println("terms " + form.get("a") + ": user=" + form.get("u") + " " + form.get("name") + " version " + form.get("version"));
			b = "{\"status\":\"OK\"}".getBytes("UTF-8");
		}
		reply("200 OK", "", type, b);
	}

	/**
	 * A shared device's check-in ({"username","userpassword"}: 400 without them, 401 for another user
	 * or password, 409 {"sharedStatus":99} while another user is checked in, else 200) and check-out
	 * ({"username"}: 200, the device is free again).
	 */
	private void sharedDevice(String path, String json) throws Exception {
		String name = json.replaceFirst("(?s).*\"username\"\\s*:\\s*\"([^\"]*)\".*|(?s).*", "$1");
		String pass = json.replaceFirst("(?s).*\"userpassword\"\\s*:\\s*\"([^\"]*)\".*|(?s).*", "$1");
		String status = "200 OK";
		String body = "";
		if (path.endsWith("/doCheckout")) {
			checkedIn = null;
			sharedStatus = SharedDevice.STATUS_CHECKED_OUT;
		} else if (name.isEmpty() || pass.isEmpty()) {
			status = "400 Bad Request";
		} else if (!isUser(name) || !pass.equals(password)) {
			status = "401 Unauthorized";
		} else if (checkedIn != null && !checkedIn.equals(name)) {
			status = "409 Conflict";
			body = "{\"sharedStatus\":99}";
		} else {
			checkedIn = name;
			sharedStatus = SharedDevice.STATUS_CHECKED_IN;
		}
		out.println("shared device " + path.substring(path.lastIndexOf('/') + 1) + ": user=" + name + " " + status);
		sendSharedStatus();
		reply(status, "", "application/json", body.getBytes("UTF-8"));
	}

	/** Whether the enrolling device is a shared one. */
	private boolean shared;

	/** The enrolling device is a shared one, free (checked out) until a user checks in. */
	public ManagementServer shared() {
		shared = true;
		sharedStatus = SharedDevice.STATUS_CHECKED_OUT;
		return this;
	}

	/** The shared-device status at the first login (a shared device's) or after a check-in or check-out, as the server's command 18 (SECURITY) to the linked agent, or to its next link. */
	private synchronized void sendSharedStatus() {
		if (sharedStatus == null || linkOut == null) {
			return;
		}
		SecurityCommand status = new SecurityCommand(SecurityServiceHandler.SHARED_DEVICE_STATUS);
		status.setOptions(sharedStatus);
		status.setData("");
		try {
			sendService(ServicesEnumeration.SECURITY, new SecurityServiceHandler(status).toByteArray());
			out.println("sent shared device status " + sharedStatus);
			sharedStatus = null;
		} catch (Exception e) {
			out.println("shared device status not sent: " + e);
		}
	}

	/**
	 * The device's certificate for the request (base64 of a PEM CSR) that an enrolling agent's login carries: signed
	 * by this server and installed on the agent (session management command 5), which ends its enrolment.
	 */
	private void issueCertificate(String csr) throws Exception {
		PKCS10CertificationRequest request = (PKCS10CertificationRequest) new PEMParser(new StringReader(
				new String(Base64.getMimeDecoder().decode(csr), "US-ASCII"))).readObject();
		X509Certificate cert = issue(request.getSubject(), new JcaPKCS10CertificationRequest(request).getPublicKey());
		StringWriter pem = new StringWriter();
		JcaPEMWriter writer = new JcaPEMWriter(pem);
		writer.writeObject(cert);
		writer.close();
		SessionServiceHandler install = new SessionServiceHandler();
		install.setCommandCode(SessionServiceHandler.CertificateInstallation);
		install.setCertificate(pem.toString());
		sendService(ServicesEnumeration.SESSION_MANAGEMENT, install.toByteArray());
		out.println("sent certificate " + request.getSubject());
	}

	/** A certificate for the subject's key, signed with this server's key (issuer CN=localhost). */
	private X509Certificate issue(X500Name subject, PublicKey subjectKey) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=localhost"),
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), subject, subjectKey)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
	}

	/** The TLS socket: this server's certificate; a client's certificate wanted, trusted if this server issued it. */
	private ServerSocket tls(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", key.getPrivate(), new char[0], new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		SSLServerSocket s = (SSLServerSocket) StoreServer.platformTls(kmf.getKeyManagers(), new TrustManager[] { devices }).getServerSocketFactory().createServerSocket(port, 5, InetAddress.getLoopbackAddress());
		s.setWantClientAuth(true);
		return s;
	}

	private void sendCommands() {
		try {
			for (String line : commands) {
				String[] f = line.split("\\s+", 2);
				if (f[0].equals("WAIT")) {
					Thread.sleep(Long.parseLong(f[1]));
				} else if (f[0].equals("CLOSE")) {
					out.println("closing the connection");
					agent.close();
					return;
				} else {
					sendService(ServicesEnumeration.valueOf(f[0]), f.length > 1 ? hex(f[1]) : new byte[0]);
					out.println("sent " + line);
				}
			}
		} catch (Exception e) {
			out.println("commands stopped: " + e);
		}
	}

	private void handle(Header h, byte[] data) throws Exception {
		if (!h.isServiceHeader()) {
			Socket t = tunnels.get(h.getTunnelId());
			if (t != null && data != null) {
				t.getOutputStream().write(data);
			}
			return;
		}
		ServicesEnumeration service = ServicesEnumeration.fromId(h.getServiceId());
		out.println("answer " + service.name() + " " + Dumper.dump(data));
		if (service == ServicesEnumeration.PING) {
			sendService(ServicesEnumeration.PING, new byte[0]);
		} else if (service == ServicesEnumeration.TUNNEL_MANAGEMENT && data != null) {
			tunnelRequest(data);
		}
	}

	/** A tunnel asked by the agent is connected to its target; a tunnel it frees is closed. */
	private void tunnelRequest(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		TunnelRequestType type = TunnelRequestType.fromId(bais.read());
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (type == TunnelRequestType.ASK_REQ) {
			String name = Serializer.readString(bais);
			String target = tunnelTargets.get(name);
			int id = -1;
			if (target != null) {
				final Socket t = new Socket(target.substring(0, target.lastIndexOf(':')), Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
				final int tid = id = nextTunnelId++;
				synchronized (this) {
					tunnels.put(tid, t);
				}
				new Thread(new Runnable() {
					public void run() {
						relay(t, tid);
					}
				}).start();
			}
			out.println("tunnel " + name + " -> " + target + " id " + id);
			reply.write(TunnelRequestType.ASK_RESP.getId());
			reply.write(id & 0xFF);
			Serializer.writeString(reply, name);
			sendService(ServicesEnumeration.TUNNEL_MANAGEMENT, reply.toByteArray());
		} else if (type == TunnelRequestType.FREE_REQ) {
			int id = bais.read();
			Socket t;
			synchronized (this) {
				t = tunnels.remove(id);
			}
			if (t != null) {
				t.close();
			}
			out.println("tunnel " + id + " freed");
			reply.write(TunnelRequestType.FREE_RESP.getId());
			reply.write(id & 0xFF);
			reply.write(0);
			sendService(ServicesEnumeration.TUNNEL_MANAGEMENT, reply.toByteArray());
		}
	}

	private void relay(Socket t, int id) {
		byte[] buf = new byte[4000];
		try {
			InputStream in = t.getInputStream();
			for (int n; (n = in.read(buf)) > 0;) {
				byte[] d = new byte[n];
				System.arraycopy(buf, 0, d, 0, n);
				send(new Packet(new TunnelDataHandler(id, d)));
			}
		} catch (Exception e) {
		}
	}

	private void sendService(ServicesEnumeration service, byte[] data) throws Exception {
		Header h = new Header();
		h.setServiceId(service.getId());
		send(new Packet(h, new RawDataHandler(data)));
	}

	private synchronized void send(Packet p) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		p.writeUncounted(os, null);
		linkOut.write(os.toByteArray());
		linkOut.flush();
	}

	private static String readLine(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new java.io.EOFException();
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static byte[] hex(String s) {
		s = s.replaceAll("\\s", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
