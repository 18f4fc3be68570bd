/*
 * Reads a POP3 mailbox. Each method sends one command and checks its single-line reply; the header
 * and whole-message fetches then read the multi-line body that follows. connect reads the server's
 * greeting before USER and PASS, so that first reply belongs to no command.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * POP3 inbox. Message index i is POP3 message number i + 1.
 */
public class Pop3Client extends MailClient {

	public void connect(String host, int port, boolean ssl, String user,
			String password) throws IOException, MailException {
		connection.connect(host, port == 0 ? 110 : port, ssl);
		readReply();
		// USER and PASS must both answer +OK. A wrong password is thrown as the server's "-ERR"
		// line.
		command("USER " + user);
		command("PASS " + password);
	}

	public void disconnect() throws IOException, MailException {
		try {
			command("QUIT");
		} finally {
			connection.close();
		}
	}

	public int getMessageCount() throws IOException, MailException {
		// From "+OK 2 320", field 1 is "2".
		return Integer.parseInt(field(command("STAT"), 1));
	}

	public String getUid(int index) throws IOException, MailException {
		return field(command("UIDL " + (index + 1)), 2);
	}

	public int getSize(int index) throws IOException, MailException {
		return Integer.parseInt(field(command("LIST " + (index + 1)), 2));
	}

	public MessageHeaders fetchHeader(int index) throws IOException,
			MailException {
		// TOP with 0 body lines returns the header and the blank line that ends it.
		command("TOP " + (index + 1) + " 0");
		return toMessage(readMultiLine());
	}

	public MessageHeaders fetchMessage(int index) throws IOException,
			MailException {
		command("RETR " + (index + 1));
		return toMessage(readMultiLine());
	}

	public void deleteMessage(int index) throws IOException, MailException {
		command("DELE " + (index + 1));
	}

	private String command(String line) throws IOException, MailException {
		connection.sendLine(line);
		return readReply();
	}

	private String readReply() throws IOException, MailException {
		String reply = connection.readLine();
		// Any reply not starting with "+OK" is thrown with the line as the message.
		if (!reply.startsWith("+OK")) {
			throw new MailException(reply);
		}
		return reply;
	}

	/** Lines up to the "." line, each losing one leading dot. */
	private Vector readMultiLine() throws IOException {
		Vector lines = new Vector();
		for (String line = connection.readLine(); !line.equals("."); line = connection
				.readLine()) {
			// The server doubles a leading dot, so one is removed: "...two" gives "..two", and
			// ".." gives ".". Only a line that is exactly "." ends the body.
			lines.addElement(line.startsWith(".") ? line.substring(1) : line);
		}
		return lines;
	}

	/** The space-separated field at index in a reply such as "+OK 1 uid". */
	private static String field(String reply, int index) {
		int start = 0;
		// Each pass moves start past the next space. In "+OK 1 320", index 2 skips two spaces and
		// returns "320". The last field runs to the end of the line.
		for (int i = 0; i < index; i++) {
			start = reply.indexOf(' ', start) + 1;
		}
		int end = reply.indexOf(' ', start);
		return end == -1 ? reply.substring(start) : reply.substring(start, end);
	}
}
