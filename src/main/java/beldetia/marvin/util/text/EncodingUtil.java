/*
 * Detects the character encoding named in an XML declaration, escapes and unescapes strings in a
 * C-like backslash form, in JavaScript percent form and as XML character references, and
 * normalizes line breaks. All methods are static and share only the three 256-entry lookup tables,
 * which the static block fills once and escapeXML reads for each char below 256.
 * getEncoding(byte[]) and getBytes both rely on getEncoding(String) to parse the declaration, and
 * eolToUnix relies on findLineSeparator to pick which break to replace.
 */
package beldetia.marvin.util.text;

import beldetia.marvin.io.Encoding;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.StringTokenizer;

public final class EncodingUtil {

	/**
	 * Bit flag for the mode of escape: when set, newlines and carriage returns become backslash-n
	 * and backslash-r instead of staying literal.
	 */
	public static final int ESC_NL = 1;

	/**
	 * Modes for escapeXML; any value other than XML_NAME or XML_ATTR selects the text table.
	 */
	public static final int XML_NAME = 0;
	public static final int XML_TEXT = 1;
	public static final int XML_ATTR = 2;
	
	/**
	 * Indexed by char code below 256; each entry is the string written for that char.
	 */
	private static final String[] XML_NAME_CODES = new String[256];
	private static final String[] XML_ATTR_CODES = new String[256];
	private static final String[] XML_TEXT_CODES = new String[256];

	static {
		for (int i=0; i < 256; i++) {
			// Letters, digits, space and the listed punctuation pass through as they are; every
			// other code below 256 becomes a decimal reference, e.g. '<' (60) gives "&#60;".
			if (i >= 'a' && i <= 'z' ||
					i >= 'A' && i <= 'Z' ||
					i >= '0' && i <= '9' ||
					"!@#$%()[]{}.,:/\\?|-+*^_~= ".indexOf(i) >= 0) {
				XML_ATTR_CODES[i] = "" + (char)i;
			} else {
				XML_ATTR_CODES[i] = "&#" + Integer.toString(i) + ";";
			}
		}
		XML_TEXT_CODES['&'] = "&amp;";
		XML_TEXT_CODES['<'] = "&lt;";
		XML_TEXT_CODES['>'] = "&gt;";
		XML_TEXT_CODES['\"'] = "&quot;";
		XML_TEXT_CODES['\''] = "&apos;";
		System.arraycopy(XML_ATTR_CODES, 0, XML_NAME_CODES, 0, 256);
		System.arraycopy(XML_ATTR_CODES, 0, XML_TEXT_CODES, 0, 256);
		// Only text mode keeps a newline literal; name and attribute mode write it as "&#10;".
		XML_TEXT_CODES['\n'] = "\n";
	}
	
	/**
	 * A byte-order mark in the first two bytes of the array picks UTF-16 with its byte order,
	 * whatever start is; otherwise len bytes from start are read as US-ASCII and their XML
	 * declaration is parsed. Returns null when no declaration or no encoding is found.
	 */
	public static Encoding getEncoding(byte[] ba, int start, int len) {
		int length = ba.length;
		if ((length >= 2) && (ba[0] == (byte) 0xfe) && (ba[1] == (byte) 0xff)) {
			return new Encoding("UTF-16", 2, ByteOrder.BIG_ENDIAN);
		}
		if ((length >= 2) && (ba[0] == (byte) 0xff) && (ba[1] == (byte) 0xfe)) {
			return new Encoding("UTF-16", 2, ByteOrder.LITTLE_ENDIAN);
		}
		String enc;
		try {
			enc = getEncoding(new String(ba, start, len, "US-ASCII"));
		} catch (UnsupportedEncodingException ex1) { //should never occur
			return null;
		}
		if (enc == null) {
			return null;
		}
		return Encoding.forName(enc);
	}

	/**
	 * Needs the trimmed text to begin with "<?xml " in any letter case and to contain "?>", and
	 * looks for encoding= only before that. Example: <?xml version="1.0" encoding='UTF-8'?> gives
	 * the token UTF-8, cut at the first quote or whitespace.
	 */
	public static String getEncoding(String str) {
		str = str.trim();
		String lcStr = str.toLowerCase();
		if (!lcStr.startsWith("<?xml ")) {
			return null;
		}
		int end = lcStr.indexOf("?>");
		if (end < 0) {
			return null;
		}
		str = str.substring(0, end);
		lcStr = lcStr.substring(0, end);
		int start = lcStr.indexOf("encoding=");
		if (start < 0) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(str.substring(start + 9), "\"' \t\n\r");
		String ret;
		if (st.hasMoreTokens()) {
			ret = st.nextToken();
			// If the name is rejected as illegal or unsupported, the raw token is returned
			// unchanged.
			try {
				ret = Encoding.canonicalName(ret);
			} catch (IllegalCharsetNameException ex1) {
			} catch (UnsupportedCharsetException ex2) {
			}
			return ret;
		}
		return null;
	}

