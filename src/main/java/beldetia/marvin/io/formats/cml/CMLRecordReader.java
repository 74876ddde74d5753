/*
 * Reads the whole input on the first nextRecord call and cuts it into records with a small tag
 * scanner that tracks only element depth, skipping comments, CDATA, processing instructions and
 * declarations. Each record child of a cml root is returned with the document text up to the end
 * of the root's start tag before it and a closing root tag after it. Later calls hand out the
 * stored records in order, then null.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.LineRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits MRV and CML documents into records. Under a "cml" root each MDocument, molecule or
 * reaction child is a record, given with the document's prolog and root tag around it; a document
 * with another root is one record.
 */
public class CMLRecordReader extends LineRecordReader {
    private List records;
    private int next;

    public CMLRecordReader(InputStream is, String encoding) throws IOException {
	super(is, encoding);
    }

    public String nextRecord() throws IOException {
	if (records == null) {
	    StringBuffer sb = new StringBuffer();
	    String line;
	    while ((line = readLine()) != null)
		sb.append(line).append('\n');
	    records = split(sb.toString());
	}
	// After the last record, every further call gives null.
	return (next < records.size()) ? (String) records.get(next++) : null;
    }

    /**
     * Splits a document into records.
     */
    static List split(String doc) throws MRecordParseException {
	List recs = new ArrayList();
	if (doc.trim().length() == 0)
	    return recs;
	int i = 0;
	int rootEnd = -1;
	String rootName = null;
	int depth = 0;
	int childStart = -1;
	while (i < doc.length()) {
	    int lt = doc.indexOf('<', i);
	    if (lt < 0)
		break;
	    // Comments and CDATA are tested before the general <! case, so their skip runs to their
	    // own end mark and a '>' inside them does not end it.
	    if (doc.startsWith("<!--", lt)) {
		i = end(doc, lt, "-->");
		continue;
	    }
	    if (doc.startsWith("<![CDATA[", lt)) {
		i = end(doc, lt, "]]>");
		continue;
	    }
	    if (doc.startsWith("<?", lt) || doc.startsWith("<!", lt)) {
		i = end(doc, lt, ">");
		continue;
	    }
	    int gt = tagEnd(doc, lt);
	    boolean closing = doc.charAt(lt + 1) == '/';
	    boolean single = doc.charAt(gt - 1) == '/';
	    String name = tagName(doc, lt + (closing ? 2 : 1));
	    i = gt + 1;
	    if (closing) {
		--depth;
		// Returning to depth 1 closes a root child, but only a child marked at its start tag
		// becomes a record. For example, <cml><molecule>..</molecule></cml> gives the prolog and
		// <cml>, then the molecule element, then </cml>.
		if (depth == 1 && childStart >= 0) {
		    recs.add(doc.substring(0, rootEnd) + "\n" + doc.substring(childStart, i)
			+ "\n</" + rootName + ">\n");
		    childStart = -1;
		}
		continue;
	    }
	    if (depth == 0 && rootName == null) {
		rootName = name;
		rootEnd = i;
		String local = name.substring(name.indexOf(':') + 1);
		// The local name drops any namespace prefix, so <x:cml> also splits.
		if (!local.equals("cml") || single) {
		    recs.add(doc);
		    return recs;
		}
	    } else if (depth == 1) {
		String local = name.substring(name.indexOf(':') + 1);
		if (local.equals("MDocument") || local.equals("molecule") || local.equals("reaction")) {
		    if (single)
			recs.add(doc.substring(0, rootEnd) + "\n" + doc.substring(lt, i) + "\n</"
				 + rootName + ">\n");
		    else
			childStart = lt;
		}
	    }
	    if (!single)
		++depth;
	}
	if (rootName == null)
	    throw new MRecordParseException("No XML element in the input");
	if (depth != 0)
	    throw new MRecordParseException("Unclosed <" + rootName + "> element");
	// A cml root without record children gives the whole document as one record.
	if (recs.isEmpty())
	    recs.add(doc);
	return recs;
    }

    private static int end(String doc, int from, String mark) throws MRecordParseException {
	int e = doc.indexOf(mark, from);
	if (e < 0)
	    throw new MRecordParseException("Unexpected end of XML input");
	return e + mark.length();
    }

    /** Finds the '>' that ends a tag, passing over quoted attribute values. */
    private static int tagEnd(String doc, int lt) throws MRecordParseException {
	char quote = 0;
	for (int j = lt + 1; j < doc.length(); ++j) {
	    char c = doc.charAt(j);
	    if (quote != 0) {
		if (c == quote)
		    quote = 0;
	    } else if (c == '"' || c == '\'') {
		quote = c;
	    } else if (c == '>') {
		return j;
	    }
	}
	throw new MRecordParseException("Unexpected end of XML input");
    }

    private static String tagName(String doc, int from) {
	int j = from;
	// Stops at whitespace, '/' or '>', so <molecule/> gives molecule.
	while (j < doc.length() && " \t\r\n/>".indexOf(doc.charAt(j)) < 0)
	    ++j;
	return doc.substring(from, j);
    }
}
