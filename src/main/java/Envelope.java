/*
 * Derives a message's sender and full recipient list from its headers. With fromHeaders true the
 * constructor takes the first From value and every To, CC and Bcc value, in that order, matching
 * names without regard to case. With false the sender stays null and the list is empty.
 */
import java.util.Vector;

public class Envelope {

	private MessageHeaders headers;

	private String from;

	private Vector recipients;

	public Envelope(MessageHeaders headers, boolean fromHeaders) {
		this.headers = headers;
		recipients = new Vector();
		if (fromHeaders) {
			from = headers.getHeader("From");
			String[] values = headers.getHeaders("To");
			for (int i = 0; i < values.length; i++) {
				recipients.addElement(values[i]);
			}
			values = headers.getHeaders("CC");
			for (int i = 0; i < values.length; i++) {
				recipients.addElement(values[i]);
			}
			values = headers.getHeaders("Bcc");
			for (int i = 0; i < values.length; i++) {
				recipients.addElement(values[i]);
			}
		}
	}

	public MessageHeaders getHeaders() {
		return headers;
	}

	public String getFrom() {
		return from;
	}

	public int getRecipientCount() {
		return recipients.size();
	}

	/**
	 * Index must lie in [0, getRecipientCount()); anything else throws.
	 */
	public String getRecipient(int index) throws ArrayIndexOutOfBoundsException {
		return (String) recipients.elementAt(index);
	}
}
