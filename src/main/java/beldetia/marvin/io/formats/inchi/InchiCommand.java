/*
 * Runs one InChI conversion over files. The constructor takes four file paths and turns option
 * words into mode switches and an options builder. run reads the whole input, hands it to one of
 * three converters and then writes the collected result, log and problem texts. The converters
 * share logText and prbText through check, which logs each library result and drops only the
 * failing record, so later records still run. SDF output rebuilds structures from AuxInfo
 * coordinates or, for stereo, from a CDK layout, and writeMolfile formats the input as a V2000
 * molfile.
 */
package beldetia.marvin.io.formats.inchi;

import io.github.dan2097.jnainchi.InchiAtom;
import io.github.dan2097.jnainchi.InchiBond;
import io.github.dan2097.jnainchi.InchiBondStereo;
import io.github.dan2097.jnainchi.InchiBondType;
import io.github.dan2097.jnainchi.InchiFlag;
import io.github.dan2097.jnainchi.InchiInput;
import io.github.dan2097.jnainchi.InchiInputFromAuxinfoOutput;
import io.github.dan2097.jnainchi.InchiInputFromInchiOutput;
import io.github.dan2097.jnainchi.InchiOptions;
import io.github.dan2097.jnainchi.InchiOutput;
import io.github.dan2097.jnainchi.InchiRadical;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.InchiStereo;
import io.github.dan2097.jnainchi.InchiStereoParity;
import io.github.dan2097.jnainchi.InchiStereoType;
import io.github.dan2097.jnainchi.JnaInchi;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;

import beldetia.marvin.io.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The part of CInChI's main that {@link Inchi#callInchiC} offers, done through the InChI library
 * of jna-inchi. Arguments: input file, output file, log file, problem file, then options
 * starting with '-' or '/'.
 * <ul>
 * <li>default: molfile or SDF records in, one <code>InChI=</code> and one <code>AuxInfo=</code>
 *     line per record out (no AuxInfo with <code>AuxNone</code>, an <code>InChIKey=</code> line
 *     with <code>Key</code>);</li>
 * <li><code>InChI2Struct</code>: InChI in, the InChI and AuxInfo of the structure it
 *     describes out;</li>
 * <li><code>OutputSDF</code>: InChI (and AuxInfo) lines in, SDF out, with the AuxInfo's
 *     coordinates when it has some.</li>
 * </ul>
 * Other options name InChI library flags (case ignored, <code>15T</code> is
 * <code>OneFiveT</code>); <code>W</code><i>seconds</i> sets the time limit.
 * <code>NoLabels</code>, <code>STDIO</code>, <code>WarnOnEmptyStructure</code> and unknown
 * options change nothing. Errors go to the problem file, messages to the log file.
 */
class InchiCommand {

    /**
     * Fixed by the first four arguments; run writes out, log and prb and reads only in.
     */
    private final File in, out, log, prb;
    private boolean inchi2Struct, outputSDF, key;
    /**
     * Built again for each library call, so every flag set by options applies to every record.
     */
    private final InchiOptions.InchiOptionsBuilder options = new InchiOptions.InchiOptionsBuilder();
    private final StringBuffer logText = new StringBuffer();
    private final StringBuffer prbText = new StringBuffer();

    /**
     * Needs at least four arguments; null entries after them are skipped.
     */
    InchiCommand(String[] args) {
        in = new File(args[0]);
        out = new File(args[1]);
        log = new File(args[2]);
        prb = new File(args[3]);
        for (int i = 4; i < args.length; i++) {
            if (args[i] != null) {
                option(args[i]);
            }
        }
    }

    private void option(String arg) {
        // A leading '-' or '/' is dropped, so -Key, /Key and Key are the same option.
        String opt = arg.startsWith("-") || arg.startsWith("/") ? arg.substring(1) : arg;
        if (opt.equalsIgnoreCase("InChI2Struct")) {
            inchi2Struct = true;
        } else if (opt.equalsIgnoreCase("OutputSDF")) {
            outputSDF = true;
        } else if (opt.equalsIgnoreCase("Key")) {
            key = true;
        } else if (opt.equals("15T")) {
            options.withFlag(InchiFlag.OneFiveT);
        } else if (opt.matches("[Ww][0-9]+")) {
            options.withTimeout(Integer.parseInt(opt.substring(1)));
        } else {
            // Any other word is looked up among the flag names with case ignored;
            // WarnOnEmptyStructure and words with no match add nothing.
            for (InchiFlag f : InchiFlag.values()) {
                if (f.name().equalsIgnoreCase(opt)
                        && f != InchiFlag.WarnOnEmptyStructure) {
                    options.withFlag(f);
                    return;
                }
            }
        }
    }

