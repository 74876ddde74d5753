package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads peptide sequences, one a line, in one-letter ("ACDG") or three-letter ("Ala-Cys-Asp",
 * "AlaCysAsp") codes of the 20 common L-amino acids, from the N to the C terminus. The chain is
 * built as a SMILES of the residues (free amine and acid ends) and read as such.
 */
public class PeptideImport extends MolImportModule {
    private static final String CODES1 = "ARNDCEQGHILKMFPSTWYV";
    private static final String[] CODES3 = {"Ala", "Arg", "Asn", "Asp", "Cys", "Glu", "Gln", "Gly", "His",
					    "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp",
					    "Tyr", "Val"};
    /** Residue SMILES, each followed directly by the next residue's nitrogen. */
    private static final String[] RESIDUES = {
	"N[C@@H](C)C(=O)", "N[C@@H](CCCNC(=N)N)C(=O)", "N[C@@H](CC(N)=O)C(=O)", "N[C@@H](CC(=O)O)C(=O)",
	"N[C@@H](CS)C(=O)", "N[C@@H](CCC(=O)O)C(=O)", "N[C@@H](CCC(N)=O)C(=O)", "NCC(=O)",
	"N[C@@H](Cc1cnc[nH]1)C(=O)", "N[C@@H]([C@@H](C)CC)C(=O)", "N[C@@H](CC(C)C)C(=O)",
	"N[C@@H](CCCCN)C(=O)", "N[C@@H](CCSC)C(=O)", "N[C@@H](Cc1ccccc1)C(=O)", "N1[C@@H](CCC1)C(=O)",
	"N[C@@H](CO)C(=O)", "N[C@@H]([C@H](O)C)C(=O)", "N[C@@H](Cc1c[nH]c2ccccc12)C(=O)",
	"N[C@@H](Cc1ccc(O)cc1)C(=O)", "N[C@@H](C(C)C)C(=O)"};

    public boolean readMol(Molecule mol) throws IOException {
	String line;
	do {
	    line = input.readLine();
	    if (line == null)
		return false;
	} while (line.trim().length() == 0);
	String seq = line.trim();
	StringBuffer smi = new StringBuffer();
	if (seq.length() >= 3 && (seq.indexOf('-') >= 0
		|| Character.isUpperCase(seq.charAt(0)) && Character.isLowerCase(seq.charAt(1)))) {
	    String s = seq.replace("-", "");
	    for (int i = 0; i < s.length(); i += 3) {
		int k = -1;
		for (int j = 0; j < CODES3.length && i + 3 <= s.length(); ++j)
		    if (CODES3[j].equalsIgnoreCase(s.substring(i, i + 3)))
			k = j;
		if (k < 0)
		    throw new MolFormatException("Unknown amino acid in: " + seq);
		smi.append(RESIDUES[k]);
	    }
	} else {
	    for (int i = 0; i < seq.length(); ++i) {
		int k = CODES1.indexOf(Character.toUpperCase(seq.charAt(i)));
		if (k < 0)
		    throw new MolFormatException("Unknown amino acid \"" + seq.charAt(i) + "\" in: " + seq);
		smi.append(RESIDUES[k]);
	    }
	}
	smi.append("O ").append(seq);
	MolImportModule sm = new CxsmilesImport();
	sm.initMolImport(new MolInputStream(new ByteArrayInputStream(smi.toString().getBytes("UTF-8")), "smiles", "UTF-8"));
	return sm.readMol(mol);
    }
}
