/*
 * Parses a MIME entity held as a vector of text lines. It unfolds the header block, records the
 * content type, name, transfer encoding and multipart boundary positions, and marks a body line
 * range. Child parts share the parent's line vector and only narrow the range, so no lines are
 * copied. getDecodedBody treats every body line as base64.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class MimePart
{
	private Vector lines;
	private int bodyStart,bodyEnd;
	private String contentType;
	private String name;
	private String transferEncoding;
	private Vector partStarts;

	public MimePart(MessageHeaders headers)
	{
		parseHeaders(headers.getLines(),0,headers.getLines().size());
	}

	private MimePart(MimePart parentPart, int start, int end)
	{
		parseHeaders(parentPart.lines,start,end);
	}

	/**
	 * Unfolds headers from start until an empty line or end: lines that begin with a space or tab
	 * are appended to the previous header. If the first line is already empty, no headers are
	 * read.
	 */
	private void parseHeaders(Vector lines, int start, int end)
	{
		this.lines = lines;
		
		String line = (String)lines.elementAt(start);
		
		while(!line.equals(""))
		{
			start++;
			for(;start < end;start++)
			{
				String nextLine = (String)lines.elementAt(start);
				if(nextLine.startsWith(" ") || nextLine.startsWith("\t"))
					line += nextLine;
				else
					break;
			}
			
			String lineName = MessageHeaders.headerName(line).toLowerCase();
			if(lineName.equals("content-type"))
			{
				String headerValue = MessageHeaders.headerValue(line);
				String[] contentTypeParams = MessageHeaders.splitList(headerValue,';');
				contentType = contentTypeParams[0].toLowerCase();
				for(int i = 1; i < contentTypeParams.length; i++) {
					if (contentType.startsWith("multipart/") && MimePart.getParamName(contentTypeParams[i]).toLowerCase().equals("boundary")) {
						String boundary =
							"--" + MimePart.getParamValue(contentTypeParams[i]);
						partStarts = new Vector();
						// The scan starts just after the Content-Type header and records every
						// line beginning with "--boundary", the closing "--boundary--" line
						// included.
						for(int pos = start; pos < end; pos++) {
							if (lineAt(pos).startsWith(boundary))
								partStarts.addElement(new Integer(pos));
						}
					}
					else if (getParamName(contentTypeParams[i]).toLowerCase().equals("name")) {
						name=getParamValue(contentTypeParams[i]);
					}
				}
			}
			else if(lineName.equals("content-transfer-encoding"))
			{
				transferEncoding = MessageHeaders.headerValue(line);
			}
			
			if(start < end)
			  line = (String)lines.elementAt(start);
			else
				line = "";
		}
		
		
			bodyStart = start;
			bodyEnd = end;
	
	}

	private String lineAt(int pos)
	{
		return (String)lines.elementAt(pos);
	}

	public int getLineCount()
	{
		return bodyEnd - bodyStart;
	}

	public String getLine(int lineNum)
		throws ArrayIndexOutOfBoundsException
	{
		if (lineNum < 0 || lineNum >= bodyEnd - bodyStart)
			throw new ArrayIndexOutOfBoundsException(lineNum);
		return (String)lines.elementAt(bodyStart + lineNum);
	}

	public byte[] getDecodedBody() 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for(int i = 0; i < getLineCount(); i++) {
			String line = getLine(i);
			decodeBase64Line(line, baos);
		}
		return baos.toByteArray();
	}

	public int getPartCount()
	{
		if (partStarts == null)
			return 0;
		// Parts lie between consecutive boundary lines. For example, two opening boundaries and
		// one closing boundary give 3 starts and 2 parts.
		return partStarts.size() - 1;
	}

	public MimePart getPart(int partNum)
	{
		if (partNum < 0 || partNum >= getPartCount())
			throw new ArrayIndexOutOfBoundsException(partNum);
		int start = ((Integer)partStarts.elementAt(partNum)).intValue();
		int end = ((Integer)partStarts.elementAt(partNum + 1)).intValue();
		// The child range begins at the line after its boundary and ends before the next boundary
		// line.
		return new MimePart(this, start + 1, end);
	}

	public String getContentType()
	{
		return contentType;
	}

	public static String getParamName(String param)
	{
		int equalPos = param.indexOf('=');
		if (equalPos == -1)
			return null;
		return param.substring(0, equalPos);
	}

	/**
	 * Takes the text after the first '=', or the whole parameter if there is none, then trims it
	 * and strips one pair of surrounding quotes: ` boundary="xyz"` gives `xyz`.
	 */
	public static String getParamValue(String param)
	{
		int equalPos = param.indexOf('=');
		String value;
		if (equalPos == -1)
			value = param;
		else
			value = param.substring(equalPos + 1);
		value = value.trim();
		
		if (value.length() > 1 && value.charAt(0) == '"'
			&& value.charAt(value.length() - 1) == '"')
			value = value.substring(1, value.length() - 1);

		return value;
	}

	/* Decode Conversion Methods */
	private static int base64Value(char digit)
	{
		
		if (digit >= 'A' && digit <= 'Z')
			return digit - 'A';
		if (digit >= 'a' && digit <= 'z')
			return digit - 'a' + 26;
		if (digit >= '0' && digit <= '9')
			return digit - '0' + 26 + 26;
		switch (digit)
		{
			case '+':
				return 62;
			case '/':
				return 63;
			case '=':
				return 0;
			default:
				throw new RuntimeException("Illegal MIME character '"
					+ digit + "'");
		}
	}
	/**
	 * Whitespace and control characters (up to ' ') are skipped between groups, and each group
	 * must have four characters. For example, "TWE=" gives 19<<18 + 22<<12 + 4<<6 = 0x4D6100 and
	 * writes 0x4D and 0x61, then stops at the '=' in the fourth position.
	 */
	private static void decodeBase64Line(String line,ByteArrayOutputStream baos)
	{
		
		/* Base 64 decode has 3 8-bit chars representing 4 of 6-bit equiv*/	
		int i = 0;
		int lineLen = line.length();
		for(;;)
		{
			while(i < lineLen && line.charAt(i) <= ' ')
				i++;
			
			if(i == lineLen)
				return;
			
			// combine four 6-bit values into one 24-bit word
			int word=(base64Value(line.charAt(i))<<18)
				+ (base64Value(line.charAt(i+1))<<12)
				+ (base64Value(line.charAt(i+2))<<6)
				+ (base64Value(line.charAt(i+3)));
			
			/* write back to output as most sign byte first*/
			baos.write((word>>16) & 0xff);
			if(line.charAt(i+2) == '=')
				break;
			
			baos.write((word>>8) &0xff);
			if(line.charAt(i+3) == '=')
				break;
			
			baos.write(word & 0xff);
			i += 4;
			}

		}
		
		
	}
