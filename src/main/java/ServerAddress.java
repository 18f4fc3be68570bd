public class ServerAddress {

	private String host = null;

	private String user = null;

	private int port = 0;

	public ServerAddress(String host, String user) {
		this.host = host;
		this.user = user;
		port = 0;
	}

	public ServerAddress(String host, String user, int port) {
		this.host = host;
		this.user = user;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public int getPort() {
		return port;
	}
}
