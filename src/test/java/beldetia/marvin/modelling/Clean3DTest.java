/*
 * Tests the 3D clean through Molecule.clean(3, options) and through the Clean3D module loaded by
 * name with MarvinModule. Results are checked on geometry: bond lengths from length, ring torsions
 * for cyclohexane, aromatic bond lengths, and stereo compared by unique SMILES before and after.
 * The module test runs the conformer search and checks energies and what happens once the molecule
 * changes. The remaining tests cover diagnostic output, option errors and the DEBUG pages; they
 * redirect System.err or create a DEBUG folder in the working directory and undo that in finally
 * blocks.
 */
package beldetia.marvin.modelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;

/** The 3D clean as the program reaches it: Molecule.clean(3, options) and the Clean3D module. */
public class Clean3DTest {

  /**
   * Euclidean distance between the two atoms of a bond, using their x, y and z coordinates.
   */
  static double length(MolBond b) {
    MolAtom p = b.getAtom1(), q = b.getAtom2();
    return Math.sqrt(Math.pow(p.getX() - q.getX(), 2) + Math.pow(p.getY() - q.getY(), 2) + Math.pow(p.getZ() - q.getZ(), 2));
  }

  @Test
  public void cleanGivesSensibleBondsChairsAndKeepsStereo() throws Exception {
    Molecule ethanol = MolImporter.importMol("CCO");
    ethanol.clean(3, null);
    assertEquals(3, ethanol.getDim());
    // Bond 0 is the C-C bond and bond 1 the C-O bond in CCO's atom order.
    assertEquals(1.53, length(ethanol.getBond(0)), 0.04);
    assertEquals(1.42, length(ethanol.getBond(1)), 0.04);

    Molecule c6 = MolImporter.importMol("C1CCCCC1");
    // The S speed option and the optimizer option select a slower path; the same chair check must
    // hold there.
    c6.clean(3, "S{fine}[optimizer]{1}"); // the old (conjugate gradient) optimizer
    double[][] c = ConformerEquivalenceUtils.getMolCoordinates(c6);
    // The sign of the first torsion fixes the direction, so even-numbered torsions must be about
    // +55 degrees times that sign and odd ones the opposite, each within 8 degrees.
    for (int i = 0; i < 6; i++) // a chair: ring torsions of about 55 degrees, alternating
      assertEquals(55 * (i % 2 == 0 ? 1 : -1) * Math.signum(MolGeom.getDihedral(0, 1, 2, 3, c, true)),
                   Math.toDegrees(MolGeom.getDihedral(i, (i + 1) % 6, (i + 2) % 6, (i + 3) % 6, c, true)), 8);

    // The two SMILES are mirror images; both must keep their configuration after cleaning.
    for (String s : new String[] {"CC(C)Cc1ccc(cc1)[C@@H](C)C(=O)O", "CC(C)Cc1ccc(cc1)[C@H](C)C(=O)O"}) {
      Molecule drug = MolImporter.importMol(s);
      // Unique SMILES with stereo, taken before the clean so it can be compared after it.
      String before = drug.toFormat("smiles:u");
      drug.clean(3, null);
      for (int b = 0; b < drug.getBondCount(); b++) {
        double l = length(drug.getBond(b));
        // 1.18 to 1.6 covers the single, double and aromatic bonds present, so a broken or
        // collapsed bond fails here.
        assertTrue(s + " bond " + b + ": " + l, l > 1.18 && l < 1.6);
      }
      assertEquals(before, drug.toFormat("smiles:u"));
    }
  }

  @Test
  public void kekuleRingGetsAromaticLengthsAndKeepsItsBonds() throws Exception {
    Molecule toluene = MolImporter.importMol("CC1=CC=CC=C1");
    toluene.clean(3, null);
    // Bond 0 joins the methyl group; bonds 1 to 6 form the ring, all about 1.40 rather than
    // alternating 1.34 and 1.49.
    for (int b = 1; b <= 6; b++) // the ring, not cyclohexatriene (1.34/1.49)
      assertEquals(1.40, length(toluene.getBond(b)), 0.03);
    // The drawn double bond keeps type 2, so the clean changes coordinates and not the bond
    // orders.
    assertEquals(2, toluene.getBond(1).getType());
  }