    /** Runs the command; the output, log and problem files are written in every case. */
    void run() throws IOException {
        StringBuffer result = new StringBuffer();
        try {
            // ISO-8859-1 maps each byte to one char, so any bytes decode, and write turns the text
            // back with the same charset.
            String text = new String(Files.readAllBytes(in.toPath()), StandardCharsets.ISO_8859_1);
            // OutputSDF takes precedence over InChI2Struct when both are given.
            if (outputSDF) {
                toSDF(text, result);
            } else if (inchi2Struct) {
                toStruct(text, result);
            } else {
                toInchi(text, result);
            }
        } catch (LinkageError e) {
            // A native library that cannot be loaded shows up as a LinkageError at the first
            // library call; the result gathered so far is still written.
            prbText.append("Cannot load the InChI library: ").append(e.getMessage()).append('\n');
        } catch (FileSystemException e) {
            // An input file that cannot be read leaves the result empty; the message also goes to
            // standard error.
            prbText.append("Cannot open input file ").append(in).append('\n');
            System.err.print(prbText);
        }
        // Each file is replaced, even when one of the two errors above was caught.
        write(out, result);
        write(log, logText);
        write(prb, prbText);
    }

    private void toInchi(String sdf, StringBuffer result) {
        // Splits at each line starting with $$$$, removing that line's text but not its line end;
        // a last empty piece is dropped by split, and blank pieces are skipped below.
        String[] records = sdf.split("(?m)^\\$\\$\\$\\$.*$");
        InchiOptions opts = options.build();
        // AuxNone is read from the built flags, so it keeps AuxInfo out of the result whatever the
        // library returns.
        boolean auxNone = opts.getFlags().contains(InchiFlag.AuxNone);
        for (int i = 0; i < records.length; i++) {
            String rec = records[i];
            if (rec.trim().length() == 0) {
                continue;
            }
            if (i > 0) {
                // the end of the "$$$$" line stays in front of the next record
                rec = rec.replaceFirst("^\r?\n", "");
            }
            InchiOutput o = JnaInchi.molToInchi(rec, opts);
            // An output without InChI text counts as an error whatever status the library gave, so
            // nothing is written for that record.
            boolean empty = o.getInchi() == null || o.getInchi().length() == 0;
            // Records are numbered from 1 by their piece index, blank pieces included, so the
            // second piece is reported as structure #2.
            if (!check(empty ? InchiStatus.ERROR : o.getStatus(), o.getMessage(), o.getLog(), "structure #" + (i + 1))) {
                continue;
            }
            result.append(o.getInchi()).append('\n');
            if (!auxNone && o.getAuxInfo() != null && o.getAuxInfo().length() > 0) {
                result.append(o.getAuxInfo()).append('\n');
            }
            if (key) {
                // The key is computed from the InChI just written.
                result.append("InChIKey=").append(JnaInchi.inchiToInchiKey(o.getInchi()).getInchiKey())
                      .append('\n');
            }
        }
    }

    private void toStruct(String text, StringBuffer result) {
        // Each trimmed line starting with InChI= is one structure; AuxInfo and other lines are
        // ignored.
        for (String line : lines(text, "InChI=")) {
            InchiInputFromInchiOutput s = JnaInchi.getInchiInputFromInchi(line, options.build());
            if (!check(s.getStatus(), s.getMessage(), s.getLog(), line)) {
                continue;
            }
            // The structure the InChI describes is fed back in, so the output is the library's own
            // InChI and AuxInfo for it; a failure at either step skips the line.
            InchiOutput o = JnaInchi.toInchi(s.getInchiInput(), options.build());
            if (check(o.getStatus(), o.getMessage(), o.getLog(), line)) {
                result.append(o.getInchi()).append('\n');
                if (o.getAuxInfo() != null && o.getAuxInfo().length() > 0) {
                    result.append(o.getAuxInfo()).append('\n');
                }
            }
        }
    }

