/*
 * Reads the INBOX over IMAP by sending tagged commands and collecting the untagged lines up to the
 * matching tagged reply. Along the way, command keeps count up to date from every "* n EXISTS"
 * line. It also stores the body of any literal in literal, which fetchHeader and fetchMessage turn
 * into a MessageHeaders right after their FETCH. connect must run first: it reads the greeting,
 * logs in and selects INBOX, and the SELECT reply supplies the first count.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * IMAP inbox on the INBOX folder. Message index i is sequence number i + 1; a delete only sets
 * \Deleted, and CLOSE expunges at disconnect.
 */
public class ImapClient extends MailClient {

	/**
	 * Numbers the command tags. LOGIN is the first command sent, so it is always tagged A1.
	 */
	private int tag = 0;

	/**
	 * The message total the server last reported with EXISTS. command sets it; nothing requests it
	 * separately.
	 */
	private int count = 0;

	/** The lines of the last literal {n} read. */
	private Vector literal = null;

	public void connect(String host, int port, boolean ssl, String user,
			String password) throws IOException, MailException {
		connection.connect(host, port == 0 ? 143 : port, ssl);
		connection.readLine();
		command("LOGIN \"" + user + "\" \"" + password + "\"");
		command("SELECT INBOX");
	}

	public void disconnect() throws IOException, MailException {
		try {
			command("CLOSE");
			command("LOGOUT");
		} finally {
			connection.close();
		}
	}

	public int getMessageCount() {
		return count;
	}

	public String getUid(int index) throws IOException, MailException {
		return fetchItem(index, "UID");
	}

	public int getSize(int index) throws IOException, MailException {
		return Integer.parseInt(fetchItem(index, "RFC822.SIZE"));
	}

	public MessageHeaders fetchHeader(int index) throws IOException,
			MailException {
		command("FETCH " + (index + 1) + " (BODY.PEEK[HEADER])");
		return toMessage(literal);
	}

	public MessageHeaders fetchMessage(int index) throws IOException,
			MailException {
		command("FETCH " + (index + 1) + " (BODY[])");
		return toMessage(literal);
	}

	public void deleteMessage(int index) throws IOException, MailException {
		command("STORE " + (index + 1) + " +FLAGS (\\Deleted)");
	}

	/** The value that follows item in the FETCH reply, as in "* 1 FETCH (UID 7)". */
	private String fetchItem(int index, String item) throws IOException,
			MailException {
		// For "* 1 FETCH (UID 7)", start finds " FETCH (" and then "UID " after it. start moves
		// past "UID ", and end stops at ')', giving "7". Only digits are taken. If no reply holds
		// the item, the MailException names the 1-based number.
		Vector replies = command("FETCH " + (index + 1) + " (" + item + ")");
		for (int i = 0; i < replies.size(); i++) {
			String reply = (String) replies.elementAt(i);
			int start = reply.indexOf(" FETCH (");
			if (start != -1 && (start = reply.indexOf(item + " ", start)) != -1) {
				start += item.length() + 1;
				int end = start;
				while (end < reply.length()
						&& Character.isDigit(reply.charAt(end))) {
					end++;
				}
				return reply.substring(start, end);
			}
		}
		throw new MailException("No " + item + " for message " + (index + 1));
	}

	/**
	 * Sends a tagged command and returns the untagged lines up to its tagged reply. A line that
	 * ends in a literal {n} is followed by n bytes, read by their count.
	 */
	private Vector command(String line) throws IOException, MailException {
		// Tags count up A1, A2, ..., so a reply is matched to its command by its prefix. Untagged
		// lines, including the ")" that closes a FETCH after a literal, are collected as replies.
		String prefix = "A" + (++tag) + " ";
		connection.sendLine(prefix + line);
		Vector replies = new Vector();
		String reply = connection.readLine();
		for (; !reply.startsWith(prefix); reply = connection.readLine()) {
			// For "* 1 FETCH (BODY[] {342}", the number between the last '{' and the closing '}'
			// is 342. Exactly that many bytes are read before the next line.
			if (reply.endsWith("}")) {
				readLiteral(Integer.parseInt(reply.substring(
						reply.lastIndexOf('{') + 1, reply.length() - 1)));
			} else if (reply.startsWith("* ") && reply.endsWith(" EXISTS")) {
				// "* 3 EXISTS" loses its leading "* " and the 7 characters of " EXISTS", leaving
				// 3.
				count = Integer.parseInt(reply.substring(2, reply.length() - 7));
			}
			replies.addElement(reply);
		}
		// Any tagged status other than OK, such as "A1 NO ...", is thrown with the whole line as
		// the message.
		if (!reply.startsWith(prefix + "OK")) {
			throw new MailException(reply);
		}
		return replies;
	}

	/** Reads n bytes and splits them into lines at LF, dropping CR. */
	private void readLiteral(int n) throws IOException {
		byte[] data = new byte[n];
		// read may return fewer bytes than asked, so it loops until n have arrived. Counting bytes
		// rather than characters keeps multibyte text from shifting the stream.
		for (int read = 0; read < n;) {
			int got = connection.read(data, read, n - read);
			if (got == -1) {
				throw new IOException("Connection closed");
			}
			read += got;
		}
		literal = new Vector();
		int start = 0;
		// The i == n pass takes the tail after the last LF. For "a\r\nb", i = 2 drops the CR and
		// gives "a", and i = 4 gives "b". A literal ending in LF leaves start equal to n, so no
		// empty line is added.
		for (int i = 0; i <= n; i++) {
			if (i == n ? start < n : data[i] == '\n') {
				int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
				literal.addElement(new String(data, start, end - start));
				start = i + 1;
			}
		}
	}
}
