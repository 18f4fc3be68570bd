/**
 * Holds a host name, user name and record id with no setters; the two-argument constructor sets
 * the record id to 0.
 */
public class ServerAddress {

	private String host = null;

	private String user = null;

	private int recordId = 0;

	public ServerAddress(String host, String user) {
		this.host = host;
		this.user = user;
		recordId = 0;
	}

	public ServerAddress(String host, String user, int recordId) {
		this.host = host;
		this.user = user;
		this.recordId = recordId;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public int getRecordId() {
		return recordId;
	}
}
