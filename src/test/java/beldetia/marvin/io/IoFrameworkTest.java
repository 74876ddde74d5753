/*
 * Exercises the input layer that readers rely on: the format registry and content sniffing in
 * MFileFormatUtil and MolInputStream, the PositionedInputStream line reader, the XmlImport
 * tokenizer and RewindableMDocSource. Small in-memory byte streams feed every test. The line
 * reader test depends on call order: only the single line just read can be put back, and
 * getFilePointer then reports the offset before that line. The rewindable source wraps Seq, a
 * sequential source whose documents carry their record number in their name, so each seek can be
 * checked by the name read next.
 */
package beldetia.marvin.io;

import static org.junit.Assert.*;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The format registry, the line reader, the XML tokenizer and the rewindable document source.
 */
public class IoFrameworkTest {

    private static InputStream bytes(String s) throws IOException {
	// Encodes the text as UTF-8, so characters such as the byte order mark arrive as their UTF-8
	// bytes.
	return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }

    @Test
    public void registryFindsModulesByNameAndRecognizesContents() throws Exception {
	// RGF is accepted as an import name and resolves to the MOL format.
	assertEquals(MFileFormat.MOL, MFileFormatUtil.getFormat("RGF", MFileFormat.F_IMPORT));
	assertEquals(MFileFormat.PEPTIDE1_OUT, MFileFormatUtil.getFormat("peptide:1", MFileFormat.F_EXPORT));
	assertSame(MFileFormat.SMARTS, MFileFormat.SMILES.getAssociatedQueryFormat());
	// the name format is export-only: no reader and no importer, not a "class null" error
	assertNull(MFileFormatUtil.getFormat("name", MFileFormat.F_IMPORT));
	assertNull(MFileFormat.NAME.createImportModule());
	assertNull(MFileFormatUtil.createExportModule("nosuchformat"));
	assertEquals("MRV documents", MFileFormat.MRV.getDescription());
	// Each pair is an input head and the format name MolInputStream must guess from it; the cml
	// cases include one with a leading byte order mark, and the two sdf cases show that an SDF
	// record without a closing $$$$ is still recognised as sdf.
	String[][] heads = {{"CCO", "smiles"}, {"C[C@H](N)O |r|", "cxsmiles"}, {"[#6]~[#7]", "smarts"},
			    {"InChI=1S/CH4/h1H4", "inchi"}, {"<?xml version=\"1.0\"?>\n<cml><MDocument/></cml>", "mrv"},
			    {"<cml><molecule/></cml>", "cml"}, {"\uFEFF<cml><molecule/></cml>", "cml"}, {"$RXN\n", "rxn"},
			    {"\n\n\n  1  0  0  0  0  0            999 V2000\nM  END\n", "mol"},
			    {"\n\n\n  1  0  0  0  0  0            999 V2000\n", "sdf"}, // longer than the head
			    {"\n\n\n  1  0  0  0  0  0            999 V2000\nM  END\n$$$$\n", "sdf"}};
	for (int i = 0; i < heads.length; ++i)
	    assertEquals(heads[i][0], heads[i][1], new MolInputStream(bytes(heads[i][0])).getFormat());
	// The BOM is removed before the first line is returned, so the line reads as plain CCO.
	assertEquals("CCO", new MolInputStream(bytes("\uFEFFCCO")).readLine()); // UTF-8 byte order mark skipped
	try {
	    // Construction itself sniffs the content, so text that matches no format fails before any
	    // read.
	    new MolInputStream(bytes("%%% ???"));
	    fail("unrecognizable input accepted");
	} catch (MolFormatException ex) {
	    // expected
	}
	String[] fo = MFileFormatUtil.splitFormatAndOptions("mol:V3");
	assertEquals("V3", fo[1]);
	fo = MFileFormatUtil.splitFormatAndOptions("smiles:u,MULTISET");
	// MULTISET is removed from the option string, leaving only u, and the call returns 1.
	assertEquals(1, MFileFormatUtil.preprocessFormatAndOptions(fo));
	assertEquals("u", fo[1]);
	// A .gz extension is reported as gzip, a format named from the file name rather than guessed
	// from content.
	assertEquals("gzip", MFileFormatUtil.getUnguessableFormat("/tmp/x.gz"));
	assertTrue(MFileFormatUtil.isOutputCleanable("sdf"));
	assertFalse(MFileFormatUtil.isOutputCleanable("smiles"));
    }

