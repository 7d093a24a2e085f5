// Stand-in for outside code: the settings of a client proxy of the service transport.
package electric.glue.context;

/**
 * Credentials and options of a proxy made by Registry.bind. A user alone is enough for the proxy
 * to send HTTP Basic authentication.
 */
public class ProxyContext {

	private String authUser;
	private String authPassword;
	private boolean basicAuth;
	private String mapPath;

	public void setAuthUser(String user) {
		this.authUser = user;
	}

	public String getAuthUser() {
		return authUser;
	}

	public void setAuthPassword(String password) {
		this.authPassword = password;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	/** Basic is the only method this transport knows; the flag is kept as given. */
	public void setBasicAuthMethod() {
		this.basicAuth = true;
	}

	/** Folder of type-mapping files; the XML encoding here needs none, so it is only kept. */
	public void setMapPath(String path) {
		this.mapPath = path;
	}
}
