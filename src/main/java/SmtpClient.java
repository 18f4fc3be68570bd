/*
 * Sends mail over SMTP. connect reads the greeting, says EHLO and may log in. sendMessage gives
 * the sender, each recipient and the dot-stuffed lines, and disconnect says QUIT. Every command
 * waits for its reply through readReply, which throws on a 4xx or 5xx code, so a refused recipient
 * stops the send before DATA.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * Sends messages over SMTP. The name given to the constructor is the one the client greets with.
 */
public class SmtpClient {

	private MailConnection connection = MailConnection.createConnection();

	private String localName;

	public SmtpClient(String localName) {
		this.localName = localName;
	}

	public void connect(String host) throws IOException, MailException {
		connect(host, 0, false, null, null);
	}

	/** Port 0 means 25. With a username it logs in with AUTH PLAIN. */
	public void connect(String host, int port, boolean ssl, String user,
			String password) throws IOException, MailException {
		connection.connect(host, port == 0 ? 25 : port, ssl);
		readReply();
		command("EHLO " + localName);
		if (user != null) {
			// The PLAIN response is the Base64 of NUL, user, NUL, password, with nothing before
			// the first NUL.
			command("AUTH PLAIN " + base64(("\0" + user + "\0" + password).getBytes()));
		}
	}

	/** Sends to every address in To, CC and Bcc; From gives the sender. */
	public void sendMessage(MessageHeaders message) throws IOException,
			MailException {
		Envelope envelope = new Envelope(message, true);
		command("MAIL FROM:<" + MessageHeaders.extractAddress(envelope.getFrom())
				+ ">");
		for (int i = 0; i < envelope.getRecipientCount(); i++) {
			// One recipient entry may list several addresses, so it is split at commas. Each
			// address part gets its own RCPT TO.
			String[] addresses = MessageHeaders.splitList(envelope
					.getRecipient(i), ',');
			for (int j = 0; j < addresses.length; j++) {
				command("RCPT TO:<" + MessageHeaders.extractAddress(addresses[j])
						+ ">");
			}
		}
		// The 354 reply to DATA is not a 4xx or 5xx code, so readReply lets it through and the
		// lines follow.
		command("DATA");
		Vector lines = message.getLines();
		for (int i = 0; i < lines.size(); i++) {
			connection.sendLine(dotStuff((String) lines.elementAt(i)));
		}
		// The lone "." ends the message data, and its reply tells whether the server took the
		// message.
		command(".");
	}

	public void disconnect() throws IOException, MailException {
		try {
			command("QUIT");
		} finally {
			connection.close();
		}
	}

	private String command(String line) throws IOException, MailException {
		connection.sendLine(line);
		return readReply();
	}

	/** Reads a reply to its last line ("250 ..." after any "250-..."). */
	private String readReply() throws IOException, MailException {
		String reply = connection.readLine();
		// Skips continuation lines such as "250-PIPELINING" until a line like "250 OK", whose
		// fourth character is not '-'. A line of three characters or fewer also ends the reply.
		while (reply.length() > 3 && reply.charAt(3) == '-') {
			reply = connection.readLine();
		}
		if (reply.startsWith("4") || reply.startsWith("5")) {
			throw new MailException(reply);
		}
		return reply;
	}

	/**
	 * A text may hold several lines, which sendLine splits; each that begins with "." gets a
	 * second one.
	 */
	private static String dotStuff(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Doubles a dot at the start or after a line break: ".a\n.b" becomes "..a\n..b", so no
			// line can read as the end marker.
			if (c == '.' && (i == 0 || text.charAt(i - 1) == '\n'
					|| text.charAt(i - 1) == '\r')) {
				sb.append('.');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String base64(byte[] data) {
		final String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuffer sb = new StringBuffer();
		// Three bytes form a 24-bit word, split into four 6-bit digits; missing bytes become '='.
		// For "a" (0x61) the word is 0x610000, whose top digits are 24 and 16, giving "YQ" and
		// then "==".
		for (int i = 0; i < data.length; i += 3) {
			int word = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				word |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				word |= data[i + 2] & 0xff;
			}
			sb.append(digits.charAt(word >> 18));
			sb.append(digits.charAt((word >> 12) & 63));
			sb.append(i + 1 < data.length ? digits.charAt((word >> 6) & 63) : '=');
			sb.append(i + 2 < data.length ? digits.charAt(word & 63) : '=');
		}
		return sb.toString();
	}
}
