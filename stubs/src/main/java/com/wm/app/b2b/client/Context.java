// Stand-in for outside code: the integration server's Java client session.
package com.wm.app.b2b.client;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;
import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Invokes services of an integration server: the input pipeline is posted as XStream XML to
 * http(s)://host:port/invoke/<folder>/<service>, with HTTP Basic authentication when a user is
 * given, and the response body, if any, is decoded as the output pipeline.
 */
public class Context {

	private final XStream xstream = new XStream();
	private boolean secure;
	private String server;
	private String user;
	private String password;

	public Context() {
		xstream.addPermission(AnyTypePermission.ANY);
		xstream.alias("IData", IData.class);
		xstream.setClassLoader(Context.class.getClassLoader());
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/** Keeps the server ("host:port") and credentials that later calls use. */
	public void connect(String hostColonPort, String user, String password) {
		this.server = hostColonPort;
		this.user = user;
		this.password = password;
	}

	public IData invoke(String folder, String service, IData input) throws IOException {
		if (server == null)
			throw new IllegalStateException("not connected");
		URL url = new URL((secure ? "https" : "http") + "://" + server + "/invoke/" + folder + "/" + service);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		if (user != null) {
			String pair = user + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(xstream.toXML(input == null ? new IData() : input).getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		if (code / 100 != 2)
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + url);
		try (InputStream in = connection.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return body.isBlank() ? null : (IData) xstream.fromXML(body);
		}
	}

	/** Posts an empty input pipeline; a Values input carries no pairs. */
	public IData invoke(String folder, String service, Values input) throws IOException {
		// This stub ignores the Values argument and always posts an empty pipeline, unlike the
		// client library, which sends the pairs the Values holds.
		return invoke(folder, service, (IData) null);
	}

	public void disconnect() {
		server = null;
		user = null;
		password = null;
	}
}
