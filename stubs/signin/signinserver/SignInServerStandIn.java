/*
 * STAND-IN, not the real server: a plain replacement for the sign-in server (a sign-in service,
 * which is not rebuilt here), JDK only. It answers POST /WT/userinfo/ from a small accounts file
 * (accounts.properties beside this file by default, another one can be given): e-mail or MSISDN with
 * password, a replayed "wassup" cookie of a session it issued, wt-idcoll=yes for the home-box
 * account, and a plain-http call with no credentials for the mobile line's account. Anything else
 * gets 401 with a short body. The answer holds an <ident name=".." value=".."/> element for each
 * field named in "info" that the account has, plus a new session cookie (cooses), wct echoing
 * wt-cvt (or the session's earlier value) and wvd, all computed from the request.
 *
 * The library's URLs name fixed hosts, so the stand-in is reached as a device's proxy would be:
 * start() sets http(s).proxyHost/Port to its ephemeral port on this machine (plain http arrives in
 * absolute form, https as CONNECT, after which it answers inside TLS) and javax.net.ssl.trustStore to
 * a key it makes once per JVM with the JDK's keytool.
 */
package signinserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class SignInServerStandIn {

	/** The hosts that the library's AuthRequest names. */
	private static final String[] HOSTS = {"login.site-a.example", "login.site-b.example",
			"login-f.site-a.example", "login.n.site-a.example", "login.n.site-b.example"};
	private static final String STORE_PASSWORD = "stand-in";
	private static final long SESSION_VALIDITY_MS = 30L * 24 * 3600 * 1000;

	private static SignInServerStandIn running;

	private final SSLContext tls;
	private final Map<String, Map<String, String>> sessions = Collections.synchronizedMap(new HashMap<>());
	private final SecureRandom random = new SecureRandom();
	private volatile Properties accounts;
	private volatile Map<String, String> lastRequest = Collections.emptyMap();

	/**
	 * Starts the stand-in once per JVM, with the default accounts file, and points this JVM's
	 * settings at it.
	 */
	public static synchronized SignInServerStandIn start() throws Exception {
		return start(null);
	}

	/**
	 * As start(), with another accounts file (null for the default one), which also replaces the
	 * accounts of a stand-in already running.
	 */
	public static synchronized SignInServerStandIn start(File accountsFile) throws Exception {
		if (running == null) {
			File dir = Files.createTempDirectory("signin-stand-in").toFile();
			File keyStore = new File(dir, "server.p12");
			File certificate = new File(dir, "server.cer");
			File trustStore = new File(dir, "trust.p12");
			keytool("-genkeypair", "-alias", "signin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=" + HOSTS[0], "-ext", "SAN=dns:" + String.join(",dns:", HOSTS), "-keystore", keyStore.getPath(),
					"-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
			keytool("-exportcert", "-alias", "signin", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD,
					"-file", certificate.getPath());
			keytool("-importcert", "-noprompt", "-alias", "signin", "-file", certificate.getPath(),
					"-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);

			running = new SignInServerStandIn(keyStore);
			ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			String port = String.valueOf(listener.getLocalPort());
			for (String scheme : new String[] {"http", "https"}) {
				System.setProperty(scheme + ".proxyHost", listener.getInetAddress().getHostAddress());
				System.setProperty(scheme + ".proxyPort", port);
			}
			System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
			Thread acceptor = new Thread(() -> running.accept(listener), "signin-stand-in");
			acceptor.setDaemon(true);
			acceptor.start();
		}
		if (accountsFile != null || running.accounts == null)
			running.accounts = loadAccounts(accountsFile);
		return running;
	}

	private SignInServerStandIn(File keyStoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, STORE_PASSWORD.toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
	}

	/**
	 * The last request it answered: its form parameters, plus "host", "scheme" and "cookie".
	 */
	public Map<String, String> lastRequest() {
		return lastRequest;
	}

	private static void keytool(String... arguments) throws Exception {
		String[] command = new String[arguments.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
			throw new IOException("keytool failed: " + output);
	}

	private static Properties loadAccounts(File accountsFile) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = accountsFile != null ? new FileInputStream(accountsFile)
				: SignInServerStandIn.class.getResourceAsStream("accounts.properties");
				Reader reader = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	private void accept(ServerSocket listener) {
		while (true) {
			try {
				Socket socket = listener.accept();
				Thread handler = new Thread(() -> serve(socket), "signin-stand-in-connection");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket plain = socket) {
			Map<String, String> request = readRequest(plain.getInputStream());
			if ("CONNECT".equals(request.get(":method"))) {
				String host = request.get(":target").split(":")[0];
				plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				plain.getOutputStream().flush();
				try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), true)) {
					tunnel.setUseClientMode(false);
					Map<String, String> inner = readRequest(tunnel.getInputStream());
					inner.put("host", host);
					inner.put("scheme", "https");
					answer(inner, tunnel.getOutputStream());
				}
			} else {
				URI target = URI.create(request.get(":target"));
				request.put("host", target.getHost() != null ? target.getHost() : request.get(":header:host"));
				request.put("scheme", "http");
				answer(request, plain.getOutputStream());
			}
		} catch (Exception e) {
			// a client that went away: nothing to answer
		}
	}

	/**
	 * Reads a request line, its headers (as ":header:name") and its form body's parameters.
	 */
	private static Map<String, String> readRequest(InputStream in) throws IOException {
		Map<String, String> request = new LinkedHashMap<>();
		String[] first = readLine(in).split(" ");
		request.put(":method", first[0]);
		request.put(":target", first.length > 1 ? first[1] : "");
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0)
				request.put(":header:" + line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		// A body sent with chunked transfer encoding and no Content-Length is read as empty here,
		// unlike an HTTP/1.1 server, which must decode it. A Content-Length that is not a number
		// throws here and the connection closes without an answer, where an HTTP server replies
		// 400.
		int length = Integer.parseInt(request.getOrDefault(":header:content-length", "0"));
		String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				request.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return request;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
			if (b != '\r')
				line.write(b);
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private void answer(Map<String, String> request, OutputStream out) throws IOException {
		String cookie = request.get(":header:cookie");
		request.put("cookie", cookie);
		lastRequest = request;

		Map<String, String> session = null;
		String account = null;
		if (!"POST".equals(request.get(":method")) || !URI.create(request.get(":target")).getPath().equals("/WT/userinfo/")) {
			// not the user info service: refused below
		} else if (request.containsKey("wt-email") || request.containsKey("wt-msisdn")) {
			account = byPassword(request.containsKey("wt-email") ? "ulo" : "msisdn",
					request.containsKey("wt-email") ? request.get("wt-email") : request.get("wt-msisdn"), request.get("wt-pwd"));
		} else if (cookie != null && cookie.startsWith("wassup=")) {
			session = sessions.get(cookie.substring("wassup=".length()).split(";")[0].trim());
			account = session != null ? session.get("account") : null;
		} else if ("yes".equals(request.get("wt-idcoll"))) {
			account = byAccess("homebox");
		} else if ("http".equals(request.get("scheme"))) {
			account = byAccess("mobileline");
		}
		if (account == null) {
			respond(out, "401 Unauthorized", "text/plain", "401 unknown account or wrong password");
			return;
		}

		Map<String, String> fields = new HashMap<>();
		String prefix = account + ".";
		for (String key : accounts.stringPropertyNames())
			if (key.startsWith(prefix))
				fields.put(key.substring(prefix.length()), accounts.getProperty(key));
		fields.remove("access");
		fields.remove("password");

		byte[] value = new byte[16];
		random.nextBytes(value);
		StringBuilder cooses = new StringBuilder();
		for (byte b : value)
			cooses.append(String.format("%02x", b));
		fields.put("cooses", cooses.toString());
		String wct = request.containsKey("wt-cvt") ? request.get("wt-cvt") : session != null ? session.get("wct") : null;
		if (wct != null)
			fields.put("wct", wct);
		SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMddHHmmss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		fields.put("wvd", gmt.format(new Date(System.currentTimeMillis() + SESSION_VALIDITY_MS)));

		Map<String, String> newSession = new HashMap<>();
		newSession.put("account", account);
		if (wct != null)
			newSession.put("wct", wct);
		sessions.put(cooses.toString(), newSession);

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<userinfo>\n");
		for (String name : request.getOrDefault("info", "").split(","))
			if (fields.containsKey(name))
				xml.append("  <ident name=\"").append(escape(name)).append("\" value=\"").append(escape(fields.get(name))).append("\"/>\n");
		xml.append("</userinfo>\n");
		respond(out, "200 OK", "text/xml; charset=utf-8", xml.toString());
	}

	private String byPassword(String loginField, String login, String password) {
		for (String key : accounts.stringPropertyNames()) {
			String account = key.substring(0, key.indexOf('.') + 1);
			if (key.equals(account + loginField) && accounts.getProperty(key).equalsIgnoreCase(login)
					&& "password".equals(accounts.getProperty(account + "access"))
					&& accounts.getProperty(account + "password", "").equals(password))
				return account.substring(0, account.length() - 1);
		}
		return null;
	}

	private String byAccess(String access) {
		for (String key : accounts.stringPropertyNames())
			if (key.endsWith(".access") && access.equals(accounts.getProperty(key)))
				return key.substring(0, key.length() - ".access".length());
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void respond(OutputStream out, String status, String type, String body) throws IOException {
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(content);
		out.flush();
	}
}
