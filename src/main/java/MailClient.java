/*
 * Base class for the POP3 and IMAP inboxes. Each subclass speaks its protocol over the shared
 * connection and passes the lines of a fetched message to toMessage.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * An inbox on a mail server. Message numbers are 0-based and stay fixed for the whole connection:
 * deletions take effect at disconnect.
 */
public abstract class MailClient {

	/**
	 * Each client gets its own connection, created together with the object.
	 */
	protected MailConnection connection = MailConnection.createConnection();

	public void setTrace(boolean trace) {
		connection.setDebug(trace);
	}

	/** Port 0 means the protocol's standard port. */
	public abstract void connect(String host, int port, boolean ssl,
			String user, String password) throws IOException, MailException;

	public abstract void disconnect() throws IOException, MailException;

	public abstract int getMessageCount() throws IOException, MailException;

	public abstract String getUid(int index) throws IOException, MailException;

	public abstract int getSize(int index) throws IOException, MailException;

	public abstract MessageHeaders fetchHeader(int index) throws IOException,
			MailException;

	public abstract MessageHeaders fetchMessage(int index) throws IOException,
			MailException;

	public abstract void deleteMessage(int index) throws IOException,
			MailException;

	/**
	 * Header lines go in with insertLine up to the first empty line, the rest with addLine.
	 */
	protected static MessageHeaders toMessage(Vector lines) {
		MessageHeaders message = new MessageHeaders();
		boolean header = true;
		// The first empty line only ends the header and is not passed on. Every line after it,
		// empty ones too, goes to addLine. An input with no empty line is all header.
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (header && line.length() == 0) {
				header = false;
			} else if (header) {
				message.insertLine(line);
			} else {
				message.addLine(line);
			}
		}
		return message;
	}
}
