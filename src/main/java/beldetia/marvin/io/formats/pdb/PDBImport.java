package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads PDB files: the atoms (of the first model), their residues and chains, the HELIX,
 * SHEET and TURN records, the SEQRES counts and the header fields. The molecule gets the atoms
 * and the bonds found from their distances; the whole description is attached to it as a
 * {@link MacroMolecule} under the property key {@link #MACROMOLECULE}.
 */
public class PDBImport extends MolImportModule {
    /** The key of the molecule's property object holding the macromolecule. */
    public static final String MACROMOLECULE = "MacroMolecule";

    static boolean isEnd(String line) {
	return line.startsWith("END") && !line.startsWith("ENDMDL");
    }

    public boolean readMol(Molecule mol) throws IOException {
	MacroMolecule mm = new MacroMolecule(null);
	StringBuffer[] fields = new StringBuffer[6];
	String[] names = {"HEADER", "TITLE", "SOURCE", "KEYWDS", "EXPDTA", "AUTHOR"};
	String id = null;
	boolean any = false, modelDone = false;
	String line;
	while ((line = input.readLine()) != null && !isEnd(line)) {
	    if (line.trim().length() == 0)
		continue;
	    any = true;
	    String rec = (line.length() >= 6 ? line.substring(0, 6) : line).trim();
	    for (int i = 0; i < names.length; ++i) {
		if (rec.equals(names[i]) && line.length() > 10) {
		    if (fields[i] == null)
			fields[i] = new StringBuffer();
		    else
			fields[i].append(' ');
		    fields[i].append(line.substring(10).trim().replaceAll("\\s+", " "));
		}
	    }
	    try {
		if (rec.equals("HEADER") && line.length() >= 66) {
		    id = line.substring(62, 66).trim();
		} else if ((rec.equals("ATOM") || rec.equals("HETATM")) && !modelDone) {
		    readAtom(mm, line, rec.equals("HETATM"));
		} else if (rec.equals("ENDMDL")) {
		    modelDone = true;
		} else if (rec.equals("HELIX")) {
		    mm.addSecondaryStructure(MoleculeIterators.HELIX, "Helix " + col(line, 11, 14).trim(),
			line.charAt(19), intCol(line, 21, 25), col(line, 25, 26).charAt(0), intCol(line, 33, 37), col(line, 37, 38).charAt(0));
		} else if (rec.equals("SHEET")) {
		    mm.addSecondaryStructure(MoleculeIterators.SHEET,
			"Sheet " + col(line, 11, 14).trim() + " " + col(line, 7, 10).trim(),
			line.charAt(21), intCol(line, 22, 26), col(line, 26, 27).charAt(0), intCol(line, 33, 37), col(line, 37, 38).charAt(0));
		} else if (rec.equals("TURN")) {
		    mm.addSecondaryStructure(MoleculeIterators.TURN, "Turn " + col(line, 11, 14).trim(),
			line.charAt(19), intCol(line, 20, 24), col(line, 24, 25).charAt(0), intCol(line, 31, 35), col(line, 35, 36).charAt(0));
		} else if (rec.equals("SEQRES")) {
		    mm.setSequenceResidueCount(line.charAt(11), intCol(line, 13, 17));
		}
	    } catch (RuntimeException ex) {
		throw new MolFormatException("Bad PDB line: " + line);
	    }
	}
	if (!any)
	    return false;
	mm.setHeader(str(fields[0]));
	mm.setTitle(str(fields[1]));
	mm.setSource(str(fields[2]));
	mm.setKeywords(str(fields[3]));
	mm.setExpData(str(fields[4]));
	mm.setAuthor(str(fields[5]));
	mm.setName(id != null && id.length() > 0 ? id : fields[1] != null ? str(fields[1]) : "Macromolecule");
	mm.build();

	MolAtom[] atoms = new MolAtom[mm.getAtomCount()];
	for (int i = 0; i < atoms.length; ++i) {
	    atoms[i] = new MolAtom(MolAtom.numOf(mm.getElement(i)), mm.getX(i), mm.getY(i), mm.getZ(i));
	    mol.add(atoms[i]);
	}
	int[][] bonds = mm.getBonds();
	for (int i = 0; i < bonds.length; ++i)
	    mol.add(new MolBond(atoms[bonds[i][0]], atoms[bonds[i][1]]));
	mol.setDim(3);
	mol.setName(mm.getName());
	mol.setPropertyObject(MACROMOLECULE, mm);
	return true;
    }

    /**
     * Reads an ATOM or HETATM line. Without an element column the element is told by the atom
     * name: a name starting in column 13 has a two-letter element.
     */
    private static void readAtom(MacroMolecule mm, String line, boolean het) {
	String name = col(line, 12, 16);
	String el = col(line, 76, 78).trim();
	if (el.length() == 0) {
	    String n = name.replaceAll("[^A-Za-z]", "");
	    el = (name.charAt(0) != ' ' && het && n.length() > 1) ? n.substring(0, 2) : n.substring(0, 1);
	}
	el = el.substring(0, 1).toUpperCase() + el.substring(1).toLowerCase();
	if (el.equals("D"))
	    el = "H";
	mm.addAtom(name.trim(), col(line, 17, 20).trim(), line.charAt(21), intCol(line, 22, 26), line.charAt(26),
		   Float.parseFloat(col(line, 30, 38).trim()), Float.parseFloat(col(line, 38, 46).trim()),
		   Float.parseFloat(col(line, 46, 54).trim()), floatCol(line, 60, 66), el, het);
    }

    /** Columns from-to (0-based, end excluded), blank-padded past the end of the line. */
    private static String col(String line, int from, int to) {
	StringBuffer sb = new StringBuffer(line);
	while (sb.length() < to)
	    sb.append(' ');
	return sb.substring(from, to);
    }

    private static int intCol(String line, int from, int to) {
	return Integer.parseInt(col(line, from, to).trim());
    }

    private static float floatCol(String line, int from, int to) {
	String s = col(line, from, to).trim();
	return s.length() == 0 ? 0 : Float.parseFloat(s);
    }

    private static String str(StringBuffer sb) {
	return sb == null ? "" : sb.toString();
    }
}
