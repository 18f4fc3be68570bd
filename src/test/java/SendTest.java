/*
 * Drives the mail MIDlet through the emulator to check sending, SMTP login, reply, reset and
 * forward, while a GreenMail server registered for the class receives the messages. Each test
 * opens screens and presses commands through the Phone helpers, then polls until the server or
 * display reaches the expected state. After each test, awaitQuit waits for any SMTP connection the
 * MIDlet opened to close, so the per-test server is not stopped mid-session.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.microemu.MIDletBridge;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

/** Compose and Send (with and without SMTP auth), Reset, Reply and Forward. */
class SendTest {

	@RegisterExtension
	static GreenMailExtension mail = Phone.mailServer();

	/** The server stops after each test: the phone must have had its QUIT answered by then. */
	@AfterEach
	void awaitQuit() throws ReflectiveOperationException {
		// Both fields are private, so they are read by reflection; if smtpClient is still null,
		// nothing was sent and there is no QUIT to wait for.
		Field client = MailMIDlet.class.getDeclaredField("smtpClient");
		Field connection = SmtpClient.class.getDeclaredField("connection");
		client.setAccessible(true);
		connection.setAccessible(true);
		Object smtp = client.get(Phone.midlet);
		if (smtp != null) {
			MailConnection open = (MailConnection) connection.get(smtp);
			Phone.await("QUIT", () -> !open.isConnected());
		}
	}

	@Test
	void sendReachesEachCommaSeparatedAddress() throws Exception {
		Phone.start();
		Phone.setup(false, false, "secret");
		// Two recipients in one comma-separated field, one with a display name, plus a body line
		// that starts with a dot.
		compose("carol@one.test, Dave <dave@two.test>", "Plans", "Line one\n.dot line\nLine three");
		Phone.press("Send");
		Phone.await("both messages", () -> mail.getReceivedMessages().length == 2);
		for (String domain : new String[] { "one.test", "two.test" }) {
			MimeMessage message = mail.getReceivedMessagesForDomain(domain)[0];
			assertEquals("alice@example.com", message.getFrom()[0].toString());
			assertEquals("Plans", message.getSubject());
			// The leading dot survives the SMTP transfer unchanged, and the newlines typed into
			// the form arrive as CRLF.
			assertEquals("Line one\r\n.dot line\r\nLine three", GreenMailUtil.getBody(message).trim());
		}
	}

	@Test
	void smtpAuthLogsInAndAWrongPasswordIsRefused() throws Exception {
		Phone.start();
		// The arguments follow StartTest: no IMAP, SMTP auth on, and a password the server will
		// reject.
		Phone.setup(false, true, "wrong");
		compose("carol@one.test", "Refused", "no");
		Phone.press("Send");
		Alert refused = (Alert) Phone.awaitTitle("Error");
		// 535 is the SMTP reply code for failed authentication; the alert text is passed as the
		// failure message.
		assertTrue(refused.getString().contains("535"), refused.getString());
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, refused);
		Phone.setup(false, true, "secret");
		compose("carol@one.test", "Accepted", "yes");
		Phone.press("Send");
		Phone.await("the message", () -> mail.getReceivedMessages().length > 0);
		assertEquals("Accepted", mail.getReceivedMessages()[0].getSubject());
		// The pause gives a late duplicate time to arrive, so the count of one shows the refused
		// attempt delivered nothing.
		Thread.sleep(500);
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	void dateHeaderGivesTheOffsetInEffectOnThatDay() {
		TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
		Calendar day = Calendar.getInstance(berlin);
		day.set(2026, Calendar.JANUARY, 15, 12, 0, 0);
		// The same clock time gets +0100 in winter and +0200 in summer, so formatDate must take
		// the offset for that day, not the current one.
		assertTrue(MessageHeaders.formatDate(day, berlin).endsWith("12:00:00 GMT+0100"));
		day.set(Calendar.MONTH, Calendar.JULY);
		assertTrue(MessageHeaders.formatDate(day, berlin).endsWith("12:00:00 GMT+0200"));
	}

	@Test
	void replyAddressesTheSenderAndResetEmptiesCompose() {
		Phone.inboxWith(false, "Question");
		Phone.press("Read");
		Phone.awaitTitle("Read Message");
		Phone.press("Reply");
		Form compose = (Form) Phone.awaitTitle("Write Message");
		// The To field is filled with the sender of the message being read.
		assertEquals("bob@example.com", ((TextField) compose.get(0)).getString());
		((TextField) compose.get(1)).setString("Re: Question");
		Phone.press("Reset");
		// Reset clears all three fields (To, Subject, Body), including the subject just typed.
		for (int i = 0; i < 3; i++) {
			assertEquals("", ((TextField) compose.get(i)).getString());
		}
		Phone.press("Back");
	}

	@Test
	void forwardSendsTheReadMessageToTheTypedAddressAlone() throws Exception {
		Phone.inboxWith(true, "Note");
		Phone.press("Read");
		Phone.awaitTitle("Read Message");
		Phone.press("Forward");
		Form forward = (Form) Phone.awaitTitle("Forward");
		((TextField) forward.get(0)).setString("erin@three.test");
		Phone.press("Send");
		// The forwarded copy is picked out by its domain, not by its position among the received
		// messages.
		Phone.await("the forwarded message", () -> mail.getReceivedMessages().length == 2);
		MimeMessage forwarded = mail.getReceivedMessagesForDomain("three.test")[0];
		assertEquals("Note", forwarded.getSubject());
		assertEquals("Note body", GreenMailUtil.getBody(forwarded).trim());
		Phone.awaitTitle("Read Message");
		Phone.press("Back");
		Phone.awaitTitle("Inbox");
		Phone.press("Back");
	}

	/**
	 * Opens the main menu's second item and fills To, Subject and Body by their positions on the
	 * form.
	 */
	private static void compose(String to, String subject, String body) {
		Phone.open(1, "Write Message");
		Form form = (Form) Phone.current();
		((TextField) form.get(0)).setString(to);
		((TextField) form.get(1)).setString(subject);
		((TextField) form.get(2)).setString(body);
	}
}
