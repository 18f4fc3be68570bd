/*
 * Starts MailMIDlet once in a headless MicroEmulator with an in-memory record store, then drives
 * it through its screens. press calls the MIDlet's command handler with a command found by its
 * label, and key sends key codes through the emulator. The await methods poll until the program's
 * background work shows on screen. Most helpers start from the main menu, titled "Smart Mail", so
 * every test must end there. The mail server uses the standard ports because the program's clients
 * fall back to them when the port is 0.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs MailMIDlet in MicroEmulator headless (once per test JVM) and works it as a user does: by
 * command labels and keys. The mail server listens on the standard ports, which the program uses.
 */
class Phone {

	/**
	 * Ports 25, 110 and 143 are the ones the clients choose for port 0, so setup enters no port.
	 */
	static final ServerSetup[] SERVERS = { new ServerSetup(25, "127.0.0.1", "smtp"),
			new ServerSetup(110, "127.0.0.1", "pop3"), new ServerSetup(143, "127.0.0.1", "imap") };

	static GreenMailExtension mailServer() {
		// alice logs in as "alice" with "secret", the password that inboxWith passes to setup.
		return new GreenMailExtension(SERVERS)
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("alice@example.com", "alice", "secret"));
	}

	/** Sends alice a plain message from bob@example.com through the server's SMTP. */
	static void deliver(String subject, String body) {
		// SERVERS[0] is the SMTP setup.
		GreenMailUtil.sendTextEmail("alice@example.com", "bob@example.com", subject, body, SERVERS[0]);
	}

	/**
	 * Static, so the emulator and the MIDlet outlive each test and are reused by later ones.
	 */
	static MailMIDlet midlet;

	static MailMIDlet start() {
		if (midlet == null) {
			// Runs the emulator in this JVM with the system class loader, so the tests see the
			// same classes and statics as the MIDlet.
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MailMIDlet" });
			// The MIDlet is taken as midlet only once it is current and registered with a context.
			await("MailMIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof MailMIDlet
					&& MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()) != null);
			midlet = (MailMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		awaitTitle("Smart Mail");
		return midlet;
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void await(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails after 10 seconds. The condition is checked before the first
		// sleep, so one that already holds returns at once.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static Displayable awaitTitle(String title) {
		// Also keeps waiting while no screen is current.
		await("screen " + title, () -> current() != null && title.equals(current().getTitle()));
		return current();
	}

	static void press(String label) {
		Displayable screen = current();
		try {
			// getCommands is not public, so it is reached by reflection. The first command with
			// the label is passed to commandAction on the test thread, as if the user chose it.
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			for (Object command : (Vector<?>) getCommands.invoke(screen)) {
				if (((Command) command).getLabel().equals(label)) {
					midlet.commandAction((Command) command, screen);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// Reached only when no command on the screen has the label.
		fail("no command " + label + " on " + screen.getTitle());
	}

	/** Sends a game action's key to the current canvas and waits until it is handled. */
	static void key(int gameAction) {
		MessageListCanvas list = (MessageListCanvas) current();
		int before = list.getSelected();
		boolean marked = list.isMarked(before);
		// The key goes through the emulator's display rather than a direct keyPressed call. The
		// wait needs a visible change: FIRE must toggle the mark, and other actions must move the
		// highlight, so UP at the top times out.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(list.getKeyCode(gameAction));
		if (gameAction == Canvas.FIRE) {
			await("mark to toggle", () -> list.isMarked(before) != marked);
		} else {
			await("highlight to move", () -> list.getSelected() != before);
		}
	}

	/** Highlights the item at position on the current list. */
	static void select(int position) {
		MessageListCanvas list = (MessageListCanvas) current();
		// Moves one key at a time, each waiting for the highlight to change, and stops at the
		// target, so it never presses against either end of the list.
		while (list.getSelected() > position) {
			key(Canvas.UP);
		}
		while (list.getSelected() < position) {
			key(Canvas.DOWN);
		}
	}

	/** From the main menu, opens the item at position with Ok. */
	static void open(int position, String title) {
		awaitTitle("Smart Mail");
		select(position);
		press("Ok");
		awaitTitle(title);
	}

	static void setup(boolean imap, boolean smtpAuth, String password) {
		open(2, "Setup");
		// Fills the setup form by position: the e-mail address, the inbox type (index 1 for IMAP),
		// the inbox host, the user name, the password, the SMTP host and the SMTP login choice
		// (index 1 to log in).
		Form form = (Form) current();
		((TextField) form.get(0)).setString("alice@example.com");
		((ChoiceGroup) form.get(1)).setSelectedIndex(imap ? 1 : 0, true);
		((TextField) form.get(2)).setString("127.0.0.1");
		((TextField) form.get(3)).setString("alice");
		((TextField) form.get(4)).setString(password);
		((TextField) form.get(5)).setString("127.0.0.1");
		((ChoiceGroup) form.get(6)).setSelectedIndex(smtpAuth ? 1 : 0, true);
		press("Save");
		awaitTitle("Smart Mail");
	}

	/** Sets the inbox type, sends alice a message for each subject and opens the inbox. */
	static MessageListCanvas inboxWith(boolean imap, String... subjects) {
		start();
		setup(imap, false, "secret");
		for (String subject : subjects) {
			deliver(subject, subject + " body");
		}
		// Messages are delivered before the inbox opens, so waiting for their count also waits for
		// loading.
		return openInbox(subjects.length);
	}

	/** Opens the inbox from the main menu and waits until it lists count messages. */
	static MessageListCanvas openInbox(int count) {
		open(0, "Inbox");
		MessageListCanvas inbox = (MessageListCanvas) current();
		// Waits for exactly count items.
		await(count + " messages", () -> inbox.getCount() == count);
		return inbox;
	}

	/** The labels the list shows, in order. */
	static List<String> labels(MessageListCanvas list) {
		try {
			// items is private, so it is read by reflection; the labels come back in list order.
			Field items = MessageListCanvas.class.getDeclaredField("items");
			items.setAccessible(true);
			List<String> labels = new ArrayList<>();
			for (Object item : (Vector<?>) items.get(list)) {
				labels.add(((ListItem) item).getLabel());
			}
			return labels;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
