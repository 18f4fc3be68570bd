/*
 * Checks that saved settings persist and appear on the Setup screen, and that each main menu item
 * opens its screen and Exit ends the MIDlet. Tests run in the order given by @Order because Exit
 * ends the MIDlet, so the menu test goes last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Start, the main menu's items by position, Settings and Exit (last: it ends the MIDlet). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

	@Test
	@Order(2)
	void mainMenuOpensEachScreenByPositionAndExitLeaves() {
		MailMIDlet midlet = Phone.start();
		MessageListCanvas menu = (MessageListCanvas) Phone.current();
		// Four items: the positions opened below plus one more at position 0.
		assertEquals(4, menu.getCount());
		Phone.open(1, "Write Message");
		Phone.press("Back");
		Phone.open(3, "Address Book");
		Phone.press("Back");
		Phone.open(2, "Setup");
		Phone.press("Back");
		Phone.awaitTitle("Smart Mail");
		Phone.press("Exit");
		// Exit is confirmed once the emulator no longer reports this MIDlet as current.
		Phone.await("the MIDlet to leave", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	@Order(1)
	void savedSettingsComeBackAndShowOnTheSetupScreen() throws Exception {
		MailMIDlet midlet = Phone.start();
		Phone.setup(false, true, "secret");
		SettingsForm settings = MailMIDlet.getSettingsForm(midlet);
		// After loadSettings runs, the getters must still return the values setup entered.
		settings.loadSettings();
		assertEquals("alice@example.com", settings.getAddress());
		assertEquals("127.0.0.1", settings.getHost());
		assertEquals("alice", settings.getUsername());
		assertEquals("secret", settings.getPassword());
		assertEquals("127.0.0.1", settings.getSmtpHost());
		assertFalse(settings.isImap());
		assertTrue(settings.isSmtpAuth());

		// Saving again on the same form flips both flags, and the Setup screen then shows the new
		// password (field 4) and the IMAP choice (index 1).
		Phone.setup(true, false, "other");
		assertTrue(settings.isImap());
		assertFalse(settings.isSmtpAuth());
		Phone.open(2, "Setup");
		Form form = (Form) Phone.current();
		assertEquals("other", ((TextField) form.get(4)).getString());
		assertTrue(((ChoiceGroup) form.get(1)).isSelected(1));
		Phone.press("Back");
	}
}
