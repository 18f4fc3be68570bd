/*
 * Drives the address book through the emulator as a user would. It checks the list after Add, Edit
 * and Delete, then inserts two entries into the compose form's first field. Entries are compared
 * as sorted sets because the list order comes from the store. The test ends back on the main menu,
 * which Phone.start waits for in the next test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Address book entries (Add, Edit, Delete) and Insert into Compose's To. */
class AddressBookTest {

	@Test
	void addEditDeleteAndInsertIntoTo() {
		Phone.start();
		Phone.open(3, "Address Book");
		save("Add", "carol@one.test");
		save("Add", "dave@two.test");
		select("carol@one.test");
		Phone.press("Edit");
		assertEquals("carol@one.test", field().getString());
		// Edit has already opened the form, so save gets no command. The result check shows the
		// old address replaced rather than kept beside the new one.
		save(null, "carol@four.test");
		assertEquals(new TreeSet<>(Arrays.asList("carol@four.test", "dave@two.test")), entries());
		select("dave@two.test");
		Phone.press("Delete");
		assertEquals(new TreeSet<>(Arrays.asList("carol@four.test")), entries());
		save("Add", "erin@three.test");
		Phone.press("Back");

		Phone.open(1, "Write Message");
		Form compose = (Form) Phone.current();
		// Each pass opens the address book from compose, picks an entry by label and returns. The
		// second insert is joined to the first with ", ".
		for (String address : new String[] { "carol@four.test", "erin@three.test" }) {
			Phone.press("Address Book");
			Phone.awaitTitle("Address Book");
			select(address);
			Phone.press("Insert");
			Phone.awaitTitle("Write Message");
		}
		assertEquals("carol@four.test, erin@three.test", ((TextField) compose.get(0)).getString());
		// Reset and Back leave compose, so later tests find the main menu.
		Phone.press("Reset");
		Phone.press("Back");
	}

	/** From the list, opens the form with command (null when it is open already) and saves address. */
	private static void save(String command, String address) {
		if (command != null) {
			Phone.press(command);
		}
		Phone.awaitTitle("Address");
		field().setString(address);
		Phone.press("Save");
		Phone.awaitTitle("Address Book");
	}

	private static TextField field() {
		// Waits for the form's title, so a command that opens it has finished before the field is
		// read.
		return (TextField) ((Form) Phone.awaitTitle("Address")).get(0);
	}

	private static javax.microedition.lcdui.List list() {
		return (javax.microedition.lcdui.List) Phone.current();
	}

	private static TreeSet<String> entries() {
		TreeSet<String> entries = new TreeSet<>();
		for (int i = 0; i < list().size(); i++) {
			entries.add(list().getString(i));
		}
		return entries;
	}

	/**
	 * Selects by label, not position. A missing address fails and lists the current entries.
	 */
	private static void select(String address) {
		for (int i = 0; i < list().size(); i++) {
			if (list().getString(i).equals(address)) {
				list().setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError(address + " not in " + entries());
	}
}