    private void toSDF(String text, StringBuffer result) {
        List<String> inchis = lines(text, "InChI=");
        // the AuxInfo of each InChI is the one that follows it, before the next InChI
        List<String> auxs = new ArrayList<String>();
        // Each InChI line adds a null slot, and only the first AuxInfo before the next InChI fills
        // it, so auxs lines up index by index with inchis. AuxInfo lines before any InChI are
        // ignored.
        for (String l : lines(text, "")) {
            if (l.startsWith("InChI=")) {
                auxs.add(null);
            } else if (l.startsWith("AuxInfo=") && !auxs.isEmpty() && auxs.get(auxs.size() - 1) == null) {
                auxs.set(auxs.size() - 1, l);
            }
        }
        for (int i = 0; i < inchis.size(); i++) {
            String line = inchis.get(i);
            String aux = i < auxs.size() ? auxs.get(i) : null;
            InchiInput input = null;
            // AuxInfo coordinates are used only when present and read without error; otherwise the
            // structure is rebuilt from the InChI.
            if (aux != null && hasCoordinates(aux)) {
                InchiInputFromAuxinfoOutput a = JnaInchi.getInchiInputFromAuxInfo(aux, false, false);
                if (a.getStatus() != InchiStatus.ERROR) {
                    input = a.getInchiInput();
                }
            }
            if (input == null) {
                InchiInputFromInchiOutput s = JnaInchi.getInchiInputFromInchi(line, options.build());
                if (!check(s.getStatus(), s.getMessage(), s.getLog(), line)) {
                    continue;
                }
                input = s.getInchiInput();
                // Only structures with stereo get a layout, since their wedges need coordinates;
                // others keep the coordinates of the parsed input.
                if (!input.getStereos().isEmpty()) {
                    try {
                        input = layout(input);
                    } catch (CDKException e) {
                        // A failed layout is only a warning, and the record is still written
                        // without it.
                        logText.append("Warning (").append(line).append("): no 2D layout: ")
                               .append(e.getMessage()).append('\n');
                    }
                }
            }
            writeMolfile(input, result);
            // Every record ends with its own $$$$ line.
            result.append("$$$$\n");
        }
    }

    /** True if the AuxInfo's reversibility layer holds at least one coordinate. */
    private static boolean hasCoordinates(String aux) {
        int i = aux.indexOf("/rC:");
        // Everything after /rC: counts. For example, /rC:;;; has nothing left once semicolons and
        // slashes are removed and gives false, while /rC:1.0,2.0,0; gives true.
        return i >= 0 && aux.substring(i + 4).replace(";", "").replace("/", "").trim().length() > 0;
    }

    /** Logs a result; errors (and empty results) go to the problem text and give false. */
    private boolean check(InchiStatus status, String message, String logMessage, String what) {
        // The library's log is kept for every result, errors included.
        if (logMessage != null && logMessage.length() > 0) {
            logText.append(logMessage).append('\n');
        }
        if (status == InchiStatus.ERROR) {
            // The message is the library's message if there is one, else the last line of its log,
            // else a fixed text.
            prbText.append("Error in ").append(what).append(": ")
                   .append(message != null && message.length() > 0 ? message
                           : logMessage != null && logMessage.trim().length() > 0 ? lastLine(logMessage)
                           : "not a valid InChI or structure")
                   .append('\n');
            return false;
        }
        // A warning is logged, but the result is kept and true returned.
        if (status == InchiStatus.WARNING && message != null) {
            logText.append("Warning (").append(what).append("): ").append(message).append('\n');
        }
        return true;
    }

    private static String lastLine(String text) {
        // Trimmed first, so trailing blank lines do not make the last line empty.
        String[] l = text.trim().split("\r?\n");
        return l[l.length - 1].trim();
    }

    private static List<String> lines(String text, String prefix) {
        List<String> v = new ArrayList<String>();
        for (String l : text.split("\r?\n")) {
            // Trimmed before the prefix test; an empty prefix keeps every line, blank ones
            // included.
            l = l.trim();
            if (l.startsWith(prefix)) {
                v.add(l);
            }
        }
        return v;
    }

