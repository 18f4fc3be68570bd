/**
 * Checked exception that carries only a text message and no cause.
 */
public class MailException extends Exception {

	public MailException(String msg) {
		super(msg);
	}
}
