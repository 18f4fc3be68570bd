/*
 * Holds a mail message as one vector of lines: header lines first, then an empty separator line,
 * then body lines, with headerCount marking the separator's position. insertLine adds headers
 * before the separator and addLine appends body lines, so headers and body can be built in any
 * order. Lookups split each header line at its first colon and match names without regard to case;
 * static helpers extract addresses, split lists and format header dates.
 */
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

public class MessageHeaders {

	/**
	 * Invariant: indices below headerCount are headers and the element at headerCount is the empty
	 * separator.
	 */
	private Vector lines = new Vector();

	private int headerCount = 0;

	public MessageHeaders() {
		lines.addElement("");
	}

	/**
	 * Headers end up in the order From, Message-ID, To, Subject, Date; From, To and Subject are
	 * added only when non-null, and the Message-ID includes the sender's bare address when From is
	 * given.
	 */
	public MessageHeaders(String from, String to, String subject) {
		lines.addElement(""); // body marker
		if (from != null) {
			insertLine("From: " + from);
			String address = extractAddress(from);
			insertLine("Message-ID: <" + generateMessageId() + "." + address
					+ ">");
		} else {
			insertLine("Message-ID: <" + generateMessageId() + ">");
		}
		if (to != null) {
			insertLine("To: " + to);
		}
		if (subject != null) {
			insertLine("Subject: " + subject);
		}
		insertLine("Date: "
				+ MessageHeaders.formatDate(Calendar.getInstance(), TimeZone
						.getDefault()));
	}

	/**
	 * Only header indices are accepted; the separator and body lines fall outside this range.
	 */
	public String getLine(int index) throws ArrayIndexOutOfBoundsException {
		if (index < 0 || index >= headerCount) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return (String) lines.elementAt(index);
	}

	public String getName(int index) throws ArrayIndexOutOfBoundsException {
		return headerName(getLine(index));
	}

	public String getValue(int index) throws ArrayIndexOutOfBoundsException {
		return headerValue(getLine(index));
	}

