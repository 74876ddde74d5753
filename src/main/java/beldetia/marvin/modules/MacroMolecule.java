/*
 * Holds the atoms, residues, chains and secondary structure ranges of one macromolecule, filled by
 * addAtom, addSecondaryStructure and setSequenceResidueCount, then partitioned by build(). build()
 * groups atom indices into Protein or NucleicAcid chains, per-residue HeteroComponent ligands and
 * one Water component; it marks secondary structure on protein atoms and collects distance-based
 * bonds. Every component, iterator and secondary structure element stores indices into the shared
 * atoms list and reads coordinates and flags back through its MacroMolecule. The components and
 * bonds are only filled after build(), so add all atoms and ranges first.
 */
package beldetia.marvin.modules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A macromolecule as a PDB file describes it: header fields, atoms with their residues and
 * chains, and secondary structure ranges. After the atoms and ranges are added, {@link #build()}
 * splits the atoms into components: one protein or nucleic acid per chain, one ligand per
 * hetero residue, and the water.
 */
public class MacroMolecule implements MoleculeIterators.AtomPropertyInterface {
    /**
     * Position in this list plus one is an atom's residueType: 0 for an unknown name, 1 to 20 for
     * the amino acids listed first, 21 to 30 for the nucleotides (for example "GLY" gives 8 and
     * "DA" gives 26).
     */
    private static final List<String> RESIDUES = Arrays.asList(
        "ALA", "ARG", "ASN", "ASP", "CYS", "GLN", "GLU", "GLY", "HIS", "ILE",
        "LEU", "LYS", "MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL",
        "A", "C", "G", "U", "T", "DA", "DC", "DG", "DT", "DU");
    /**
     * Highest residueType that counts as an amino acid; build() treats anything above it as
     * nucleic.
     */
    private static final int AMINO_ACIDS = 20;
    /**
     * Water is recognised by residue name alone, so a water residue joins the Water component
     * whether it came as ATOM or HETATM.
     */
    private static final List<String> WATER = Arrays.asList("HOH", "WAT", "DOD", "H2O");

    private String name, header, title, source, keywords, expData, author;

    /**
     * Index in this list is the atom id used by every component, bond, iterator and element.
     */
    private final List<Atom> atoms = new ArrayList<Atom>();
    private final List<Range> ranges = new ArrayList<Range>();
    /**
     * Chain id to SEQRES residue count; build() falls back to the observed residue count for
     * chains missing here.
     */
    private final Map<Character, Integer> sequenceCounts = new LinkedHashMap<Character, Integer>();
    /**
     * Empty until build() runs; getIterator() hands out a view of this same list.
     */
    private final List<Component> components = new ArrayList<Component>();
    /**
     * Empty, not null, before build().
     */
    private int[][] bonds = new int[0][];

    private static class Atom {
        String name, resName, element;
        char chain, iCode;
        int resSeq, residueType;
        float x, y, z, bfactor;
        boolean het;
        /**
         * Stays COIL unless markSecondaryStructure finds the atom's residue inside a range of its
         * chain.
         */
        int ssType = MoleculeIterators.COIL;
    }

    /** A secondary structure range read from a HELIX, SHEET or TURN record. */
    private static class Range {
        int type;
        String label;
        char chain, iCode1, iCode2;
        int seq1, seq2;
    }

    public MacroMolecule(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String getHeader() { return header; }
    public String getTitle() { return title; }
    public String getSource() { return source; }
    public String getKeywords() { return keywords; }
    public String getExpData() { return expData; }
    public String getAuthor() { return author; }

    public void setName(String s) { name = s; }
    public void setHeader(String s) { header = s; }
    public void setTitle(String s) { title = s; }
    public void setSource(String s) { source = s; }
    public void setKeywords(String s) { keywords = s; }
    public void setExpData(String s) { expData = s; }
    public void setAuthor(String s) { author = s; }

    /**
     * Adds an atom.
     * @return its index
     */
    public int addAtom(String atomName, String resName, char chain, int resSeq, char iCode,
                       float x, float y, float z, float bfactor, String element, boolean het) {
        Atom a = new Atom();
        a.name = atomName;
        a.resName = resName;
        a.chain = chain;
        a.resSeq = resSeq;
        a.iCode = iCode;
        a.x = x;
        a.y = y;
        a.z = z;
        a.bfactor = bfactor;
        a.element = element;
        a.het = het;
        // indexOf returns -1 for an unknown name, which the +1 turns into type 0.
        a.residueType = RESIDUES.indexOf(resName) + 1;
        atoms.add(a);
        // Atoms are appended only, so the returned index stays valid for later calls.
        return atoms.size() - 1;
    }

    /**
     * Adds a secondary structure range, from residue seq1 to residue seq2 of a chain.
     * @param type {@link MoleculeIterators#HELIX}, SHEET or TURN
     */
    public void addSecondaryStructure(int type, String label, char chain, int seq1, char iCode1,
                                      int seq2, char iCode2) {
        Range r = new Range();
        r.type = type;
        r.label = label;
        r.chain = chain;
        r.seq1 = seq1;
        r.iCode1 = iCode1;
        r.seq2 = seq2;
        r.iCode2 = iCode2;
        // Ranges are only stored here; they take effect on atoms when build() calls
        // markSecondaryStructure.
        ranges.add(r);
    }

    /** Sets the residue count of a chain's sequence (SEQRES). */
    public void setSequenceResidueCount(char chain, int n) {
        // A repeated call for the same chain replaces the earlier count.
        sequenceCounts.put(chain, n);
    }

    public int getAtomCount() { return atoms.size(); }
    public float getX(int i) { return atoms.get(i).x; }
    public float getY(int i) { return atoms.get(i).y; }
    public float getZ(int i) { return atoms.get(i).z; }
    public String getElement(int i) { return atoms.get(i).element; }

    /** The bonds as atom index pairs; set by {@link #build()}. */
    public int[][] getBonds() { return bonds; }

    public int getResidueTypeId(int atom) { return atoms.get(atom).residueType; }
    public int getSecondaryStructureType(int atom) { return atoms.get(atom).ssType; }
    public float getBFactor(int atom) { return atoms.get(atom).bfactor; }

    /**
     * The iterator reads the live components list, so it is empty before build().
     */
    public ComponentIterator getIterator() {
        return new ComponentIterator(components);
    }

    /**
     * Two atoms share a residue only when chain, residue number, insertion code and residue name
     * all match.
     */
    boolean sameResidue(int a, int b) {
        Atom x = atoms.get(a), y = atoms.get(b);
        return x.chain == y.chain && x.resSeq == y.resSeq && x.iCode == y.iCode
            && x.resName.equals(y.resName);
    }

    /**
     * Splits the atoms into components, marks the secondary structure of the protein atoms and
     * finds the bonds. ATOM records make one polymer per chain; a chain is a protein when most
     * of its residues are amino acids. HETATM records make one ligand per residue, and all
     * water residues one water component.
     */
    public void build() {
        // LinkedHashMaps keep components in the order their first atom was added.
        Map<Character, List<Integer>> chains = new LinkedHashMap<Character, List<Integer>>();
        Map<String, List<Integer>> ligands = new LinkedHashMap<String, List<Integer>>();
        List<Integer> water = new ArrayList<Integer>();
        for (int i = 0; i < atoms.size(); i++) {
            Atom a = atoms.get(i);
            // The water test comes before the het test, so water never becomes a ligand.
            if (WATER.contains(a.resName)) {
                water.add(i);
            } else if (a.het) {
                // One ligand per residue: for example HEM 201 with a blank insertion code on chain
                // A gives the key "HEM 201 A".
                String key = a.resName + " " + a.resSeq + (a.iCode == ' ' ? "" : "" + a.iCode) + " " + a.chain;
                if (!ligands.containsKey(key)) {
                    ligands.put(key, new ArrayList<Integer>());
                }
                ligands.get(key).add(i);
            } else {
                if (!chains.containsKey(a.chain)) {
                    chains.put(a.chain, new ArrayList<Integer>());
                }
                chains.get(a.chain).add(i);
            }
        }
        for (Map.Entry<Character, List<Integer>> e : chains.entrySet()) {
            int[] ids = toArray(e.getValue());
            // The vote counts atoms, not residues; unknown residue types count for neither side.
            int amino = 0, nucleic = 0;
            for (int k = 0; k < ids.length; k++) {
                int t = atoms.get(ids[k]).residueType;
                if (t > AMINO_ACIDS) {
                    nucleic++;
                } else if (t > 0) {
                    amino++;
                }
            }
            // A blank chain id gives the bare names "Protein" or "Nucleic acid"; chain A gives
            // "Protein A".
            String c = (e.getKey() == ' ') ? "" : " " + e.getKey();
            // A tie, including a chain with no known residues at all, yields a Protein.
            Polymer p = (amino >= nucleic) ? new Protein(this, "Protein" + c, ids)
                : new NucleicAcid(this, "Nucleic acid" + c, ids);
            Integer n = sequenceCounts.get(e.getKey());
            p.sequenceResidues = (n != null) ? n : p.getResidueCount();
            if (p instanceof Protein) {
                // Only proteins receive secondary structure; nucleic acid chains keep every atom
                // as COIL.
                markSecondaryStructure((Protein) p, e.getKey());
            }
            components.add(p);
        }
        for (Map.Entry<String, List<Integer>> e : ligands.entrySet()) {
            // trim() drops the trailing space a blank chain id leaves in the key, giving for
            // example "Ligand HEM 201".
            components.add(new HeteroComponent(this, "Ligand " + e.getKey().trim(), toArray(e.getValue())));
        }
        if (!water.isEmpty()) {
            components.add(new Water(this, toArray(water)));
        }
        // Bonds are searched within each component only, so no bond joins a chain to a ligand, to
        // water or to another chain.
        List<int[]> bl = new ArrayList<int[]>();
        for (Component c : components) {
            c.findBonds(bl);
        }
        bonds = bl.toArray(new int[bl.size()][]);
    }

    private void markSecondaryStructure(Protein p, char chain) {
        // Positions in p.atoms, not global atom ids; the k-th entry is the first atom of the k-th
        // residue.
        int[] residueStarts = p.residueStarts();
        for (Range r : ranges) {
            if (r.chain != chain) {
                continue;
            }
            int from = -1, to = -1;
            // The whole chain is scanned without a break, so if a residue number and insertion
            // code match more than one residue start, the last match wins for both ends.
            for (int k = 0; k < residueStarts.length; k++) {
                Atom a = atoms.get(p.atoms[residueStarts[k]]);
                if (a.resSeq == r.seq1 && a.iCode == r.iCode1) {
                    from = k;
                }
                if (a.resSeq == r.seq2 && a.iCode == r.iCode2) {
                    to = k;
                }
            }
            // Skips the range when its start residue is absent, or its end is absent (to stays -1)
            // or lies before the start.
            if (from < 0 || to < from) {
                continue;
            }
            List<Integer> ca = new ArrayList<Integer>();
            // The end bound is the start of the residue after `to`, or the chain end, so every
            // atom of the last residue is included.
            int end = (to + 1 < residueStarts.length) ? residueStarts[to + 1] : p.atoms.length;
            for (int k = residueStarts[from]; k < end; k++) {
                Atom a = atoms.get(p.atoms[k]);
                // Every atom of the covered residues gets the type, while only C-alpha atoms feed
                // the element.
                a.ssType = r.type;
                if (a.name.equals("CA")) {
                    ca.add(p.atoms[k]);
                }
            }
            // Any type other than HELIX or SHEET goes to the turns list.
            Protein.Element el = new Protein.Element(this, r.label, toArray(ca));
            (r.type == MoleculeIterators.HELIX ? p.helices
             : r.type == MoleculeIterators.SHEET ? p.sheets : p.turns).add(el);
        }
    }

    private static int[] toArray(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;
    }

    /** Covalent radius in angstroms, by element symbol. */
    private static float radius(String el) {
        // A switch on a String needs a non-null element, so every atom must have its element set
        // before build() runs.
        switch (el) {
            case "H": return 0.31f;
            case "C": return 0.76f;
            case "N": return 0.71f;
            case "O": return 0.66f;
            case "P": return 1.07f;
            case "S": return 1.05f;
            // Any element not listed, including halogens and metals, is treated with 1.2
            // angstroms.
            default: return 1.2f;
        }
    }

    /** Walks a list of atoms of a macromolecule. */
    public static class AtomIterator implements MoleculeIterators.AtomIteratorInterface {
        final MacroMolecule mm;
        final int[] ids;
        int pos;

        AtomIterator(MacroMolecule mm, int[] ids) {
            this.mm = mm;
            this.ids = ids;
        }

        /**
         * Walks ids in order; current() and the coordinate getters are valid only while hasNext()
         * is true, and reset() rewinds to the first id.
         */
        public int getCount() { return ids.length; }
        public void reset() { pos = 0; }
        public boolean hasNext() { return pos < ids.length; }
        public void next() { pos++; }
        public int current() { return ids[pos]; }
        public float getX() { return mm.atoms.get(ids[pos]).x; }
        public float getY() { return mm.atoms.get(ids[pos]).y; }
        public float getZ() { return mm.atoms.get(ids[pos]).z; }
        public int getSecondaryStructureType() { return mm.atoms.get(ids[pos]).ssType; }
    }

    /** Counts and walks bonds; each bond is an atom index pair. */
    public static class BondIterator {
        /**
         * May be the component's own bond list or a filtered copy; the int pairs themselves are
         * shared either way.
         */
        private final List<int[]> bonds;
        private int pos;

        BondIterator(List<int[]> bonds) {
            this.bonds = bonds;
        }

        public int getCount() { return bonds.size(); }
        public boolean hasNext() { return pos < bonds.size(); }
        public int[] next() { return bonds.get(pos++); }
    }

    public static class ComponentIterator {
        private final List<Component> list;
        private int pos;

        ComponentIterator(List<Component> list) {
            this.list = list;
        }

        public boolean hasNext() { return pos < list.size(); }
        public Component next() { return list.get(pos++); }
    }

    /** A part of the macromolecule: a chain, a ligand or the water. */
    public static class Component {
        final MacroMolecule mm;
        final String name;
        final int[] atoms;
        /**
         * The same pair objects also go into the molecule-wide list built in build().
         */
        final List<int[]> bonds = new ArrayList<int[]>();

        Component(MacroMolecule mm, String name, int[] atoms) {
            this.mm = mm;
            this.name = name;
            this.atoms = atoms;
        }

        public String getName() { return name; }
        public int getAtomCount() { return atoms.length; }
        public MacroMolecule getMacroMolecule() { return mm; }
        public AtomIterator getAtomIterator() { return new AtomIterator(mm, atoms); }

        public int getHydrogenCount() {
            int n = 0;
            for (int i = 0; i < atoms.length; i++) {
                if ("H".equals(mm.atoms.get(atoms[i]).element)) {
                    n++;
                }
            }
            return n;
        }

        /**
         * @param hydrogens whether bonds to hydrogen atoms count
         */
        public BondIterator getBondIterator(boolean hydrogens) {
            if (hydrogens) {
                return new BondIterator(bonds);
            }
            List<int[]> l = new ArrayList<int[]>();
            // Drops a bond when either end is a hydrogen, so heavy-atom drawing gets only
            // heavy-to-heavy bonds.
            for (int[] b : bonds) {
                if (!"H".equals(mm.atoms.get(b[0]).element) && !"H".equals(mm.atoms.get(b[1]).element)) {
                    l.add(b);
                }
            }
            return new BondIterator(l);
        }

        /** Bonds atoms closer than the sum of their covalent radii plus 0.45 angstroms. */
        void findBonds(List<int[]> all) {
            // Checks every pair once, quadratic in the component size, which includes the single
            // Water component holding all water atoms.
            for (int i = 0; i < atoms.length; i++) {
                Atom a = mm.atoms.get(atoms[i]);
                for (int j = i + 1; j < atoms.length; j++) {
                    Atom b = mm.atoms.get(atoms[j]);
                    // Hydrogen pairs are skipped outright, so two close hydrogens are never
                    // bonded.
                    if ("H".equals(a.element) && "H".equals(b.element)) {
                        continue;
                    }
                    float dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
                    // For two carbons the cutoff is 0.76 + 0.76 + 0.45 = 1.97 angstroms; squared
                    // distances are compared against its square, 3.8809, to avoid a square root.
                    float max = radius(a.element) + radius(b.element) + 0.45f;
                    if (dx * dx + dy * dy + dz * dz < max * max) {
                        int[] bond = new int[] {atoms[i], atoms[j]};
                        bonds.add(bond);
                        all.add(bond);
                    }
                }
            }
        }
    }

    /** A chain of residues. */
    public static class Polymer extends Component {
        /**
         * Set by build() from SEQRES or, failing that, from getResidueCount().
         */
        int sequenceResidues;

        Polymer(MacroMolecule mm, String name, int[] atoms) {
            super(mm, name, atoms);
        }

        /** Positions in the atom list where a new residue starts. */
        int[] residueStarts() {
            // A new residue starts wherever sameResidue differs from the previous atom; for atoms
            // in residues A, A, B, B, A the result is [0, 2, 4], so a residue split in the list is
            // counted twice.
            List<Integer> l = new ArrayList<Integer>();
            for (int i = 0; i < atoms.length; i++) {
                if (i == 0 || !mm.sameResidue(atoms[i - 1], atoms[i])) {
                    l.add(i);
                }
            }
            return toArray(l);
        }

        public int getResidueCount() { return residueStarts().length; }
        public int getSequenceResidueCount() { return sequenceResidues; }

        /** The atoms of a given name, one per residue at most, e.g. the C-alpha atoms. */
        int[] atomsNamed(String atomName) {
            List<Integer> l = new ArrayList<Integer>();
            for (int i = 0; i < atoms.length; i++) {
                Atom a = mm.atoms.get(atoms[i]);
                // Compares only with the last atom kept, so a repeated name is dropped within a
                // run of one residue but kept if that residue reappears later in the list.
                if (a.name.equals(atomName) && (l.isEmpty() || !mm.sameResidue(l.get(l.size() - 1), atoms[i]))) {
                    l.add(atoms[i]);
                }
            }
            return toArray(l);
        }
    }

    public static class Protein extends Polymer {
        final List<Element> helices = new ArrayList<Element>();
        final List<Element> sheets = new ArrayList<Element>();
        final List<Element> turns = new ArrayList<Element>();
        /**
         * The atoms followed by the C-alpha iterator: the CA atoms for a real protein, or a
         * backbone trace passed in by NucleicAcid.
         */
        private final int[] calphas;

        Protein(MacroMolecule mm, String name, int[] atoms) {
            this(mm, name, atoms, null);
        }

        private Protein(MacroMolecule mm, String name, int[] atoms, int[] trace) {
            super(mm, name, atoms);
            // A null trace means a real protein chain, whose CA atoms are taken one per residue.
            calphas = (trace != null) ? trace : atomsNamed("CA");
        }

        /**
         * Atom properties such as residue type, secondary structure and B-factor are answered by
         * the owning molecule.
         */
        public MoleculeIterators.AtomPropertyInterface getAtomProperty() { return mm; }
        public CAlphaAtomIterator getCAlphaAtomIterator() { return new CAlphaAtomIterator(mm, calphas); }
        public HelixIterator getHelixIterator() { return new HelixIterator(helices); }
        public SheetIterator getSheetIterator() { return new SheetIterator(sheets); }
        public TurnIterator getTurnIterator() { return new TurnIterator(turns); }

        public static class CAlphaAtomIterator extends AtomIterator {
            CAlphaAtomIterator(MacroMolecule mm, int[] ids) {
                super(mm, ids);
            }

            /** Tells whether two atoms belong to the same residue. */
            public boolean sameResidue(int a, int b) {
                return mm.sameResidue(a, b);
            }
        }

        /** A secondary structure element: its label and its C-alpha atoms. */
        public static class Element {
            final MacroMolecule mm;
            final String label;
            final int[] calphas;

            Element(MacroMolecule mm, String label, int[] calphas) {
                this.mm = mm;
                this.label = label;
                this.calphas = calphas;
            }

            public String getLabel() { return label; }
            public CAlphaAtomIterator getCAlphaAtomIterator() { return new CAlphaAtomIterator(mm, calphas); }
        }

        public static class Helix extends Element {
            Helix(Element e) { super(e.mm, e.label, e.calphas); }
        }

        public static class Sheet extends Element {
            Sheet(Element e) { super(e.mm, e.label, e.calphas); }
        }

        public static class Turn extends Element {
            Turn(Element e) { super(e.mm, e.label, e.calphas); }
        }

        public static class HelixIterator {
            private final List<Element> l;
            private int pos;
            HelixIterator(List<Element> l) { this.l = l; }
            public boolean hasNext() { return pos < l.size(); }
            /**
             * Each next() wraps the stored element in a new Helix sharing its label and C-alpha
             * ids.
             */
            public Helix next() { return new Helix(l.get(pos++)); }
        }

        public static class SheetIterator {
            private final List<Element> l;
            private int pos;
            SheetIterator(List<Element> l) { this.l = l; }
            public boolean hasNext() { return pos < l.size(); }
            public Sheet next() { return new Sheet(l.get(pos++)); }
        }

        public static class TurnIterator {
            private final List<Element> l;
            private int pos;
            TurnIterator(List<Element> l) { this.l = l; }
            public boolean hasNext() { return pos < l.size(); }
            public Turn next() { return new Turn(l.get(pos++)); }
        }
    }

    public static class NucleicAcid extends Polymer {
        NucleicAcid(MacroMolecule mm, String name, int[] atoms) {
            super(mm, name, atoms);
        }

        /** The phosphorus atoms, or the C4' atoms where the chain has fewer than two. */
        public AtomIterator getBackboneAtomIterator() {
            // Falls back to C4' atoms when there are fewer than two phosphorus atoms, as at least
            // two points are needed for a trace.
            int[] p = atomsNamed("P");
            return new AtomIterator(mm, p.length > 1 ? p : atomsNamed("C4'"));
        }

        /**
         * The backbone as a protein trace without secondary structure, for the ribbon drawing
         * that follows C-alpha atoms.
         */
        public Protein getBackboneTrace() {
            // The returned Protein is built on each call and is not in the components list; its
            // helices, sheets and turns stay empty.
            return new Protein(mm, name, atoms, getBackboneAtomIterator().ids);
        }
    }

    /** A hetero group: a ligand, or the water. */
    public static class HeteroComponent extends Component {
        HeteroComponent(MacroMolecule mm, String name, int[] atoms) {
            super(mm, name, atoms);
        }

        /**
         * Water overrides this to false, so the value tells a ligand from the water component.
         */
        public boolean isLigand() { return true; }
    }

    public static class Water extends HeteroComponent {
        Water(MacroMolecule mm, int[] atoms) {
            super(mm, "Water", atoms);
        }

        public boolean isLigand() { return false; }
    }
}
