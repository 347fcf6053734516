// Stand-in (host side) for the remote servers the app calls (relay, mail API, push registration, and those that
// later areas mount): one local HTTP and HTTPS server (JDK com.sun.net.httpserver) on the loopback address that the
// build's hosts file (target/hosts, -Djdk.net.hosts.file) gives the code's host names, ports 80 and 443, https with
// the certificate made by build/host.sh. Each area's handler holds its state in memory and answers from the
// requests it gets; the harness starts the server with fresh handlers for each device it makes.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer implements HttpHandler {
	/** The key store that build/host.sh makes: the server's key and its certificate for the code's host names. */
	public static final String KEY_STORE = "zimly.host.keystore";
	/** Where the JDK servers are kept: one pair per JVM, whichever Robolectric sandbox started them. */
	private static final String SERVERS = "zimly.host.servers";

	/** A name the code calls, to find the address the hosts file gives them all. */
	private static final String A_HOST = "relay.example";

	private static LocalServer sCurrent;

	/** A handler mounted for a host (null: any) and a path prefix. */
	private static final class Route {
		final String host;
		final String path;
		final HttpHandler handler;

		Route(String host, String path, HttpHandler handler) {
			this.host = host;
			this.path = path;
			this.handler = handler;
		}
	}

	private final List<Route> mRoutes = new ArrayList<>();

	private LocalServer() {
	}

	/**
	 * Starts the servers (once per JVM) and gives them a fresh set of handlers: each area mounts its own handler
	 * class for its paths here.
	 */
	public static synchronized LocalServer start() {
		LocalServer server = new LocalServer();
		server.mount(null, "/", (exchange) -> reply(exchange, 404, "text/plain", "not found"));
		// The areas' servers, one line each.
		server.mount("relay.example", "/", new Relay());
		server.mount("api.example", MailApi.PATH, new MailApi());
		server.mount("push.example", PushServer.PATH, new PushServer());
		server.mount("accounts.google.com", GoogleSignIn.PATH, new GoogleSignIn());
		KpopServer kpop = new KpopServer(); // the older version's K-pop board
		server.mount("app.example", "/sns/video/vlist/", kpop);
		server.mount("gdata.youtube.com", "/feeds/api/videos/", kpop);
		server.mount("video-service.example", "/sns/video/watch/", kpop);
		server.mount("www.youtube.com", "/watch", kpop);
		new SPApiServer().mount(server);
		server.mount(null, PcStream.PATH, new PcStream()); // the PC media server's streams
		server.mount(server.address().getHostAddress(), "/", new PcHls()); // and to a cast device, at its local address
		new SnsServer().mount(server); // the older version's SNS, lyrics and TTS servers
		new SignInServices().mount(server);
		server.mount("lyrics.service.example", LyricsServer.PATH, new LyricsServer());
		server.mount("api.example", AdSwitch.PATH, new AdSwitch());

		for (HttpServer http : servers()) {
			try {
				http.removeContext("/");
			} catch (IllegalArgumentException firstStart) {
				// no handlers yet
			}
			http.createContext("/", server);
		}
		sCurrent = server;
		return server;
	}

	/** The server the harness started last. */
	public static synchronized LocalServer current() {
		return sCurrent;
	}

	/** The loopback address the servers listen on. */
	public InetAddress address() {
		return servers()[0].getAddress().getAddress();
	}

	/** Mounts a handler for the requests to host (null: any host) whose path starts with path. */
	public void mount(String host, String path, HttpHandler handler) {
		mRoutes.add(new Route(host, path, handler));
	}

	/** The handler of that class mounted here, so a test can read or set a server's state. */
	public <T extends HttpHandler> T handler(Class<T> type) {
		for (Route route : mRoutes) {
			if (type.isInstance(route.handler)) {
				return type.cast(route.handler);
			}
		}
		throw new IllegalStateException("no " + type.getSimpleName() + " mounted");
	}

	/** Hands the request to the route of its host with the longest matching path prefix. */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Route best = null;
		synchronized (LocalServer.class) {
			for (Route route : mRoutes) {
				if ((route.host == null || route.host.equalsIgnoreCase(host)) && path.startsWith(route.path)
						&& (best == null || route.path.length() > best.path.length()
								|| route.path.length() == best.path.length() && best.host == null)) {
					best = route;
				}
			}
		}
		try {
			best.handler.handle(exchange);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** The request's body as text (UTF-8). */
	public static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Sends a whole answer. */
	public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The JVM's two servers, bound on first use to the address the hosts file gives the code's names. */
	private static HttpServer[] servers() {
		HttpServer[] servers = (HttpServer[]) System.getProperties().get(SERVERS);
		if (servers != null) {
			return servers;
		}
		try {
			InetAddress address = InetAddress.getByName(A_HOST);
			HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			servers = new HttpServer[] {http, https};
			for (HttpServer server : servers) {
				server.setExecutor(Executors.newCachedThreadPool((runnable) -> {
					Thread thread = new Thread(runnable, "local-server");
					thread.setDaemon(true);
					return thread;
				}));
				server.start();
			}
		} catch (IOException | java.security.GeneralSecurityException e) {
			throw new IllegalStateException("the local server cannot start (hosts file, key store, ports 80/443)", e);
		}
		System.getProperties().put(SERVERS, servers);
		return servers;
	}

	private static SSLContext sslContext() throws IOException, java.security.GeneralSecurityException {
		String file = System.getProperty(KEY_STORE);
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}
}