  @Test
  public void conformersAreDistinctWithEnergiesUntilTheStructureChanges() throws Exception {
    Molecule pentane = MolImporter.importMol("CCCCC");
    CallbackIface c3d = (CallbackIface) MarvinModule.load("Clean3D", null);
    // The module is driven by string commands; clean with the conformers option requests up to 6
    // conformers and returns TRUE on success.
    assertEquals(Boolean.TRUE, c3d.callback("clean", new Object[] {pentane, "[conformers]{6}"}));
    assertNotNull(c3d.callback("checkDescriptorPresence", pentane));
    // The conformers come back as separate molecules, each with its energy in the ENERGY property.
    Molecule[] confs = (Molecule[]) c3d.callback("calcConformers", pentane);
    assertTrue(confs.length >= 3);
    Set<String> energies = new HashSet<String>();
    double last = -1e9;
    for (Molecule m : confs) {
      double e = Double.parseDouble(m.getProperty("ENERGY"));
      // Energies must not decrease along the array, allowing 1e-9 for rounding.
      assertTrue(e >= last - 1e-9);
      last = e;
      // Energies are rounded to three decimals, so two or more distinct strings show the
      // conformers are not all the same.
      energies.add(String.format("%.3f", e));
    }
    assertTrue(energies.size() >= 2);
    // Adding an oxygen atom changes the structure the stored conformers were computed for.
    pentane.add(new MolAtom(8));
    // The stored result is still reported before calcConformers is asked for it.
    assertNotNull(c3d.callback("checkDescriptorPresence", pentane));
    // calcConformers finds the results stale, returns null and removes them, so the following
    // presence check also returns null.
    assertNull(c3d.callback("calcConformers", pentane)); // stale: removed
    assertNull(c3d.callback("checkDescriptorPresence", pentane));
  }

  @Test
  public void diagnosticRowsAndBadOptions() throws Exception {
    Molecule m = MolImporter.importMol("CCO");
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Diagnostic text goes to System.err, so it is captured here and System.err is restored in
    // finally even if clean throws.
    System.setErr(new PrintStream(log, true));
    try {
      m.clean(3, "[diag]{FragFuserFallbackTest}1");
      m.clean(3, "[diag]{FuseBuilderFallbackTest}");
    } finally {
      System.setErr(err);
    }
    // The diagnostic modules announce their construction; the captured text must also contain no
    // ERROR line.
    assertTrue(log.toString(), log.toString().contains("DiagModules() constructed."));
    assertTrue(log.toString(), !log.toString().contains("ERROR"));
    try {
      // A diagnostic test name that is not known is refused with UnsupportedOperationException.
      m.clean(3, "[diag]{NoSuchTest}");
      fail();
    } catch (UnsupportedOperationException e) {
      assertEquals("Unknown module", e.getMessage());
    }
    try {
      // The speed value fastest is not one of the four allowed, and the message names the option
      // and the allowed values.
      m.clean(3, "S{fastest}");
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Bad clean option \"S\" {fastest}: speed must be fast, normal, fine or hyperfine", e.getMessage());
    }
  }

  @Test
  public void debugOptionWritesTheTracePages() throws Exception {
    File dir = new File("DEBUG");
    // The test deletes the DEBUG folder at the end, so it is skipped when such a folder already
    // exists.
    Assume.assumeFalse("a DEBUG folder is here already", dir.exists());
    try {
      Molecule m = MolImporter.importMol("CC(C)O");
      m.clean(3, "[debug]{2}");
      String page = new String(Files.readAllBytes(new File(dir, "main/debug.html").toPath()), "UTF-8");
      assertTrue(page.contains("FRAGMENT#0"));
      assertTrue(page.contains("../popup/uid_"));
      String[] popups = new File(dir, "popup").list();
      assertTrue(popups.length > 0);
      String popup = new String(Files.readAllBytes(new File(dir, "popup/" + popups[0]).toPath()), "UTF-8");
      // Cuts the SDF file name out of the popup page: after the 9 characters of ../struc/ and up
      // to and including .sdf.
      String sdf = popup.substring(popup.indexOf("../struc/") + 9, popup.indexOf(".sdf") + 4);
      // CC(C)O has 4 heavy atoms and 8 hydrogens, and the stored structure must hold all 12.
      assertEquals(12, MolImporter.importMol(new String(Files.readAllBytes(new File(dir, "struc/" + sdf).toPath()), "UTF-8")).getAtomCount());
    } finally {
      try (Stream<Path> files = Files.walk(dir.toPath())) {
        // Reverse order lists files before the folders that contain them, so each folder is empty
        // when it is deleted.
        files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
      }
    }
  }
}