    /** Writes a V2000 molfile (header, atoms, bonds, charges, radicals, isotopes). */
    static void writeMolfile(InchiInput input, StringBuffer sb) {
        List<InchiAtom> atoms = input.getAtoms();
        List<InchiBond> bonds = input.getBonds();
        // Three header lines: empty name, program line, empty comment.
        sb.append('\n').append("  Beldetia InChI\n").append('\n');
        // Each count is right aligned in three characters, e.g. 12 atoms and 11 bonds give " 12
        // 11".
        sb.append(String.format(Locale.US, "%3d%3d  0  0  0  0  0  0  0  0999 V2000\n",
                atoms.size(), bonds.size()));
        // Each entry is eight characters: the atom number from 1, then the value, in
        // four-character fields.
        StringBuffer chg = new StringBuffer(), rad = new StringBuffer(), iso = new StringBuffer();
        int nchg = 0, nrad = 0, niso = 0;
        // A valence is written where InChI's hydrogen count is not the one the molfile reader
        // computes (e.g. the methyl radical InChI=1S/CH3/h1H3); -1 (from an AuxInfo) leaves
        // the count to the reader.
        Molecule m = molecule(input);
        for (int i = 0; i < atoms.size(); i++) {
            InchiAtom a = atoms.get(i);
            // Counts all implicit hydrogens, isotopic ones included.
            int h = a.getImplicitHydrogen() + a.getImplicitProtium() + a.getImplicitDeuterium()
                    + a.getImplicitTritium();
            // The bond order sum comes from the rebuilt molecule, where alternating bonds count as
            // single.
            int v = m.getAtom(i).getBondOrderSum() + h;
            // Valence field: 0 when h is negative or equals the reader's own count, else v, with
            // 15 for a valence of 0. For the methyl radical, C has no bonds and h = 3, so when the
            // reader's count differs, v = 0 + 3 = 3 is written.
            sb.append(String.format(Locale.US, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0%3d  0  0  0  0  0  0\n",
                    a.getX(), a.getY(), a.getZ(), a.getElName(),
                    h < 0 || h == m.getAtom(i).calcImplicitHcount() ? 0 : v == 0 ? 15 : v));
            if (a.getCharge() != 0) {
                nchg++;
                chg.append(String.format("%4d%4d", i + 1, a.getCharge()));
            }
            InchiRadical r = a.getRadical();
            if (r != null && r != InchiRadical.NONE) {
                nrad++;
                // The radical's enum ordinal is written as its RAD value.
                rad.append(String.format("%4d%4d", i + 1, r.ordinal()));
            }
            if (a.getIsotopicMass() != 0) {
                niso++;
                iso.append(String.format("%4d%4d", i + 1, a.getIsotopicMass()));
            }
        }
        for (InchiBond b : bonds) {
            InchiAtom a1 = b.getStart(), a2 = b.getEnd();
            InchiBondStereo st = b.getStereo();
            int stereo = 0;
            if (st == InchiBondStereo.SINGLE_2UP || st == InchiBondStereo.SINGLE_2DOWN
                    || st == InchiBondStereo.SINGLE_2EITHER) {
                // the wedge starts at the second atom: write the bond the other way round
                InchiAtom t = a1; a1 = a2; a2 = t;
            }
            // Molfile stereo codes: 1 wedge, 6 hash, 4 either for single bonds, 3 either for
            // double bonds; any other stereo writes 0.
            if (st == InchiBondStereo.SINGLE_1UP || st == InchiBondStereo.SINGLE_2UP) {
                stereo = 1;
            } else if (st == InchiBondStereo.SINGLE_1DOWN || st == InchiBondStereo.SINGLE_2DOWN) {
                stereo = 6;
            } else if (st == InchiBondStereo.SINGLE_1EITHER || st == InchiBondStereo.SINGLE_2EITHER) {
                stereo = 4;
            } else if (st == InchiBondStereo.DOUBLE_EITHER) {
                stereo = 3;
            }
            InchiBondType t = b.getType();
            // ALTERN becomes the aromatic code 4; any type other than double, triple or
            // alternating is written as single.
            int type = t == InchiBondType.DOUBLE ? 2 : t == InchiBondType.TRIPLE ? 3
                     : t == InchiBondType.ALTERN ? 4 : 1;
            // Atoms are numbered by their place in the input list, from 1.
            sb.append(String.format("%3d%3d%3d%3d\n", atoms.indexOf(a1) + 1, atoms.indexOf(a2) + 1,
                    type, stereo));
        }
        // Empty entry lists write no line, and CHG, RAD and ISO always come in this order before M
        // END.
        propertyLines("CHG", nchg, chg, sb);
        propertyLines("RAD", nrad, rad, sb);
        propertyLines("ISO", niso, iso, sb);
        sb.append("M  END\n");
    }

    /** The atoms (with their charges) and bonds of an input, in its order. */
    private static Molecule molecule(InchiInput input) {
        List<InchiAtom> atoms = input.getAtoms();
        // Copies only element, charge and bond order, with alternating bonds as single and no
        // hydrogens or coordinates; the result serves for valence sums and as CDK input.
        Molecule m = new Molecule();
        for (InchiAtom a : atoms) {
            MolAtom x = new MolAtom(MolAtom.numOf(a.getElName()));
            x.setCharge(a.getCharge());
            m.add(x);
        }
        for (InchiBond b : input.getBonds()) {
            m.add(new MolBond(m.getAtom(atoms.indexOf(b.getStart())), m.getAtom(atoms.indexOf(b.getEnd())),
                    b.getType() == InchiBondType.DOUBLE ? 2 : b.getType() == InchiBondType.TRIPLE ? 3 : 1));
        }
        return m;
    }

