/*
 * Checks the inbox against a GreenMail server over both protocols. Messages are delivered through
 * the server's SMTP, then the inbox screen is worked with Phone's commands and keys. Each
 * parameterized test runs once with POP3 and once with IMAP. Deletes are checked twice: at once in
 * the list, and on the server only after Back, when the client disconnects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** Inbox over POP3 and IMAP, Refresh, Read, Delete (marked and from the reading screen), Back. */
class InboxTest {

	/**
	 * Listens on the standard SMTP, POP3 and IMAP ports from Phone.SERVERS, with alice as the
	 * account.
	 */
	@RegisterExtension
	static GreenMailExtension mail = Phone.mailServer();

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void inboxListsEachMessageAndRefreshAddsNewOnes(boolean imap) {
		MessageListCanvas inbox = Phone.inboxWith(imap, "First", "Second");
		// Each label is the subject followed by the sender in brackets.
		assertEquals(Arrays.asList("First (bob@example.com)", "Second (bob@example.com)"), Phone.labels(inbox));

		Phone.deliver("Third", "three");
		Phone.press("Refresh");
		// Refresh loads in the background, so the count is polled rather than read at once.
		Phone.await("refreshed inbox", () -> inbox.getCount() == 3);
		assertEquals("Third (bob@example.com)", Phone.labels(inbox).get(2));
		Phone.press("Back");
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void deleteRemovesMarkedMessagesFromListAndServerAtBack(boolean imap) {
		MessageListCanvas inbox = Phone.inboxWith(imap, "First", "Second", "Third");
		// FIRE marks the highlighted first message. After the move to position 2 it marks the
		// third, leaving "Second" as the only unmarked message.
		Phone.key(Canvas.FIRE);
		Phone.select(2);
		Phone.key(Canvas.FIRE);
		Phone.press("Delete");
		assertEquals(Arrays.asList("Second (bob@example.com)"), Phone.labels(inbox));
		// The server still holds all three, because deletions reach it only when the inbox
		// disconnects.
		assertEquals(3, mail.getReceivedMessages().length);

		Phone.press("Back");
		Phone.await("server to drop two messages", () -> mail.getReceivedMessages().length == 1);
	}

	@Test
	void readShowsHeadersAndEachPartByType() throws Exception {
		Phone.start();
		// IMAP inbox with no SMTP login.
		Phone.setup(true, false, "secret");
		MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
		message.setFrom(new InternetAddress("Bob <bob@example.com>"));
		message.setRecipients(Message.RecipientType.TO, "alice@example.com");
		message.setSubject("Photo");
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Here it is");
		parts.addBodyPart(text);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 3 PNG, sent base64 in its own part, lets the width check prove the image was
		// decoded.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		MimeBodyPart image = new MimeBodyPart();
		image.setContent(png.toByteArray(), "image/png");
		image.setHeader("Content-Transfer-Encoding", "base64");
		parts.addBodyPart(image);
		MimeBodyPart pdf = new MimeBodyPart();
		pdf.setContent(new byte[] { 1, 2 }, "application/pdf");
		parts.addBodyPart(pdf);
		message.setContent(parts);
		message.saveChanges();
		GreenMailUser alice = mail.getUserManager().getUserByEmail("alice@example.com");
		alice.deliver(message);

		// Waits until the inbox lists the one message.
		Phone.openInbox(1);
		Phone.press("Read");
		Form view = (Form) Phone.awaitTitle("Read Message");
		assertEquals("bob@example.com", ((StringItem) view.get(0)).getText());
		assertTrue(((StringItem) view.get(1)).getText().length() > 0);
		assertEquals("Photo", ((StringItem) view.get(2)).getText());
		// Six items: the sender, a second field that must not be empty, the subject, then one item
		// per MIME part in order.
		assertEquals(6, view.size());
		assertTrue(((StringItem) view.get(3)).getText().contains("Here it is"));
		assertEquals(4, ((ImageItem) view.get(4)).getImage().getWidth());
		// The PDF part shows only this notice.
		assertEquals("\n[Unable to display \"application/pdf\" part.]", ((StringItem) view.get(5)).getText());
		Phone.press("Back");
		Phone.awaitTitle("Inbox");
		Phone.press("Back");
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void afterDeletingFromReadingScreenReadOpensTheHighlightedMessage(boolean imap) {
		MessageListCanvas inbox = Phone.inboxWith(imap, "First", "Second", "Third");
		Phone.press("Read");
		Phone.awaitTitle("Read Message");
		// Deleting from the reading screen returns to the inbox, which then lists two messages.
		Phone.press("Delete");
		Phone.awaitTitle("Inbox");
		assertEquals(2, inbox.getCount());
		Phone.press("Read");
		Form view = (Form) Phone.awaitTitle("Read Message");
		// The highlight stayed at position 0, which now holds "Second", so Read opens that message
		// and not the deleted first one.
		assertEquals("Second", ((StringItem) view.get(2)).getText());
		Phone.press("Back");
		Phone.awaitTitle("Inbox");
		Phone.press("Back");
		// Only after Back does the server drop the message, leaving two.
		Phone.await("server to drop the message", () -> mail.getReceivedMessages().length == 2);
	}
}