	/**
	 * Lines without a colon have no name and are skipped; returns -1 when no header from
	 * startIndex on matches.
	 */
	public int findHeaderFrom(String name, int startIndex) {
		name = name.toLowerCase();
		for (int i = startIndex; i < headerCount; i++) {
			String headerName = getName(i);
			if (headerName != null && headerName.toLowerCase().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public int findHeader(String name) {
		return findHeaderFrom(name, 0);
	}

	public String getHeader(String name) {
		return getHeaderOrDefault(name, null);
	}

	public String getHeaderOrDefault(String name, String value) {
		int index = findHeader(name);
		if (index == -1) {
			return value;
		} else {
			return getValue(index);
		}
	}

	public String[] getHeaders(String name) {
		Vector values = new Vector();
		// Each search resumes just past the previous match, collecting every value in header
		// order.
		for (int i = findHeader(name); i != -1; i = findHeaderFrom(name, i + 1)) {
			values.addElement(getValue(i));
		}
		String[] array = new String[values.size()];
		for (int i = 0; i < values.size(); i++) {
			array[i] = (String) values.elementAt(i);
		}
		return array;
	}

	public void setLine(int index, String value)
			throws ArrayIndexOutOfBoundsException {
		if (index < 0 || index >= headerCount) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		lines.setElementAt(value, index);
	}

	/**
	 * Inserting at headerCount pushes the separator and body down by one; returns the new header's
	 * index.
	 */
	public int insertLine(String value) {
		lines.insertElementAt(value, headerCount);
		return headerCount++;
	}

	public int getLineCount() {
		return lines.size() - headerCount - 1;
	}

	/**
	 * Returns the body index; e.g. with 2 headers and no body, size 3 becomes 4 and the result is
	 * 4 - 2 - 1 - 1 = 0.
	 */
	public int addLine(String value) {
		lines.addElement(value);
		return getLineCount() - 1;
	}

	public static String extractAddress(String token) {
		int index1 = token.indexOf('<');
		int index2 = token.indexOf('>', index1 + 1);
		if (index1 != -1 && index2 != -1) {
			return token.substring(index1 + 1, index2);
		}
		index1 = token.indexOf('(');
		index2 = token.indexOf(')', index1 + 1);
		if (index1 != -1 && index2 != -1) {
			return token.substring(0, index1).trim();
		}
		index1 = token.indexOf('"');
		index2 = token.indexOf('"', index1 + 1);
		if (index1 != -1 && index2 != -1) {
			return token.substring(0, index1).trim();
		}
		return token;
	}

	private static String padNumber(int number, int digits) {
		String str = Integer.toString(number);
		// Left-pads with zeros; e.g. padNumber(7, 2) takes "0000".substring(1, 2) = "0" and
		// returns "07".
		return "0000".substring(str.length(), digits) + str;
	}

	public static String formatDate(Calendar c, TimeZone tz) {
		final String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
		final String days = "SunMonTueWedThuFriSatSun";
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar numbers Sunday as 1, so subtracting 1 indexes the three-letter day names from
		// 0; months are already 0-based.
		int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		String dateString = days.substring(3 * weekday, 3 * weekday + 3) + ", "
				+ padNumber(day, 2) + " "
				+ months.substring(3 * month, 3 * month + 3) + " "
				+ padNumber(year, 4) + " " + padNumber(hour, 2) + ":"
				+ padNumber(minute, 2) + ":" + padNumber(second, 2);
		if (tz != null) {
			int seconds = tz.getRawOffset() / 1000;
			// When the zone uses daylight saving, the offset for this exact date and time replaces
			// the raw offset.
			if (tz.useDaylightTime()) {
				seconds = tz.getOffset(1, year, month, day, weekday + 1,
						((hour * 60 + minute) * 60 + second) * 1000) / 1000;
			}
			String prefix;
			if (seconds >= 0) {
				prefix = " GMT+";
			} else {
				prefix = " GMT-";
				seconds = -seconds;
			}
			// Offset is written as hours then minutes; e.g. -18000 seconds gives " GMT-" followed
			// by "0500".
			dateString += prefix + padNumber(seconds / 3600, 2)
					+ padNumber((seconds % 3600) / 60, 2);
		}
		return dateString;
	}

	public static String[] splitList(String list, char token) {
		Vector v = new Vector();
		// Appending the separator guarantees the last item is terminated.
		list = list + token;
		for (int i = 0, j = list.length(), k, l; i < j;) {
			k = i;
			// l is 1 inside double quotes, so separators there do not split; e.g. a, "b, c" split
			// on ',' gives a and "b, c" with the quotes kept. Empty pieces are dropped.
			for (l = 0; k < j && (list.charAt(k) != token || l != 0); k++) {
				if (list.charAt(k) == '\"') {
					l = l == 0 ? 1 : 0;
				}
			}
			String value = list.substring(i, k).trim();
			if (value.length() != 0) {
				v.addElement(value);
			}
			i = k + 1;
		}
		String parts[] = new String[v.size()];
		for (int i = 0; i < v.size(); i++) {
			parts[i] = (String) v.elementAt(i);
		}
		return parts;
	}

	public static String headerName(String line) {
		int index = line.indexOf(':');
		if (index == -1) {
			return null;
		} else {
			return line.substring(0, index);
		}
	}

	public static String headerValue(String line) {
		int index = line.indexOf(':');
		String value;
		if (index == -1) {
			value = line;
		} else {
			value = line.substring(index + 1);
		}
		// Strips one pair of surrounding double quotes; e.g. Subject: "Hi" gives Hi.
		value = value.trim();
		if (value.length() > 1 && value.charAt(0) == '\"'
				&& value.charAt(value.length() - 1) == '\"') {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	public static String generateMessageId() {
		long timestamp = System.currentTimeMillis();
		// The ID is the current time and a random number, both in base 36, joined by a dot.
		int randomId = Math.abs(new Random().nextInt());
		return Long.toString(timestamp, 36) + "."
				+ Integer.toString(randomId, 36);
	}

	/**
	 * Returns the live vector, so changes through it alter this object and must keep the separator
	 * invariant.
	 */
	public Vector getLines() {
		return lines;
	}
}