    /**
     * Gives an input without coordinates (read from an InChI) a 2D layout that keeps its
     * tetrahedral (through wedges) and double-bond stereo, made by the CDK as for SMILES.
     * @return the input with the layout's coordinates and wedges
     */
    private static InchiInput layout(InchiInput input) throws CDKException {
        List<InchiAtom> atoms = input.getAtoms();
        // The container is built in the input's atom order, so atom i of ac is taken as atom i of
        // the input here and below.
        IAtomContainer ac = CDKConverter.toCDK(molecule(input));
        for (InchiStereo st : input.getStereos()) {
            IAtom[] l = new IAtom[4];
            for (int k = 0; k < 4; k++) {
                InchiAtom a = st.getAtoms()[k];
                // the CDK names an implicit hydrogen by the stereocentre itself
                l[k] = ac.getAtom(atoms.indexOf(a == InchiStereo.STEREO_IMPLICIT_H ? st.getCentralAtom() : a));
            }
            // Only EVEN and ODD parities give a stereo element. EVEN maps to clockwise for centres
            // and opposite for double bonds, ODD to anticlockwise and together.
            boolean even = st.getParity() == InchiStereoParity.EVEN;
            if (!even && st.getParity() != InchiStereoParity.ODD) {
                continue;
            }
            if (st.getType() == InchiStereoType.Tetrahedral) {
                ac.addStereoElement(new TetrahedralChirality(ac.getAtom(atoms.indexOf(st.getCentralAtom())), l,
                        even ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            } else if (st.getType() == InchiStereoType.DoubleBond) {
                // The four atoms are read as neighbour, end, end, neighbour: the stereo bond joins
                // l[1] and l[2], and the flanking bonds are l[0]-l[1] and l[2]-l[3].
                ac.addStereoElement(new DoubleBondStereochemistry(ac.getBond(l[1], l[2]),
                        new IBond[] {ac.getBond(l[0], l[1]), ac.getBond(l[2], l[3])},
                        even ? IDoubleBondStereochemistry.Conformation.OPPOSITE
                             : IDoubleBondStereochemistry.Conformation.TOGETHER));
            }
        }
        // Coordinates are written into the container's atoms; the bond display values read below
        // come from the same container.
        new StructureDiagramGenerator().generateCoordinates(ac);
        InchiInput laid = new InchiInput();
        for (int i = 0; i < atoms.size(); i++) {
            // The coordinates are set on the input's own atom objects, which laid then shares.
            atoms.get(i).setX(ac.getAtom(i).getPoint2d().x);
            atoms.get(i).setY(ac.getAtom(i).getPoint2d().y);
            laid.addAtom(atoms.get(i));
        }
        // Bond i of ac is paired with bond i of the input.
        for (int i = 0; i < ac.getBondCount(); i++) {
            InchiBond b = input.getBond(i);
            IBond.Display d = ac.getBond(i).getDisplay();
            // first tells whether the CDK wedge starts at the InChI bond's start atom; if not, the
            // 2 variant puts the narrow end at its end atom. Bonds without wedge or hash keep
            // their old stereo.
            boolean first = ac.getBond(i).getBegin() == ac.getAtom(atoms.indexOf(b.getStart()));
            InchiBondStereo st = d == IBond.Display.WedgeBegin
                    ? (first ? InchiBondStereo.SINGLE_1UP : InchiBondStereo.SINGLE_2UP)
                    : d == IBond.Display.WedgedHashBegin
                    ? (first ? InchiBondStereo.SINGLE_1DOWN : InchiBondStereo.SINGLE_2DOWN) : b.getStereo();
            laid.addBond(new InchiBond(b.getStart(), b.getEnd(), b.getType(), st));
        }
        return laid;
    }

    /** Writes "M  XXX" lines of at most 8 entries (8 characters each). */
    private static void propertyLines(String name, int n, StringBuffer entries, StringBuffer sb) {
        // Example: 10 charges give "M  CHG  8" with entries 0 to 7 and "M  CHG  2" with entries 8
        // and 9; n = 0 gives no line.
        for (int k = 0; k < n; k += 8) {
            int m = Math.min(8, n - k);
            sb.append("M  ").append(name).append(String.format("%3d", m))
              .append(entries, 8 * k, 8 * (k + m)).append('\n');
        }
    }

    private static void write(File f, CharSequence text) throws IOException {
        // Replaces any earlier file content; the writer is closed even when writing fails.
        Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.ISO_8859_1);
        try {
            w.write(text.toString());
        } finally {
            w.close();
        }
    }
}