	/**
	 * Falls back to the platform default charset when the string declares no encoding.
	 */
	public static byte[] getBytes(String str) throws UnsupportedEncodingException {
		String enc = getEncoding(str);
		return (enc == null) ? str.getBytes() : str.getBytes(enc);
	}

	/*
	 * converts special characters to c-like escape characters
	 * @param str
	 * @return string with special character escapes
	 */
	public static String escape(String str, int mode) {
		StringBuffer buf = new StringBuffer();

		for (int i=0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '\\') {
				buf.append("\\\\");
			} else if (ch == '\n' || ch == '\r') {
				if ((mode & ESC_NL) != 0) {
					buf.append((ch == '\n') ? "\\n" : "\\r");
				} else {
					buf.append(ch);
				}
			} else if (ch != (ch & 0x7f)) {
				buf.append("\\u");
				String hex = "000" + Integer.toString(ch, 16);
				buf.append(hex.substring(hex.length() - 4));
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	/*
	 * strips escape characters and converts special characters
	 * @param str the escaped string
	 */
	public static String unescape(String str) {
		StringBuffer buf = new StringBuffer();

		for (int i=0; i < str.length(); i++) {
			char ch = str.charAt(i);
			// A trailing lone backslash, or one followed by any other letter, is kept as it is.
			if (ch == '\\' && i + 1 < str.length()) {
				char ch1 = str.charAt(i + 1);
				if (ch1 == '\\') {
					buf.append('\\');
					i++;
				} else if (ch1 == 'n') {
					buf.append('\n');
					i++;
				} else if (ch1 == 'r') {
					buf.append('\r');
					i++;
				} else if (ch1 == 'u' && i + 2 <= str.length() - 4) {
					String hex = str.substring(i + 2, i + 6);
					try {
						ch = (char)Integer.parseInt(hex, 16);
						buf.append(ch);
						i += 5;
					} catch (NumberFormatException ex) {
						buf.append(ch);
					}
				} else {
					buf.append(ch);
				}
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}
	
	/*
	 * unescapes strings returned by a javascript escape() function call.
	 *
	 * @param str
	 * the javascript escaped string
	 * @return
	 * the unescaped string
	 */
	public static String unescapeJs(String str) {
		// Only strings carrying the 27-char marker prefix are decoded; other strings, and null,
		// come back unchanged.
		if (str == null || !str.startsWith("@javascript-escape-encoded@")) {
			return str;
		}
		str = str.substring(27);
		StringBuffer buf = new StringBuffer();

		for (int i=0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '%') {
				try {
					// Each % takes the next two hex digits, e.g. "%41" gives 'A'; a bad or
					// truncated sequence makes the whole result null.
					buf.append((char)Integer.parseInt(str.substring(i + 1, i + 3), 16));
					i += 2;
				} catch (NumberFormatException ex) {
					return null;
				} catch (StringIndexOutOfBoundsException ex) {
					return null;
				}
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	public static String escapeXML(String str, int mode) {
		StringBuffer buf = new StringBuffer();
		String[] escChars = (mode == XML_NAME) ? XML_NAME_CODES : XML_TEXT_CODES;
		if (mode == XML_ATTR) {
			escChars = XML_ATTR_CODES;
		}

		for (int i=0; i < str.length(); i++) {
			char ch = str.charAt(i);
			// Code 0 and codes of 256 or above always get a numeric reference, e.g. 8364 gives
			// "&#8364;".
			if (ch > 0 && ch < escChars.length) {
				buf.append(escChars[ch]);
			} else {
				buf.append("&#" + Integer.toString(ch) + ";");
			}
		}
		return buf.toString();
	}

	/**
	 * Returns the first line break found: a CR and LF pair in either order counts as one two-char
	 * separator, e.g. "a\r\nb" gives "\r\n", while "\r\r" gives "\r". Text without any break
	 * yields "\n".
	 */
	public static String findLineSeparator(String str) {
		for (int i=0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '\r' || ch == '\n') {
				if (i < str.length()-1) {
					char next = str.charAt(i+1);
					if ((next == '\r' || next == '\n') && ch != next) {
						return new String(new char[] {ch, next});
					}
				}
				return Character.toString(ch);
			}
		}
		return "\n";
	}

	/**
	 * Only the separator found first is converted; with a two-char separator, lone CRs or LFs
	 * elsewhere are copied unchanged.
	 */
	public static String eolToUnix(String str) {
		String eol = findLineSeparator(str);
		if (eol.length() == 1) {
			if (eol.equals("\n")) {
				return str;
			}
			return str.replace(eol.charAt(0), '\n');
		}

		char[] eolarr = eol.toCharArray();
		StringBuffer buf = new StringBuffer();
		int i=0;
		// Stops one short of the end so the pair check can read i+1; a last char not consumed by a
		// pair is appended after the loop.
		while (i < str.length()-1) {
			char ch = str.charAt(i);
			char chNext = str.charAt(i+1);
			if (eolarr[0] == ch && eolarr[1] == chNext) {
				buf.append('\n');
				i += 2;
			} else {
				buf.append(ch);
				i++;
			}
		}
		if (i < str.length()) {
			buf.append(str.charAt(i));
		}
		return buf.toString();
	}

}
