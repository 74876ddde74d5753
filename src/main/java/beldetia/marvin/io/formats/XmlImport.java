/*
 * Splits XML text, read line by line from a positioned stream, into tokens and tags for subclasses
 * that import molecule formats. initImport must run first: it finds the first non-blank line and,
 * if that line is an XML declaration, consumes it and keeps its text with the encoding value
 * rewritten; otherwise it pushes the line back. nextToken builds tokens through nextToken0 and
 * nextToken00, merges quoted strings, and can copy every consumed raw character into a caller's
 * StringBuffer. readNextTag, readTillNextTag and skipTag work at the tag level on top of it. All
 * methods share the current line, the column, the file offsets, the tag flags and the property
 * table that readTagProperties fills and the getters read.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class XmlImport {

	/**
	 * True for each Latin-1 code that cannot be part of a bare token, meaning anything except
	 * ASCII letters, digits and the listed punctuation. Whitespace, quotes and '>' are therefore
	 * delimiters; '=' and '/' are not.
	 */
	private static final boolean[] NEEDS_CDATA = new boolean[256];

	protected PositionedInputStream inputStream;
	/**
	 * Describe the last tag returned by readNextTag. A closing tag sets only tagClosing; a
	 * self-closing tag sets both.
	 */
	private boolean tagClosing;
	private boolean tagSingle;
	/**
	 * While true, nextToken00 treats '=' as a delimiter, so name="v" splits into name, =, and the
	 * quoted value.
	 */
	private boolean readingTagProperties;
	/**
	 * File pointer taken just before currentLine was read; the offsets below add a column to it.
	 */
	private long currentLineFilePos;
	private long currentTagFilePos;
	private long lastTokenStartPos;
	private int currentColumn;
	private String currentLine;
	private String grabbedHeader;
	private Properties tagProperties = new Properties();

	static {
		for (int i = 0; i < 256; i++)
			NEEDS_CDATA[i] =
				!(i >= 'a' && i <= 'z' || i >= 'A' && i <= 'Z' || i >= '0'
					&& i <= '9' || "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(i)
					>= 0);
	}

	/**
	 * Resets the cursor state. It must be called before any tokenizing, because the other methods
	 * read currentLine and inputStream.
	 */
	protected void initImport(PositionedInputStream inputStream)
		throws IOException {

		this.inputStream = inputStream;
		currentLine = null;
		currentLineFilePos = 0;
		currentColumn = 0;
		lastTokenStartPos = 0;

		String s;

		// Skips blank lines. s keeps a trimmed, lower-cased copy for the test, while currentLine
		// keeps the raw text that the tokenizer reads next.
		for (;;) {
			s = currentLine = readLine();
			if (s == null)
				break;
			s = s.trim().toLowerCase();
			if (s.length() != 0)
				break;
		}
		if (s == null)
			throw new MolFormatException("empty XML input");
		// The declaration is only recognised when a space follows "<?xml" on the first non-blank
		// line.
		if (s.startsWith("<?xml ")) {
			StringBuffer sb = new StringBuffer();

			for (;;) {
				s = nextToken(sb);
				if (s == null)
					break;
				// Since '=' is not a delimiter outside tag properties, encoding= arrives as one
				// token and the quoted value comes as the next token.
				if (s.equalsIgnoreCase("encoding=")) {
					int index = sb.length();

					s = nextToken(sb);
					if (s == null)
						break;
					sb.length();
					// Cuts the raw quoted value from the header text and writes the stream's
					// encoding name instead. For example, with an encoding already set on the
					// stream, encoding='latin1' becomes encoding="" followed by that encoding's
					// name.
					sb.setLength(index);
					sb.append('"');
					// An encoding already chosen on the stream takes precedence over the declared
					// one.
					if (inputStream.getEncoding() == null)
						inputStream.setEncoding(s);
					if (inputStream.getEncoding() == null)
						throw new MolFormatException("unknown encoding: " + s);
					sb.append(inputStream.getEncoding().name());
					sb.append('"');
				}
				// "?>" tokenizes as "?" and then ">", so the loop stops at the end of the
				// declaration.
				if (s.equals(">"))
					break;
			}
			grabbedHeader = sb.toString();
		} else {
			// No declaration: the line goes back to the stream, and the null currentLine makes
			// nextToken0 read it again.
			putBackLine();
			currentLine = null;
			grabbedHeader = null;
		}
	}

	public String getTagProperty(String name) {
		String value = getTagPropertyEscaped(name);
		return value != null ? unescapeString(value) : null;
	}

	/**
	 * Property names are lower-cased both when stored and when looked up, so lookups ignore case.
	 * The value returned here is still escaped.
	 */
	protected String getTagPropertyEscaped(String name) {
		return tagProperties.getProperty(name.toLowerCase());
	}

	/**
	 * Returns null if the property is missing or not an integer.
	 */
	protected Integer getTagPropertyAsInteger(String name) {
		String val = getTagPropertyEscaped(name);
		if (val != null) {
			try {
				if (val.startsWith("+"))
					val = val.substring(1);
				return Integer.valueOf(val);
			} catch (NumberFormatException ex) { // then bad value
			}
		}
		return null;
	}

	/**
	 * Splits on whitespace. For example, "1.5 2 -3" gives {1.5, 2.0, -3.0}, and an empty value
	 * gives a zero-length array.
	 */
	protected double[] getTagPropertyAsDoubleArray(String name)
		throws IOException {

		String val = getTagPropertyEscaped(name);
		if (val != null) {
			StringTokenizer st = new StringTokenizer(val);
			int count = st.countTokens();
			try {
				double[] ret = new double[count];

				for (int i = 0; i < count; ++i)
					ret[i] = Double.valueOf(st.nextToken()).doubleValue();
				return ret;
			} catch (NumberFormatException ex) {
				throw new MolFormatException("invalid number in floating point array");
			}
		}
		return null;
	}

	/**
	 * Copies every property of the current tag, unescaped, into the caller's table and overwrites
	 * entries that have the same name.
	 */
	protected void addTagProperties(Properties properties) {
		Enumeration enumeration = tagProperties.keys();

		while (enumeration.hasMoreElements()) {
			String name = (String)enumeration.nextElement();
			String value = unescapeString(tagProperties.getProperty(name));
			properties.put(name, value);
		}
	}

	protected String getGrabbedHeader() {
		return grabbedHeader;
	}

	protected long getCurrentTagFilePos() {
		return currentTagFilePos;
	}

	public boolean isTagClosing() {
		return tagClosing;
	}

	public boolean isTagSingle() {
		return tagSingle;
	}

	/**
	 * Consumes tags until the closing tag of tagName. Nested opening tags are skipped recursively,
	 * and self-closing tags are passed over. For example, skipping "a" over <b/><c>x</c></a>
	 * returns after </a>. Any other closing tag, or the end of input, throws.
	 */
	protected void skipTag(String tagName, StringBuffer sb)
		throws IOException {

		tagName = tagName.toLowerCase();

		for (;;) {
			String tagName0 = readNextTag(sb);
			if (tagName0 == null)
				break;
			tagName0 = tagName0.toLowerCase();
			if (!isTagClosing())
				skipTag(tagName0, sb);
			else if (!isTagSingle()) {
				if (tagName0.equals(tagName))
					return;
				throw new MolFormatException("unexpected tag closing");
			}
		}
		throw new MolFormatException("unexpected end of file");
	}

	/**
	 * Returns the next tag name without '<' or '</', and sets the flags. Text, comments,
	 * declarations and CDATA sections in between are consumed and discarded.
	 */
	public String readNextTag(StringBuffer sb) throws IOException {
		for (;;) {
			String s = nextToken(sb);
			if (s == null)
				break;
			if (s.equals("<![CDATA[")) {
				readCdata(sb);
				continue;
			}
			if (s.startsWith("<!--")) {
				String t;
				for (;;) {
					t = nextToken(sb);
					if (t == null || t.equals("-->"))
						break;
				}
				continue;
			}
			if (s.startsWith("<!")) {
				String t;
				for (;;) {
					t = nextToken(sb);
					if (t == null || t.equals(">"))
						break;
				}
				continue;
			}
			if (s.startsWith("</")) {
				tagClosing = true;
				tagSingle = false;
				if (!nextToken(sb).equals(">"))
					throw new MolFormatException("'>' expected");
				// Points currentTagFilePos at the first non-whitespace character after the closing
				// '>' on this line, or at the end of the line if there is none.
				currentTagFilePos = currentLineFilePos + currentLine.length();
				for (int i = currentColumn; i < currentLine.length(); ++i) {
					char c = currentLine.charAt(i);
					if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
						currentTagFilePos = currentLineFilePos + i;
						break;
					}
				}
				return s.substring(2);
			}
			if (s.startsWith("<")) {
				currentTagFilePos = lastTokenStartPos;
				s = s.substring(1);
				// Reads the attributes up to '>' or '/>'. A false result, from "/>" or from the
				// end of input, marks the tag as both closing and single.
				boolean propertiesSet = readTagProperties(s, sb);

				tagClosing = !propertiesSet;
				tagSingle = !propertiesSet;
				return s;
			}
		}
		return null;
	}

	/**
	 * Works like readNextTag, except that an opening tag's attributes are not parsed. The rest of
	 * that line goes into sb2, and the flags are not changed.
	 */
	protected String readTillNextTag(StringBuffer sb, StringBuffer sb2) throws IOException {
		for (;;) {
			String s = nextToken(sb);
			if (s == null)
				break;
			if (s.equals("<![CDATA[")) {
				readCdata(sb);
				continue;
			}
			if (s.startsWith("<!--")) {
				String t;
				for (;;) {
					t = nextToken(sb);
					if (t == null || t.equals("-->"))
						break;
				}
				continue;
			}
			if (s.startsWith("<!")) {
				String t;
				for (;;) {
					t = nextToken(sb);
					if (t == null || t.equals(">"))
						break;
				}
				continue;
			}
			if (s.startsWith("</")) {
				tagClosing = true;
				tagSingle = false;
				if (!nextToken(sb).equals(">"))
					throw new MolFormatException("'>' expected");
				currentTagFilePos = currentLineFilePos + currentLine.length();
				for (int i = currentColumn; i < currentLine.length(); ++i) {
					char c = currentLine.charAt(i);
					if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
						currentTagFilePos = currentLineFilePos + i;
						break;
					}
				}
				return s.substring(2);
			}
			if (s.startsWith("<")) {
				currentTagFilePos = lastTokenStartPos;
				s = s.substring(1);

				sb2.append(currentLine.substring(currentColumn));

				return s;
			}
		}
		return null;
	}

	/**
	 * Fills tagProperties with name/value pairs until ">" (returns true) or "/>" (returns false).
	 * For example, <atom id="a1" x="1.0"/> stores id and x and returns false. The values keep
	 * their entity references.
	 */
	protected boolean readTagProperties(String tagName, StringBuffer sb)
		throws IOException {

		tagProperties.clear();
		readingTagProperties = true;
		try {
			for (;;) {
				String s = nextToken(sb);

				if (s == null)
					break;
				if (s.equals(">"))
					return true;
				if (s.equals("/>")) {
					readingTagProperties = false;
					return false;
				}

				String name = s;

				s = nextToken(sb);
				if (s == null || !s.equals("="))
					throw new MolFormatException("Bad <" + tagName + " " + name
						+ "=...> syntax" + ", = missing");

				String value = nextToken(sb);

				if (value == null)
					throw new MolFormatException("Bad <" + tagName + " " + name
						+ "=...> syntax" + ", value missing");
				tagProperties.put(name.toLowerCase(), value);
			}
			return false;
		} finally {
			// Resets the flag even when a syntax error is thrown, so '=' stops being a delimiter.
			readingTagProperties = false;
		}
	}

	/**
	 * Expects the token "</tagName" followed by ">". The name is compared with case, unlike in
	 * skipTag.
	 */
	protected void readClosing(String tagName, StringBuffer sb)
		throws IOException {

		String s = nextToken(sb);

		if (s == null)
			throw new MolFormatException("Premature end of file");
		if (s.startsWith("</")) {
			readKet(tagName, sb);
			if (!s.equals("</" + tagName))
				throw new MolFormatException("Bad <" + tagName + "> closing "
					+ s + ">");
		} else
			throw new MolFormatException("Closing tag expected for <"
				+ tagName + ">" + ", not " + s);
		currentTagFilePos = currentLineFilePos + currentColumn;
	}

	protected void readKet(String tagName, StringBuffer sb)
		throws IOException {

		String s = nextToken(sb);

		if (s == null)
			throw new MolFormatException("Premature end of file");
		if (!s.equals(">"))
			throw new MolFormatException("Bad <" + tagName + "> closing");
	}

	/**
	 * Returns one token of text, or the decoded content of a CDATA section. Plain text therefore
	 * ends at the first whitespace.
	 */
	protected String readData(StringBuffer sb) throws IOException {
		// a tag (other than a CDATA section) right at the cursor means no data
		if (currentColumn >= currentLine.length()
			|| currentLine.charAt(currentColumn) != '<'
			|| currentLine.length() >= currentColumn + 9
			&& currentLine.substring(currentColumn,
			currentColumn + 9).equals("<![CDATA[")) {

			String data = nextToken(sb);

			if (data.equals("<![CDATA["))
				data = readCdata(sb);
			return EncodingUtil.unescape(data);
		}
		return "";
	}

	/**
	 * A quote token starts a string. Pieces read in quoted mode are joined until the matching
	 * quote, so the string keeps its whitespace and the other kind of quote, and it can cross
	 * lines. Empty pieces at the end of a line are skipped.
	 */
	protected String nextToken(StringBuffer sb) throws IOException {
		for (;;) {
			String s = nextToken0(false, sb);

			if (s == null)
				return null;
			if (s.equals("\"")) {
				StringBuffer tmp = new StringBuffer();

				for (;;) {
					s = nextToken0(true, sb);
					if (s == null || s.equals("\""))
						break;
					tmp.append(s);
				}
				return tmp.toString();
			}
			if (s.equals("'")) {
				StringBuffer tmp = new StringBuffer();

				for (;;) {
					s = nextToken0(true, sb);
					if (s == null || s.equals("'"))
						break;
					tmp.append(s);
				}
				return tmp.toString();
			}
			if (s.length() != 0)
				return s;
		}
	}

	private String nextToken0(boolean quoted, StringBuffer sb)
		throws IOException {
		// Reads a new line when the current one is used up. The added "\n" makes every line end
		// with a delimiter.
		if (currentLine == null || currentColumn >= currentLine.length()) {
			currentColumn = 0;
			currentLineFilePos = inputStream.getFilePointer();
			currentLine = readLine();
			if (currentLine == null)
				return null;
			currentLine = new StringBuffer().append(currentLine).append("\n").toString();
		}

		int index = currentColumn;
		String result = nextToken00(quoted);

		// Copies exactly the raw characters this token consumed, whitespace included.
		if (sb != null)
			sb.append(currentLine.substring(index, currentColumn));
		return result;
	}

	private String nextToken00(boolean quoted) throws IOException {
		StringBuffer sb = new StringBuffer();

		while (currentColumn < currentLine.length()) {
			char c = currentLine.charAt(currentColumn);
			currentColumn++;

			// In quoted mode only quote characters end a piece. A quote that stands alone is
			// returned as its own token so that nextToken can match it.
			if (quoted) {
				if (c == '"') {
					if (sb.length() == 0) {
						lastTokenStartPos =
							currentLineFilePos + currentColumn - 1;
						return "\"";
					}
					currentColumn--;
					return sb.toString();
				}
				if (c == '\'') {
					if (sb.length() == 0) {
						lastTokenStartPos =	currentLineFilePos + currentColumn - 1;
						return "'";
					}
					currentColumn--;
					return sb.toString();
				}
				if (sb.length() == 0)
					lastTokenStartPos = currentLineFilePos + currentColumn - 1;
				// Entity references such as "&amp;" are kept whole and raw, so decoding is left to
				// unescapeString or EncodingUtil.
				if (c == '&') {
					int n = currentLine.indexOf(';', currentColumn);

					if (n >= currentColumn) {
						String str = currentLine.substring(currentColumn - 1, n + 1);

						sb.append(str);
						currentColumn = n + 1;
					} else
						sb.append(c);
				} else
					sb.append(c);
				continue;
			}
			if (c == '&') {
				int n = currentLine.indexOf(';', currentColumn);

				if (n >= currentColumn) {
					String str =
						currentLine.substring(currentColumn - 1, n + 1);

					sb.append(str);
					currentColumn = n + 1;
				} else
					sb.append(c);
				continue;
			}

			if (c == '<') {
				String s = currentLine;
				int cc = currentColumn;

				// "<![CDATA[" is returned as one token. The data that follows is read by readCdata
				// and not tokenized.
				if (s.length() > cc + 7 && s.charAt(cc + 0) == '!'
					&& s.charAt(cc + 1) == '[' && s.charAt(cc + 2) == 'C'
					&& s.charAt(cc + 3) == 'D' && s.charAt(cc + 4) == 'A'
					&& s.charAt(cc + 5) == 'T' && s.charAt(cc + 6) == 'A'
					&& s.charAt(cc + 7) == '[') {

					currentColumn += 8;
					return "<![CDATA[";
				}
				// '<' starts a token, so "<molecule" is one token. A '<' in the middle of a token
				// ends that token and is read again on the next call.
				if (sb.length() == 0) {
					lastTokenStartPos = currentLineFilePos + currentColumn - 1;
					sb.append(c);
				} else {
					currentColumn--;
					return sb.toString();
				}
				continue;
			}

			// Splits comment ends. "--" followed by '>' returns "-->", and "abc--" followed by '>'
			// returns "abc" and backs up three characters so that "-->" comes next.
			if (c == '>' && sb.toString().endsWith("--")) {
				if (sb.length() == 2) {
					sb.append(c);
					return sb.toString();
				}
				currentColumn -= 3;
				return sb.toString().substring(0, sb.length() - 2);
			}

			if (c == '>' && sb.length() == 1 && sb.charAt(0) == '/') {
				sb.append(c);
				return sb.toString();
			}

			// Whitespace ends or skips a token. Any other delimiter is returned alone, or, if it
			// comes after a token, is pushed back for the next call.
			if (c < 256 && NEEDS_CDATA[c] || c == '=' && readingTagProperties) {
				if (" \t\n".indexOf(c) >= 0) {
					if (sb.length() != 0)
						return sb.toString();
					continue;
				}
				if (sb.length() == 0) {
					lastTokenStartPos = currentLineFilePos + currentColumn - 1;
					return String.valueOf(c);
				}
				currentColumn--;
				// For "name/>", this returns "name" and backs up over the '/', so the next call
				// returns "/>".
				if (c == '>' && sb.charAt(sb.length() - 1) == '/') {
					sb.deleteCharAt(sb.length() - 1);
					currentColumn--;
				}
				return sb.toString();
			}
			if (sb.length() == 0)
				lastTokenStartPos = currentLineFilePos + currentColumn - 1;
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Decodes decimal references and the three named entities in xmlEscapedChars. Any other '&'
	 * sequence is copied unchanged. For example, "a&#65;&lt;" gives "aA<".
	 */
	protected static String unescapeString(String s) {
		if (s.indexOf('&') < 0)
			return s;

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				int n = s.indexOf(';', i + 1);

				if (n >= 0) {
					// Only decimal references are decoded. "&#x41;" fails to parse and its '&' is
					// kept literally.
					if (s.charAt(i + 1) == '#') {
						try {
							sb.append((char) Integer.parseInt(s.substring(i
								+ 2, n)));
							i = n;
						} catch (NumberFormatException ex) {
							sb.append(c);
						}
					} else {
						String str = s.substring(i, n + 1);
						String val = xmlEscapedChars.getProperty(str);
						if (val != null) {
							sb.append(val);
							// This skips to the ';' because the loop's i++ adds one: "&amp;" gives
							// i += 4, then i++ moves past the 5 characters.
							i += str.length() - val.length();
						} else
							sb.append(c);
					}
				} else
					sb.append(c);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	protected String readLine() throws IOException {
		return inputStream.readLine();
	}

	protected void putBackLine() throws IOException {
		if (inputStream != null)
			inputStream.putBackLine();
		else
			throw new IOException("cannot put line back into closed input stream");
	}

    /**
     * Called after "<![CDATA[" has been consumed. It collects text up to "]]>" across lines,
     * including each line's "\n", and leaves the cursor after the marker. At the end of input it
     * returns what was gathered.
     */
    private String readCdata(StringBuffer sb) throws IOException {
        int index = currentColumn;
        StringBuffer bb = new StringBuffer();

        outer:
        for (;;) {
            int n = currentLine.indexOf("]]>", currentColumn);

            if (n >= 0) {
                bb.append(currentLine.substring(currentColumn, n));
                currentColumn = n + 3;
                // "]]&gt;" after the end marker continues the data, optionally in a new CDATA section
                for (;;) {
                    // Each "]]&gt;" right after an end marker adds a literal "]]>" to the data. A
                    // following "<![CDATA[" reopens the section; otherwise the data ends there.
                    if (currentLine.length() < currentColumn + 6 || !currentLine.substring(currentColumn, currentColumn + 6).equals("]]&gt;")) {
                        if (sb != null) {
                            sb.append(currentLine.substring(index, currentColumn));
                        }
                        return bb.toString();
                    }
                    bb.append("]]>");
                    currentColumn += 6;
                    if (currentLine.length() >= currentColumn + 9 && currentLine.substring(currentColumn, currentColumn + 9).equals("<![CDATA[")) {
                        currentColumn += 9;
                        continue outer;
                    }
                }
            }
            bb.append(currentLine.substring(currentColumn));
            if (sb != null) {
                sb.append(currentLine.substring(index));
                // Continuation lines are copied from column 0.
                index = 0;
            }
            currentLineFilePos = inputStream.getFilePointer();
            currentLine = readLine();
            if (currentLine == null)
                break;
            currentLine = new StringBuffer().append(currentLine).append("\n").toString();
            currentColumn = 0;
        }
        return bb.toString();
    }

	/**
	 * Maps each named entity, with '&' and ';' included, to its character for unescapeString.
	 */
	private static final Properties xmlEscapedChars = new Properties();
	static {
		xmlEscapedChars.put("&gt;", ">");
		xmlEscapedChars.put("&lt;", "<");
		xmlEscapedChars.put("&amp;", "&");
	}
}
