package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.CDKConverter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.SgroupTypes;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes SMILES or SMARTS, one molecule or reaction a line (the exporter ends the line); a
 * reaction is written as SMILES in both. Options:
 * <ul>
 * <li>u: unique SMILES (atoms written in canonical order)
 * <li>a: aromatic form; -a: Kekule form (default: as the bonds are)
 * <li>0: no stereo
 * <li>T:name1:name2...: the named properties follow the SMILES, separated by tabs
 * </ul>
 * The CDK writes the line.
 */
public class SmilesExport extends MolExportModule {
    private boolean unique;
    /** 1: aromatic, -1: Kekule, 0: as the bonds are */
    private int aromatic;
    private boolean noStereo;
    private List fields = new ArrayList();

    public boolean isCleanable() {
	return false;
    }

    protected int parseOption(String param, int idx) {
	char c = param.charAt(idx);
	if (c == 'u') {
	    unique = true;
	    return idx + 1;
	}
	if (c == '0') {
	    noStereo = true;
	    return idx + 1;
	}
	if (c == 'a') {
	    aromatic = 1;
	    return idx + 1;
	}
	if (param.startsWith("-a", idx)) {
	    aromatic = -1;
	    return idx + 2;
	}
	if (c == 'T' && (idx + 1 == param.length() || param.charAt(idx + 1) == ':')) {
	    // every ':'-separated name up to the end or the next ',' is a field
	    int end = param.indexOf(',', idx);
	    if (end < 0)
		end = param.length();
	    String[] names = param.substring(idx + 1, end).split(":");
	    for (int i = 0; i < names.length; ++i)
		if (names[i].length() != 0)
		    fields.add(names[i]);
	    return end;
	}
	return super.parseOption(param, idx);
    }

    /**
     * The CDK flavor of the output.
     */
    protected int flavor(Molecule mol) {
	int f = SmiFlavor.AtomicMass | SmiFlavor.AtomAtomMap;
	if (!noStereo)
	    f |= SmiFlavor.Stereo;
	return f;
    }

    public Object convert(Molecule mol) throws MolExportException {
	mol = SgroupTypes.expanded(mol);
	try {
	    String s;
	    SmilesGenerator sg;
	    if (format.indexOf("smarts") >= 0 && !(mol instanceof RxnMolecule)) {
		s = CDKConverter.toSmarts(mol);
	    } else if (mol instanceof RxnMolecule) {
		RxnMolecule rxn = (RxnMolecule) mol;
		IReaction r = CDKConverter.getBuilder().newInstance(IReaction.class);
		boolean arom = false;
		for (int i = 0; i < rxn.getReactantCount(); ++i)
		    arom |= prepare(r.getReactants(), rxn.getReactant(i));
		for (int i = 0; i < rxn.getAgentCount(); ++i)
		    arom |= prepare(r.getAgents(), rxn.getAgent(i));
		for (int i = 0; i < rxn.getProductCount(); ++i)
		    arom |= prepare(r.getProducts(), rxn.getProduct(i));
		sg = new SmilesGenerator(flavor(mol) | (arom ? SmiFlavor.UseAromaticSymbols : 0));
		s = sg.create(r);
	    } else {
		IAtomContainer ac = unique ? CDKConverter.toCanonicalCDK(mol) : CDKConverter.toCDK(mol);
		boolean arom = setAromaticity(ac);
		sg = new SmilesGenerator(flavor(mol) | (arom ? SmiFlavor.UseAromaticSymbols : 0));
		s = sg.create(ac);
	    }
	    StringBuffer sb = new StringBuffer(s);
	    for (int i = 0; i < fields.size(); ++i) {
		String v = mol.getProperty((String) fields.get(i));
		sb.append('\t').append(v != null ? v : "");
	    }
	    return sb.toString();
	} catch (CDKException ex) {
	    throw new MolExportException("Cannot write " + format + ": " + ex.getMessage(), ex);
	}
    }

    private boolean prepare(org.openscience.cdk.interfaces.IAtomContainerSet set, Molecule m)
	throws CDKException {
	IAtomContainer ac = unique ? CDKConverter.toCanonicalCDK(m) : CDKConverter.toCDK(m);
	boolean arom = setAromaticity(ac);
	set.addAtomContainer(ac);
	return arom;
    }

    /**
     * Applies the aromatic option to a container.
     * @return whether it has aromatic bonds to write as such
     */
    private boolean setAromaticity(IAtomContainer ac) throws CDKException {
	boolean arom = false;
	for (IBond b : ac.bonds())
	    arom |= b.isAromatic();
	if (aromatic < 0 && arom) {
	    Kekulization.kekulize(ac);
	    for (IBond b : ac.bonds())
		b.setIsAromatic(false);
	    for (IAtom a : ac.atoms())
		a.setIsAromatic(false);
	    return false;
	}
	if (aromatic > 0 && !arom) {
	    CDKConverter.applyAromaticity(ac);
	    for (IBond b : ac.bonds())
		arom |= b.isAromatic();
	}
	return arom;
    }
}
