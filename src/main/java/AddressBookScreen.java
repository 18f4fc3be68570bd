/*
 * Shows the stored e-mail addresses in an LCDUI List and edits one at a time in a Form with a
 * single field. Both screens send their commands to the MIDlet passed in. Every change goes to the
 * MessageStore first; refresh then reloads all records and rebuilds the list, so entries and the
 * list rows always share one order and selected() can index one with the other. populateForm must
 * run before saveEntry, because it sets which record a save replaces.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Address book kept in a MessageStore. An address user@host is stored as a ServerAddress split at
 * its last '@'. The statics are set anew for every instance, like ReadMailForm's commands.
 */
public class AddressBookScreen {

	public static List addressList = null;

	public static Form editForm = null;

	public static Command addCommand = null;

	public static Command editCommand = null;

	public static Command deleteCommand = null;

	public static Command backCommand = null;

	public static Command insertCommand = null;

	public static Command saveCommand = null;

	private MessageStore store = new MessageStore("addressbook");

	private TextField addressField = new TextField("E-mail address:", "", 128,
			TextField.EMAILADDR);

	/** The entries shown, in list order. */
	private Vector entries = null;

	/** The entry being edited, or null for a new one. */
	private ServerAddress editing = null;

	/**
	 * The store is opened before refresh reads from it. Add, Edit, Delete and Insert are created
	 * here, but only the form gets commands; the list gets its commands through addListCommand.
	 */
	public AddressBookScreen(MailMIDlet midlet) {
		store.open();
		addressList = new List("Address Book", List.IMPLICIT);
		editForm = new Form("Address");
		editForm.append(addressField);
		addCommand = new Command("Add", Command.SCREEN, 1);
		editCommand = new Command("Edit", Command.SCREEN, 1);
		deleteCommand = new Command("Delete", Command.SCREEN, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		insertCommand = new Command("Insert", Command.SCREEN, 1);
		saveCommand = new Command("Save", Command.SCREEN, 1);
		editForm.addCommand(saveCommand);
		editForm.addCommand(backCommand);
		addressList.setCommandListener(midlet);
		editForm.setCommandListener(midlet);
		refresh();
	}

	public static void addListCommand(Command command) {
		addressList.addCommand(command);
	}

	public static void removeListCommand(Command command) {
		addressList.removeCommand(command);
	}

	public void populateForm(boolean edit) {
		// With edit false, editing is cleared, so the next save adds a new entry and replaces
		// nothing.
		editing = edit ? selected() : null;
		addressField.setString(edit ? format(editing) : "");
	}

	public void saveEntry() {
		if (editing != null) {
			store.deleteEntry(editing.getRecordId());
		}
		String address = addressField.getString();
		int at = address.lastIndexOf('@');
		store.writeEntry(new ServerAddress(address.substring(at + 1), address
				.substring(0, at)));
		refresh();
	}

	public void deleteSelected() {
		store.deleteEntry(selected().getRecordId());
		refresh();
	}

	public String getSelectedAddress() {
		return format(selected());
	}

	private ServerAddress selected() {
		// The list position indexes entries directly; refresh keeps the two in the same order.
		return (ServerAddress) entries.elementAt(addressList.getSelectedIndex());
	}

	/**
	 * Each call replaces entries and rebuilds every row from it, so a list row never refers to a
	 * record from an earlier read.
	 */
	private void refresh() {
		entries = store.readAll();
		addressList.deleteAll();
		for (int i = 0; i < entries.size(); i++) {
			addressList.append(format((ServerAddress) entries.elementAt(i)), null);
		}
	}

	private static String format(ServerAddress entry) {
		return entry.getUser() + "@" + entry.getHost();
	}
}
