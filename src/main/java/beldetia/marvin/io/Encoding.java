package beldetia.marvin.io;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * A character encoding as the line readers see it: a Java charset name, the width of one
 * character code in bytes (1 for byte based encodings, 2 for UTF-16) and, for the wide
 * encodings, the byte order (null when it is not fixed by the name).
 */
public class Encoding {
    private final String name;
    private final int wordLength;
    private final ByteOrder order;

    public Encoding(String name, int wordLength, ByteOrder order) {
	this.name = name;
	this.wordLength = wordLength;
	this.order = order;
    }

    /**
     * Gets the encoding of a charset name.
     * @param name charset name or alias, or null
     * @return the encoding, or null for a null, malformed or unsupported name
     */
    public static Encoding forName(String name) {
	if (name == null)
	    return null;
	String cn;
	try {
	    cn = canonicalName(name);
	} catch (IllegalCharsetNameException ex) {
	    return null;
	} catch (UnsupportedCharsetException ex) {
	    return null;
	}
	if (cn.startsWith("UTF-16")) {
	    ByteOrder bo = cn.equals("UTF-16BE") ? ByteOrder.BIG_ENDIAN
		: cn.equals("UTF-16LE") ? ByteOrder.LITTLE_ENDIAN : null;
	    return new Encoding(cn, 2, bo);
	}
	if (cn.startsWith("UTF-32")) {
	    ByteOrder bo = cn.equals("UTF-32LE") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
	    return new Encoding(cn, 4, bo);
	}
	return new Encoding(cn, 1, null);
    }

    /**
     * Gets the canonical Java name of a charset.
     * @exception IllegalCharsetNameException if the name is malformed
     * @exception UnsupportedCharsetException if the charset is not supported
     */
    public static String canonicalName(String name) {
	return Charset.forName(name).name();
    }

    public String name() {
	return name;
    }

    public int wordLength() {
	return wordLength;
    }

    public ByteOrder order() {
	return order;
    }

    public String toString() {
	return name;
    }
}
