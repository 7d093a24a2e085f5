// Stand-in for outside code: starts the HTTP(S) server of the service transport.
package electric.server.http;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import electric.net.socket.ssl.SSLSocketFactory;
import electric.util.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Starts a JDK HTTP server (HTTPS with the JVM's default SSL context) on the host and port of a
 * URL; the URL's path is the base under which services are published. Startup fails when the
 * port is taken.
 */
public class HTTP {

	private static HttpServer server;
	private static String basePath;

	private HTTP() {
	}

	public static synchronized void startup(String url, Context context) throws Exception {
		URI uri = new URI(url);
		InetSocketAddress address = new InetSocketAddress(uri.getHost(), uri.getPort());
		HttpServer started;
		if ("https".equalsIgnoreCase(uri.getScheme())) {
			HttpsServer https = HttpsServer.create(address, 0);
			int clientAuth = SSLSocketFactory.shared().getServerSocketNeedsClientAuth();
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
					ssl.setWantClientAuth(clientAuth != 0);
					params.setSSLParameters(ssl);
				}
			});
			started = https;
		} else if ("http".equalsIgnoreCase(uri.getScheme())) {
			started = HttpServer.create(address, 0);
		} else {
			throw new IOException("unsupported protocol in " + url);
		}
		started.setExecutor(Executors.newCachedThreadPool());
		started.start();
		String path = uri.getPath() == null ? "" : uri.getPath();
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		server = started;
		basePath = path;
	}

	/**
	 * Serves a handler at <base>/<name> of the server started last.
	 */
	public static synchronized void addContext(String name, HttpHandler handler) {
		if (server == null)
			throw new IllegalStateException("no HTTP server started");
		server.createContext(basePath + "/" + name, handler);
	}
}