    @Test
    public void lineReaderPutsBackOneLineAndStopsSeekingAtTheEnd() throws Exception {
	// Mixed line ends: the first line ends with CR LF and the second with LF only, and the last
	// line has no line end.
	PositionedInputStream is = new PositionedInputStream(bytes("ab\r\ncd\nef"));
	assertEquals("ab", is.readLine());
	assertEquals("cd", is.readLine());
	// Puts back cd, the line just read; a second put back has no line left to return.
	is.putBackLine();
	try {
	    is.putBackLine();
	    fail("second put back");
	} catch (IOException ex) {
	    // only the last line read can be put back
	}
	// After putting back cd the position is 4, the byte count of ab followed by CR LF, which is
	// where cd starts.
	assertEquals(4, is.getFilePointer());
	assertEquals("cd", is.readLine());
	assertEquals("ef", is.readLine());
	assertNull(is.readLine());
	PositionedInputStream js = new PositionedInputStream(bytes("0123456789"));
	// Seeks to byte 4, so the next line starts at the character 4.
	js.seek(4, 0);
	assertEquals("456789", js.readLine());
	try {
	    // A forward seek past the 10 bytes of input raises EOFException rather than stopping
	    // quietly at the end.
	    js.seek(100, 0);
	    fail("seek beyond the end");
	} catch (EOFException ex) {
	    // the forward seek ends at the end of the input
	}
    }

    @Test
    public void lineReaderReadsLittleEndianUtf16() throws Exception {
	byte[] le = "ab\ncd\n".getBytes("UTF-16LE");
	// The charset is given, so the reader decodes two bytes per character.
	assertEquals("ab", new PositionedInputStream(new ByteArrayInputStream(le), "UTF-16LE").readLine());
	// No charset is given here; the leading UTF-16LE byte order mark alone makes the reader decode
	// the rest as UTF-16LE and drop the mark.
	PositionedInputStream bom = new PositionedInputStream(new ByteArrayInputStream("\uFEFFab\ncd\n".getBytes("UTF-16LE")));
	assertEquals("ab", bom.readLine());
	assertEquals("cd", bom.readLine());
    }

    /**
     * Subclass that reaches XmlImport's tokenizer and returns the first element's tag and text
     * joined as tag=text.
     */
    private static class Tags extends XmlImport {
	String first(String xml) throws IOException {
	    initImport(new PositionedInputStream(bytes(xml), "UTF-8"));
	    String tag = readNextTag(null);
	    return tag + "=" + readData(null);
	}
    }

    @Test
    public void xmlTokenizerTakesWideCharactersAndRefusesEmptyInput() throws Exception {
	// The text holds two non-ASCII characters that must come back whole after the XML declaration.
	assertEquals("x=αβ", new Tags().first("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<x>αβ</x>"));
	try {
	    // Input that is only whitespace has no tag, and the tokenizer raises a format error
	    // instead of returning a tag.
	    new Tags().first("  \n");
	    fail("empty XML accepted");
	} catch (MolFormatException ex) {
	    // expected
	}
    }

    /** A sequential source of n one-atom documents. */
    private static class Seq extends MDocSource {
	/**
	 * Number of documents to produce; i counts those produced so far and doubles as the record
	 * count.
	 */
	private final int n;
	private int i;

	Seq(int n) {
	    this.n = n;
	}

	/**
	 * Returns documents named m0 to m(n-1) in order, then null for every later call.
	 */
	public MDocument nextDoc() {
	    if (i >= n)
		return null;
	    Molecule m = new Molecule();
	    m.setName("m" + i++);
	    return new MDocument(m);
	}

	public boolean isEndReached() {
	    return i >= n;
	}

	public int getRecordCount() {
	    return i;
	}
    }

    private static String name(MDocument d) {
	return ((Molecule) d.getMainMoleculeGraph()).getName();
    }

    @Test
    public void rewindableSourceSeeksBothWaysAndStopsAtTheEnd() throws Exception {
	// Wraps a ten-record source; records must be reachable again after the wrapped source has
	// moved past them.
	RewindableMDocSource rs = new RewindableMDocSource(new Seq(10), 3);
	// Seeks alternate forward and backward, so each backward seek must return a record already
	// read from Seq.
	int[] seq = {0, 5, 2, 9, 1, 8, 3};
	for (int k = 0; k < seq.length; ++k) {
	    rs.seekRecord(seq[k], null);
	    assertEquals("m" + seq[k], name(rs.nextDoc()));
	}
	// Seeking to 10, one past the last record, is allowed and leaves nothing to read.
	rs.seekRecord(10, null);
	assertNull(rs.nextDoc());
	assertEquals(10, rs.getRecordCount());
	try {
	    // Record 12 lies beyond the end, so the seek fails with EOFException.
	    rs.seekRecord(12, null);
	    fail("seek beyond the end");
	} catch (EOFException ex) {
	    // expected
	}
    }
}
