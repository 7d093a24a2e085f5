// Stand-in for outside code: publishes objects as services and binds client proxies to them.
package electric.registry;

import com.sun.net.httpserver.HttpExchange;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import electric.glue.context.ProxyContext;
import electric.server.http.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Each call travels as an XStream document, {@code <call>} with the method name, the parameter
 * type names and the arguments, posted to {@code <base>/<name>}; the answer is a {@code <reply>}
 * with the result, or with the class name and message of the exception the service threw.
 */
public class Registry {

	private Registry() {
	}

	/** The request: a method of the service interface and its arguments. */
	private static class Call {
		String method;
		String[] types;
		Object[] args;
	}

	/** The answer: a result, or the class name and message of the exception thrown. */
	private static class Reply {
		Object result;
		String exception;
		String message;
	}

	private static XStream xstream(ClassLoader loader) {
		XStream xstream = new XStream();
		xstream.addPermission(AnyTypePermission.ANY);
		xstream.alias("call", Call.class);
		xstream.alias("reply", Reply.class);
		xstream.setClassLoader(loader);
		return xstream;
	}

	/**
	 * Serves the methods of iface, called on impl, at <base>/<name> of the last started server.
	 */
	public static void publish(String name, Object impl, Class iface) {
		XStream xstream = xstream(iface.getClassLoader());
		HTTP.addContext(name, exchange -> {
			Reply reply = new Reply();
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				Call call = (Call) xstream.fromXML(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				reply.result = find(iface, call.method, call.types).invoke(impl, call.args);
				body = xstream.toXML(reply);
			} catch (Throwable t) {
				Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
				reply.result = null;
				reply.exception = cause.getClass().getName();
				reply.message = cause.getMessage();
				body = xstream.toXML(reply);
			}
			send(exchange, body);
		});
	}

	private static Method find(Class<?> iface, String name, String[] types) throws NoSuchMethodException {
		for (Method method : iface.getMethods()) {
			String[] declared = Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new);
			if (method.getName().equals(name) && Arrays.equals(declared, types))
				return method;
		}
		throw new NoSuchMethodException(iface.getName() + "." + name + Arrays.toString(types));
	}

	private static void send(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Returns a proxy of iface whose calls are posted to url (a trailing ".wsdl" is dropped),
	 * with HTTP Basic authentication when the context names a user.
	 */
	public static Object bind(String url, Class iface, ProxyContext context) {
		String target = url.endsWith(".wsdl") ? url.substring(0, url.length() - 5) : url;
		ClassLoader loader = iface.getClassLoader();
		XStream xstream = xstream(loader);
		return Proxy.newProxyInstance(loader, new Class<?>[] { iface }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "proxy of " + iface.getName() + " at " + target;
				}
			}
			Call call = new Call();
			call.method = method.getName();
			call.types = Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new);
			call.args = args;
			Reply reply = (Reply) xstream.fromXML(post(target, xstream.toXML(call), context));
			if (reply.exception != null)
				throw rebuild(loader, reply.exception, reply.message);
			return reply.result;
		});
	}

	private static String post(String url, String body, ProxyContext context) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			if (context != null && context.getAuthUser() != null) {
				String password = context.getAuthPassword() == null ? "" : context.getAuthPassword();
				String pair = context.getAuthUser() + ":" + password;
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + url);
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the service's exception again from its class name, with the message when the class
	 * allows it; a class that cannot be built becomes a RuntimeException with the message.
	 */
	private static Throwable rebuild(ClassLoader loader, String name, String message) {
		try {
			Class<? extends Throwable> type = Class.forName(name, true, loader).asSubclass(Throwable.class);
			try {
				return type.getConstructor(String.class).newInstance(message);
			} catch (NoSuchMethodException e) {
				try {
					return type.getConstructor(String.class, Throwable.class).newInstance(message, null);
				} catch (NoSuchMethodException e2) {
					return type.getConstructor().newInstance();
				}
			}
		} catch (Exception e) {
			return new RuntimeException(message);
		}
	}
}
