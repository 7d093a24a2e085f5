// Stand-in for outside code: the transport's table of socket factories by protocol.
package electric.net.socket;

import electric.net.socket.ssl.SSLSocketFactory;

/**
 * Gives the shared socket factory of a protocol; only "ssl" is known.
 */
public class SocketFactories {

	private SocketFactories() {
	}

	public static Object getFactory(String protocol) {
		if ("ssl".equals(protocol))
			return SSLSocketFactory.shared();
		throw new IllegalArgumentException("no socket factory for protocol " + protocol);
	}
}
