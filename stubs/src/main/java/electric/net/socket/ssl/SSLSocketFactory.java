// Stand-in for outside code: the transport's shared SSL socket settings.
package electric.net.socket.ssl;

/**
 * Holds the client-authentication setting of HTTPS servers started afterwards: 0 asks clients
 * for no certificate, any other value asks for one without requiring it.
 */
public class SSLSocketFactory {

	private static final SSLSocketFactory SHARED = new SSLSocketFactory();

	private volatile int serverSocketNeedsClientAuth;

	public static SSLSocketFactory shared() {
		return SHARED;
	}

	public void setServerSocketNeedsClientAuth(int value) {
		this.serverSocketNeedsClientAuth = value;
	}

	public int getServerSocketNeedsClientAuth() {
		return serverSocketNeedsClientAuth;
	}
}
