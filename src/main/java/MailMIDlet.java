/*
 * Runs a small mail client: the constructor builds every screen and shows a main menu, and
 * commandAction then routes every command from every screen, switching screens and calling the
 * store or SMTP client. Loading, refreshing and sending run on worker threads, which reach private
 * state through the static helpers at the end; reading, deleting and fetching for a forward run on
 * the event thread. The store field holds whichever POP3 or IMAP client connectStore last created,
 * and inbox item ids are the message indices assigned in loadInbox.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MailMIDlet extends MIDlet implements CommandListener {

	/**
	 * Display owned by this MIDlet; every screen switch goes through it.
	 */
	private Display display = Display.getDisplay(this);

	/**
	 * Main menu list with marking disabled; the inbox list below keeps marking so rows can be
	 * marked for bulk delete.
	 */
	private MessageListCanvas mainMenu = null;

	private MessageListCanvas inboxList = null;

	private Command exitCommand = null;

	private Command okCommand = null;

	private Command backCommand = null;

	private Command readCommand = null;

	private Command deleteCommand = null;

	private Command refreshCommand = null;

	/**
	 * Mail store client, null until the first inbox load; Read, Delete and Back use it and expect
	 * a connection to have been made.
	 */
	private MailClient store = null;

	/**
	 * Message last composed, read or fetched for forwarding; sendMessage sends whatever this
	 * holds.
	 */
	private MessageHeaders currentMessage = null;

	private ReadMailForm messageView = null;

	private ComposeForm composeForm = null;

	private AddressForm forwardForm = null;

	private SmtpClient smtpClient = null;

	private SettingsForm settingsForm = null;

	private AddressBookScreen addressBookForm = null;

	/**
	 * Creates every screen once; any exception during setup is only printed, which can leave later
	 * fields null.
	 */
	public MailMIDlet() {
		try {
			mainMenu = new MessageListCanvas(display, 0, 1);
			inboxList = new MessageListCanvas(display, 1, 1);
			mainMenu.setMarkEnabled(false);
			okCommand = new Command("Ok", Command.OK, 1);
			backCommand = new Command("Back", Command.BACK, 1);
			exitCommand = new Command("Exit", Command.EXIT, 0);
			readCommand = new Command("Read", Command.SCREEN, 1);
			deleteCommand = new Command("Delete", Command.SCREEN, 1);
			refreshCommand = new Command("Refresh", Command.SCREEN, 1);

			messageView = new ReadMailForm(this);
			composeForm = new ComposeForm(this);
			forwardForm = new AddressForm("Forward", this);
			settingsForm = new SettingsForm(this);
			addressBookForm = new AddressBookScreen(this);
			// Settings are loaded right after the forms exist so later reads of host, user and
			// password see stored values.
			settingsForm.loadSettings();

			mainMenu.addItem(new ListItem("Inbox", 1));
			mainMenu.addItem(new ListItem("Compose", 2));
			mainMenu.addItem(new ListItem("Settings", 3));
			mainMenu.addItem(new ListItem("Address Book", 4));
			mainMenu.addCommand(exitCommand);
			mainMenu.addCommand(okCommand);
			mainMenu.setTitle("Smart Mail");
			inboxList.addCommand(backCommand);
			inboxList.addCommand(readCommand);
			inboxList.addCommand(deleteCommand);
			inboxList.addCommand(refreshCommand);
			inboxList.setTitle("Inbox");
			// The main menu is shown first; startApp adds nothing further.
			display.setCurrent(mainMenu);

			mainMenu.setCommandListener(this);
			inboxList.setCommandListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void commandAction(Command command, Displayable disp) {
		if (command == okCommand) {// show selected screen when Ok is pressed in
									// main menu
			int selected = mainMenu.getSelected();
			if (selected == 0) {
				try {
					// Connecting and loading headers happen off the event thread; the worker
					// clears the busy state once connectStore returns, success or not, since
					// connectStore catches its own errors.
					Thread connector = new Thread() {

						public void run() {
							System.out.println("Loading Inbox...");
							connectInBackground(MailMIDlet.this);
							getInboxList(MailMIDlet.this).setBusy(false);
						}
					};

					connector.start();
					inboxList.setBusy(true);
					display.setCurrent(inboxList);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (selected == 1) {
				display.setCurrent(composeForm);
			} else if (selected == 2) {
				settingsForm.populateForm();
				display.setCurrent(settingsForm);
			} else if (selected == 3) {
				// The address book list is shared with Compose; in management mode it gets Add,
				// Delete, Edit and Back and loses Insert.
				AddressBookScreen.addListCommand(AddressBookScreen.addCommand);
				AddressBookScreen
						.addListCommand(AddressBookScreen.deleteCommand);
				AddressBookScreen.addListCommand(AddressBookScreen.editCommand);
				AddressBookScreen.addListCommand(AddressBookScreen.backCommand);
				AddressBookScreen
						.removeListCommand(AddressBookScreen.insertCommand);
				display.setCurrent(AddressBookScreen.addressList);
			}
		} else if (command == AddressBookScreen.insertCommand) {
			String to = composeForm.getTo();
			if (to.equals(""))
				composeForm.setTo(addressBookForm.getSelectedAddress());
			else
				composeForm.setTo(to + ", "
						+ addressBookForm.getSelectedAddress());
			display.setCurrent(composeForm);

		} else if (command == AddressBookScreen.addCommand) {
			addressBookForm.populateForm(false);
			display.setCurrent(AddressBookScreen.editForm);

		} else if (command == AddressBookScreen.editCommand) {
			addressBookForm.populateForm(true);
			display.setCurrent(AddressBookScreen.editForm);

		} else if (command == AddressBookScreen.deleteCommand) {
			addressBookForm.deleteSelected();
		} else if (command == AddressBookScreen.saveCommand) {
			addressBookForm.saveEntry();
			display.setCurrent(AddressBookScreen.addressList);
		} else if (command == AddressBookScreen.backCommand) {
			// The same Back command sits on both the list and the edit form, so the source screen
			// decides whether to leave the address book or return to its list.
			if (disp == AddressBookScreen.addressList) {
				display.setCurrent(mainMenu);
			} else {
				display.setCurrent(AddressBookScreen.addressList);
			}

		} else if (command == deleteCommand) {
			// First pass deletes each marked message on the server by its item id; a failure for
			// one message is printed and the loop continues.
			int removedCount = 0;
			for (int i = 0, count = inboxList.getCount(); i < count; i++) {
				if (inboxList.isMarked(i)) {
					try {
						int id = inboxList.getItemId(i);
						System.out.println(i + "\t" + id);
						store.deleteMessage(id);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			// Removes from the end so earlier indices stay valid; removing forward from rows 0, 1,
			// 2 would shift row 2 to index 1 and skip it.
			for (int i = inboxList.getCount() - 1; i >= 0; i--) {
				if (inboxList.isMarked(i)) {
					inboxList.removeItem(i);
				}
			}
			inboxList.clearMarks();
			display.setCurrent(inboxList);
		} else if (command == SettingsForm.saveCommand) {
			try {
				// Saving then reloading refreshes the settings used by later connects and sends.
				settingsForm.saveSettings();
				settingsForm.loadSettings();
				display.setCurrent(mainMenu);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (command == SettingsForm.backCommand) {
			display.setCurrent(mainMenu);
		} else if (command == ComposeForm.sendCommand) {
			try {
				// The message is built and sent on a worker thread; the screen returns to the main
				// menu at once, and only an error alert reports the outcome.
				Thread sendThread = new Thread() {

					public void run() {
						setCurrentMessage(MailMIDlet.this, new MessageHeaders(
								getSettingsForm(MailMIDlet.this).getAddress(),
								getComposeForm(MailMIDlet.this).getTo(),
								getComposeForm(MailMIDlet.this).getSubject()));
						// The whole body text becomes a single body line of the message.
						getCurrentMessage(MailMIDlet.this).addLine(
								getComposeForm(MailMIDlet.this).getBody());
						triggerSend(MailMIDlet.this);
					}
				};
				sendThread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			display.setCurrent(mainMenu);
		} else if (command == ComposeForm.addressBookCommand) {
			// Opened from Compose, the list is switched to picking mode: only Insert remains,
			// which copies the selection into the To field.
			display.setCurrent(AddressBookScreen.addressList);
			AddressBookScreen.removeListCommand(AddressBookScreen.addCommand);
			AddressBookScreen
					.removeListCommand(AddressBookScreen.deleteCommand);
			AddressBookScreen.removeListCommand(AddressBookScreen.editCommand);
			AddressBookScreen.removeListCommand(AddressBookScreen.backCommand);
			AddressBookScreen.addListCommand(AddressBookScreen.insertCommand);
		} else if (command == ComposeForm.backCommand) {
			display.setCurrent(mainMenu);
		} else if (command == ComposeForm.resetCommand) {
			composeForm.reset();
		} else if (command == backCommand) {
			// Leaving the inbox clears the list and closes the store connection; the next Inbox
			// selection reconnects.
			try {
				display.setCurrent(mainMenu);
				inboxList.reset();
				store.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (command == readCommand) {
			try {
				inboxList.setBusy(true);
				// Fetches on the event thread, using the selected row's id as the message index.
				currentMessage = store
						.fetchMessage(inboxList.getItemId(inboxList.getSelected()));
				messageView.setFrom(MessageHeaders
						.extractAddress(currentMessage.getHeaderOrDefault(
								"From", "No sender")));
				messageView.setDate(currentMessage.getHeaderOrDefault("Date",
						"No date"));
				messageView.setSubject(currentMessage.getHeaderOrDefault(
						"Subject", "No subject"));
				// Old body content is cleared before showPart appends the new message's parts.
				messageView.clearBody();
				showPart(new MimePart(currentMessage));
				inboxList.setBusy(false);
				display.setCurrent(messageView);
			} catch (Exception ex) {
				inboxList.setBusy(false);
				ex
						.printStackTrace();
			}
		} else if (command == refreshCommand) {
			try {
				// Refresh drops the connection and the rows, then reconnects and reloads on a
				// worker thread like the first load.
				store.disconnect();
				inboxList.reset();
				Thread loaderThread = new Thread() {

					public void run() {
						connectInBackground(MailMIDlet.this);
						getInboxList(MailMIDlet.this).setBusy(false);
					}
				};
				loaderThread.start();
				inboxList.setBusy(true);
				display.setCurrent(inboxList);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (command == ReadMailForm.backCommand) {
			display.setCurrent(inboxList);
		} else if (command == ReadMailForm.replyCommand) {
			display.setCurrent(composeForm);
			// Reply clears the draft and addresses it to the sender shown in the reader; subject
			// and body start empty.
			composeForm.reset();
			composeForm.setTo(messageView.getFrom());
		} else if (command == ReadMailForm.forwardCommand) {
			display.setCurrent(forwardForm);
		} else if (command == AddressForm.sendCommand) {
			try {
				// Forwarding refetches the selected message and rewrites its first To header, or
				// adds one at the end of the header block if none exists; the rest is sent as
				// fetched.
				currentMessage = store
						.fetchMessage(inboxList.getItemId(inboxList.getSelected()));
				int to = currentMessage.findHeader("To");
				if (to == -1)
					currentMessage.insertLine("To: " + forwardForm.getAddress());
				else
					currentMessage.setLine(to, "To: " + forwardForm.getAddress());
				// The worker shows the reader again and then sends the modified currentMessage.
				Thread sendThread = new Thread() {

					public void run() {
						getDisplay(MailMIDlet.this).setCurrent(
								getMessageView(MailMIDlet.this));
						triggerSend(MailMIDlet.this);
					}
				};
				sendThread.start();
			} catch (Exception ex) {
				ex
						.printStackTrace();
			}
		} else if (command == AddressForm.backCommand) {
			display.setCurrent(messageView);
		} else if (command == ReadMailForm.deleteCommand) {
			try {
				int selected = inboxList.getSelected();
				// The server delete runs first; if it throws, the list row is kept.
				store.deleteMessage(inboxList.getItemId(selected));
				inboxList.removeItem(selected);
				display.setCurrent(inboxList);
			} catch (Exception ex) {
				ex
						.printStackTrace();
			}
		} else if (command == exitCommand) {
			destroyApp(true);
		}
	}

	/**
	 * Opens a fresh SMTP connection per message, authenticating with the stored username and
	 * password when SMTP auth is on. Disconnect runs in finally so a failed send still closes the
	 * connection; any error, including a failed connect, is printed and shown as an alert.
	 */
	private void sendMessage() {
		try {
			smtpClient = new SmtpClient("localhost");

			if (settingsForm.isSmtpAuth()) {
				smtpClient.connect(settingsForm.getSmtpHost(), 0, false,
						settingsForm.getUsername(), settingsForm.getPassword());
			} else {
				smtpClient.connect(settingsForm.getSmtpHost());
			}
			try {
				smtpClient.sendMessage(currentMessage);
			} finally {
				smtpClient.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			display.setCurrent(new Alert("Error", ex.toString(), null,
					AlertType.ERROR));
		}
	}

	/**
	 * Walks the MIME tree depth first: parts with children are visited in order and only leaves
	 * are rendered. PNG leaves become images built from the decoded body, leaves with no type or
	 * text/plain are appended as text with a newline before each line, and any other type gets a
	 * placeholder naming it.
	 */
	private void showPart(MimePart part) {
		if (part.getPartCount() == 0) {
			if ("image/png".equals(part.getContentType())) {
				byte[] bytes = part.getDecodedBody();
				messageView.appendImage(Image.createImage(bytes, 0,
						bytes.length));
			} else if (part.getContentType() == null
					|| "text/plain".equals(part.getContentType())) {
				String text = "";
				for (int i = 0; i < part.getLineCount(); i++) {
					text += "\n" + part.getLine(i);
				}
				messageView.appendText(text);
			} else {
				messageView.appendText("\n[Unable to display \""
						+ part.getContentType() + "\" part.]");
			}
		} else {
			for (int j = 0; j < part.getPartCount(); j++) {
				showPart(part.getPart(j));
			}
		}
	}

	public void startApp() throws MIDletStateChangeException {
	}

	/**
	 * notifyDestroyed ends the MIDlet; exceptions from it are ignored and the unconditional flag
	 * is not consulted.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			notifyDestroyed();
		} catch (Exception ex) {
		}
	}

	public void pauseApp() {
	}

	private void loadInbox() throws MailException, IOException {
		StringBuffer sb = new StringBuffer(64);
		for (int i = 0, count = store.getMessageCount(); i < count; i++) {
			String uid = store.getUid(i);
			int size = store.getSize(i);
			System.out.println("[INFO] Message " + i + " has ID \"" + uid
					+ "\" and is " + size + " bytes.");
			MessageHeaders headers = store.fetchHeader(i);
			// The buffer is reused for every row, so it is emptied first.
			sb.setLength(0);
			sb.append(headers.getHeaderOrDefault("Subject", "No subject"));
			sb.append(" (");
			sb.append(MessageHeaders.extractAddress(headers.getHeaderOrDefault(
					"From", "No sender")));
			sb.append(")");
			ListItem item = new ListItem(sb.toString(), i);
			inboxList.addItem(item);
		}
	}

	/**
	 * Creates a new POP3 or IMAP client according to the settings, replacing any previous store,
	 * then connects with the stored host and credentials and loads the inbox. Errors are printed
	 * and shown as an alert rather than thrown, so callers cannot tell failure from success.
	 */
	private void connectStore() {
		System.out.println(settingsForm.isImap());
		if (!settingsForm.isImap()) {
			store = new Pop3Client();
		} else {
			store = new ImapClient();
		}
		try {
			System.out.println(settingsForm.getHost());
			store.setTrace(true);
			store.connect(settingsForm.getHost(), 0, false, settingsForm
					.getUsername(), settingsForm.getPassword());
			loadInbox();
		} catch (Exception ex) {
			ex.printStackTrace();
			display.setCurrent(new Alert("Error", ex.toString(), null,
					AlertType.ERROR));
		}
	}
	/**
	 * These static helpers let the anonymous worker threads in commandAction reach the MIDlet's
	 * private fields and methods.
	 */
	public static void connectInBackground(MailMIDlet midlet) {
		midlet.connectStore();
	}

	public static MessageListCanvas getInboxList(MailMIDlet midlet) {
		return midlet.inboxList;
	}

	public static MessageHeaders setCurrentMessage(MailMIDlet midlet,
			MessageHeaders header) {
		midlet.currentMessage = header;
		return header;
	}

	public static SettingsForm getSettingsForm(MailMIDlet midlet) {
		return midlet.settingsForm;
	}

	public static ComposeForm getComposeForm(MailMIDlet midlet) {
		return midlet.composeForm;
	}

	public static MessageHeaders getCurrentMessage(MailMIDlet midlet) {
		return midlet.currentMessage;
	}

	public static void triggerSend(MailMIDlet midlet) {
		midlet.sendMessage();
	}

	public static ReadMailForm getMessageView(MailMIDlet midlet) {
		return midlet.messageView;
	}

	public static Display getDisplay(MailMIDlet midlet) {
		return midlet.display;
	}
}
