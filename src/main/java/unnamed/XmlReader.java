package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * Small pull parser for ResponseParser. next() moves from tag to tag, returning 2 for a start tag
 * and 3 for an end tag; text, the XML declaration, comments and doctype are skipped, and an empty
 * element gives a start and then an end. Reading past the end of the document throws.
 */
public final class XmlReader
{
	/** name of the current tag */
	public String	name;

	/** attribute count of the current start tag */
	public int		attrCount;

	// name, value, name, value ...
	private Vector	attrs	= new Vector();

	private Reader	in;

	// one character read ahead, -1 when none
	private int		back	= -1;

	// the current start tag was empty, so its end tag comes next
	private boolean	pendingEnd;

	/**
	 * Resets the read-ahead and the pending end, so the reader can be opened again on another
	 * stream.
	 */
	public void open(final InputStream stream, final String enc) throws IOException
	{
		in	= new InputStreamReader(stream, enc);
		back	= -1;
		pendingEnd	= false;
	}

	public int next() throws IOException
	{
		// Attributes belong only to the tag just read, so they are cleared even when a pending end
		// is returned.
		attrs.removeAllElements();
		attrCount	= 0;
		if (pendingEnd)
		{
			pendingEnd	= false;
			return 3;
		}
		int	c;
		while (true)
		{
			// Text between tags is dropped here; only text() keeps it.
			while (read() != '<')
				;
			c	= read();
			if (c == '/')
			{
				name	= readName(read());
				// Consumes the closing '>' and any space before it.
				skipSpace();
				return 3;
			}
			if (c != '?' && c != '!')
				break;
			markup(c, null);
		}
		name	= readName(c);
		while ((c = skipSpace()) != '>')
		{
			if (c == '/')
			{
				skipSpace();
				pendingEnd	= true;
				return 2;
			}
			attrs.addElement(readName(c));
			// Consumes the '=' readName stopped at; the next skipSpace returns the quote that
			// readText reads up to.
			skipSpace();
			attrs.addElement(readText(skipSpace()));
			attrCount++;
		}
		return 2;
	}

	public String attrName(final int i)
	{
		return (String)attrs.elementAt(2 * i);
	}

	public String attrValue(final int i)
	{
		return (String)attrs.elementAt(2 * i + 1);
	}

	/**
	 * Text of the current element, leaving the reader on its end tag; a child element throws.
	 */
	public String text() throws IOException
	{
		if (pendingEnd)
		{
			pendingEnd	= false;
			return "";
		}
		final StringBuffer	sb	= new StringBuffer();
		int	c;
		while (true)
		{
			sb.append(readText('<'));
			c	= read();
			if (c == '/')
			{
				name	= readName(read());
				skipSpace();
				return sb.toString();
			}
			if (c != '?' && c != '!')
				throw new IOException("element in text");
			markup(c, sb);
		}
	}

	/** Skips the current element with its children, leaving the reader on its end tag. */
	public void skip() throws IOException
	{
		// Must be called just after a start tag, which is depth 1; an empty element's pending end
		// counts as its end.
		for (int depth = 1; depth > 0; )
			depth	+= next() == 2 ? 1 : -1;
	}

	private int read() throws IOException
	{
		int	c	= back;
		if (c >= 0)
			back	= -1;
		else
			c	= in.read();
		// End of input is always an error, so every read loop here ends on its character or by
		// throwing.
		if (c < 0)
			throw new IOException("end of document");
		return c;
	}

	private int skipSpace() throws IOException
	{
		int	c;
		while ((c = read()) <= ' ')
			;
		return c;
	}

	private String readName(int c) throws IOException
	{
		final StringBuffer	sb	= new StringBuffer();
		do
			sb.append((char)c);
		while ((c = read()) > ' ' && c != '>' && c != '/' && c != '=');
		// The stop character is pushed back for the caller.
		back	= c;
		return sb.toString();
	}

	// Reads up to the end character, decoding entities; an unknown entity is kept as written.
	private String readText(final int end) throws IOException
	{
		final StringBuffer	sb	= new StringBuffer();
		int	c;
		while ((c = read()) != end)
		{
			if (c != '&')
			{
				sb.append((char)c);
				continue;
			}
			final StringBuffer	e	= new StringBuffer();
			while ((c = read()) != ';' && c != end && c != '<' && c != '&' && c > ' ')
				e.append((char)c);
			final String	s	= e.toString();
			// A reference not closed by ';' is kept as '&' plus its text, and its stop character
			// is read again.
			if (c != ';')
			{
				back	= c;
				sb.append('&').append(s);
			}
			else if (s.equals("amp"))
				sb.append('&');
			else if (s.equals("lt"))
				sb.append('<');
			else if (s.equals("gt"))
				sb.append('>');
			else if (s.equals("quot"))
				sb.append('"');
			else if (s.equals("apos"))
				sb.append('\'');
			else if (s.startsWith("#"))
			{
				// A malformed number throws NumberFormatException, not IOException.
				final int	cp	= s.startsWith("#x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s.substring(1));
				if (cp >= 0x10000)
					sb.append((char)(0xD7C0 + (cp >> 10))).append((char)(0xDC00 | cp & 0x3FF));
				else
					sb.append((char)cp);
			}
			else
				sb.append('&').append(s).append(';');
		}
		return sb.toString();
	}

	// After "<?" or "<!": skips a declaration, doctype or comment; CDATA text goes to sb if given.
	private void markup(int c, final StringBuffer sb) throws IOException
	{
		if (c == '!' && (c = read()) == '-')
			readPast('-', null);
		else if (c == '[')
		{
			// Skips the six characters "CDATA[".
			for (int i = 0; i < 6; i++)
				read();
			readPast(']', sb);
		}
		else
			for (int n = 1; n > 0; )
				if ((c = read()) == '<')
					n++;
				else if (c == '>')
					n--;
	}

	// Reads past two or more c followed by '>', as in "-->" and "]]>".
	private void readPast(final char c, final StringBuffer sb) throws IOException
	{
		int	n	= 0;
		int	ch;
		while ((ch = read()) != '>' || n < 2)
		{
			n	= ch == c ? n + 1 : 0;
			if (sb != null)
				sb.append((char)ch);
		}
		// Drops the two closing c characters collected before '>'.
		if (sb != null)
			sb.setLength(sb.length() - 2);
	}
}
