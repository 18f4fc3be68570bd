/*
 * Runs Pop3Client and ImapClient straight against the GreenMail server, without the emulator. It
 * checks line handling the screens cannot show: POP3 dot removal, IMAP literals read by byte
 * count, and the server's error line kept in MailException. Port 0 makes each client use the
 * standard port the server listens on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/** The inbox protocols' rules, through Pop3Client and ImapClient on their own. */
class ProtocolTest {

	@RegisterExtension
	static GreenMailExtension mail = Phone.mailServer();

	@Test
	void pop3RemovesOneLeadingDotFromEachLine() throws Exception {
		// Each body line starts with a dot, so the server sends them stuffed and the client must
		// remove exactly one.
		Phone.deliver("Dots", "..two\r\n.\r\n.one");
		Pop3Client pop3 = new Pop3Client();
		pop3.connect("127.0.0.1", 0, false, "alice", "secret");
		Vector<?> lines = pop3.fetchMessage(0).getLines();
		// Only the last three lines are compared, which skips the headers before the body.
		assertEquals(Arrays.asList("..two", ".", ".one"), lines.subList(lines.size() - 3, lines.size()));
		pop3.disconnect();
	}

	@Test
	void imapReadsLiteralsByTheirByteCount() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom("bob@example.com");
		message.setSubject("Umlauts");
		// With 8bit UTF-8, the literal is longer in bytes than in characters, so counting it as
		// characters would end early.
		message.setText("Gr\u00fc\u00dfe aus K\u00f6ln\nsecond line", "UTF-8");
		message.setHeader("Content-Transfer-Encoding", "8bit");
		mail.getUserManager().getUserByEmail("alice@example.com").deliver(message);
		Phone.deliver("Next", "plain");
		ImapClient imap = new ImapClient();
		imap.connect("127.0.0.1", 0, false, "alice", "secret");
		MessageHeaders first = imap.fetchMessage(0);
		assertEquals("second line", first.getLines().lastElement());
		// The second fetch parses only if the first left the stream at its tagged reply.
		assertEquals("Next", imap.fetchHeader(1).getHeader("Subject"));
		imap.disconnect();
	}

	@Test
	void aWrongPasswordThrowsTheServersLine() {
		MailException pop3 = assertThrows(MailException.class,
				() -> new Pop3Client().connect("127.0.0.1", 0, false, "alice", "wrong"));
		assertTrue(pop3.getMessage().startsWith("-ERR"), pop3.getMessage());
		MailException imap = assertThrows(MailException.class,
				() -> new ImapClient().connect("127.0.0.1", 0, false, "alice", "wrong"));
		// LOGIN is the first tagged command, so a refused login comes back as "A1 NO".
		assertTrue(imap.getMessage().startsWith("A1 NO"), imap.getMessage());
	}
}
