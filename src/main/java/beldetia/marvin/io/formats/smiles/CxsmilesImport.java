package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.CDKConverter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.IOException;

/**
 * Reads SMILES, SMARTS and their extended (CXSMILES) forms, one molecule or reaction a line.
 * The text after the SMILES (and after its "|...|" extension) is the molecule's name. The CDK
 * parses the line; a SMILES with stereo is given (new) 2D coordinates, whose wedges keep the
 * stereo.
 */
public class CxsmilesImport extends MolImportModule {

    /**
     * Creates a reaction for a reaction SMILES line and a molecule otherwise.
     */
    public Molecule createMol() {
	try {
	    String line = nextLine();
	    if (line != null) {
		input.putBackLine();
		if (isReaction(line))
		    return new RxnMolecule();
	    }
	} catch (IOException ex) {
	    // readMol reports it
	}
	return new Molecule();
    }

    public boolean readMol(Molecule mol) throws IOException {
	String line = nextLine();
	if (line == null)
	    return false;
	line = line.trim();
	boolean query = input.getFormat() != null && input.getFormat().indexOf("smarts") >= 0;
	SmilesParser sp = new SmilesParser(CDKConverter.getBuilder());
	try {
	    if (isReaction(line)) {
		if (!(mol instanceof RxnMolecule))
		    throw new MolFormatException("Reaction SMILES read into a molecule: " + line);
		IReaction r = sp.parseReactionSmiles(line);
		RxnMolecule rxn = (RxnMolecule) mol;
		add(rxn, r.getReactants().atomContainers(), RxnMolecule.REACTANTS);
		add(rxn, r.getAgents().atomContainers(), RxnMolecule.AGENTS);
		add(rxn, r.getProducts().atomContainers(), RxnMolecule.PRODUCTS);
		String title = r.getProperty("cdk:Title");
		if (title != null && title.length() != 0)
		    rxn.setName(title);
		return true;
	    }
	    IAtomContainer ac;
	    try {
		ac = sp.parseSmiles(line);
	    } catch (CDKException ex) {
		if (!query)
		    throw ex;
		ac = CDKConverter.getBuilder().newAtomContainer();
		if (!Smarts.parse(ac, line))
		    throw new MolFormatException("Bad SMARTS: " + line + ": " + Smarts.getLastErrorMesg());
	    }
	    read(ac, mol);
	    String title = ac.getTitle();
	    if (title != null && title.length() != 0)
		mol.setName(title);
	    return true;
	} catch (CDKException ex) {
	    throw new MolFormatException(ex.getMessage(), ex);
	}
    }

    private static void add(RxnMolecule rxn, Iterable mols, int type) throws CDKException {
	for (Object o : mols) {
	    Molecule m = new Molecule();
	    read((IAtomContainer) o, m);
	    rxn.addComponent(m, type);
	}
    }

    private static void read(IAtomContainer ac, Molecule mol) throws CDKException {
	// the layout gives the wedges that keep the stereo (given coordinates carry no wedges)
	if (ac.stereoElements().iterator().hasNext())
	    new StructureDiagramGenerator().generateCoordinates(ac);
	CDKConverter.fromCDK(ac, mol);
    }

    private String nextLine() throws IOException {
	String line;
	while ((line = input.readLine()) != null) {
	    if (line.trim().length() != 0)
		return line;
	}
	return null;
    }

    /**
     * A reaction SMILES has a '>' outside brackets in its first word.
     */
    static boolean isReaction(String line) {
	line = line.trim();
	int depth = 0;
	for (int i = 0; i < line.length(); ++i) {
	    char c = line.charAt(i);
	    if (c == '[')
		++depth;
	    else if (c == ']')
		--depth;
	    else if (Character.isWhitespace(c))
		return false;
	    else if (c == '>' && depth == 0)
		return true;
	}
	return false;
    }
}
