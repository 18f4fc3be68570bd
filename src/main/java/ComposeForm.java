/*
 * Builds the message-writing screen: three text fields for recipient, subject and body, plus Send,
 * Reset, Back and Address Book commands whose events all go to the MailMIDlet passed in. The
 * commands are static so the MIDlet's listener can recognise them by reference, and the getters
 * and setTo let it read the typed values and fill in addresses.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ComposeForm extends Form {
	/**
	 * Recipient input, capped at 128 characters and restricted to e-mail address entry.
	 */
	private TextField toField = new TextField("To:", "", 128, TextField.EMAILADDR);

	private TextField subjectField = new TextField("Subject:", "", 128,
			TextField.ANY);

	/**
	 * Body accepts up to 8192 characters and is later sent as one body line.
	 */
	private TextField bodyField = new TextField("Body:", "", 8192,
			TextField.ANY);

	/**
	 * Static and shared by every instance; MailMIDlet.commandAction compares the incoming command
	 * to these references, and lower priority values come first in the menu.
	 */
	public static Command sendCommand = new Command("Send", Command.SCREEN,
			1);

	public static Command backCommand = new Command("Back", Command.BACK,
			3);

	public static Command resetCommand = new Command("Reset", Command.SCREEN,
			2);
	public static Command addressBookCommand = new Command("Address Book",
			Command.SCREEN, 4);

	public ComposeForm(MailMIDlet midlet) {
		super("Write Message");
		append(toField);
		append(subjectField);
		append(bodyField);
		addCommand(sendCommand);
		addCommand(resetCommand);
		addCommand(backCommand);
		addCommand(addressBookCommand);
		setCommandListener(midlet);
	}

	public String getSubject() {
		return subjectField.getString();
	}

	public String getTo() {
		return toField.getString();
	}

	public String getBody() {
		return bodyField.getString();
	}

	/**
	 * Clears all three fields; used by Reset and before a reply fills in the sender.
	 */
	public void reset() {
		subjectField.setString("");
		bodyField.setString("");
		toField.setString("");
	}

	public void setTo(String str) {
		toField.setString(str);
	}
	
}
