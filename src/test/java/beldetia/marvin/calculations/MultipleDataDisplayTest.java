/*
 * Checks how MultipleDataDisplay arranges molecular dynamics results from several runs. Each run
 * is followed by store, and getResultComponent then builds a split pane whose left viewer holds
 * the first frame of each run and whose right viewer holds all later frames in run order. The
 * component is read on the Swing event thread through invokeAndWait. A later run whose frame count
 * differs from the stored runs makes getResultComponent throw.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.view.swing.ViewPanel;

import java.util.Properties;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Per-run data: each run's first result molecule on the left, its other results in a row on the
 * right; runs with another number of results are refused.
 */
public class MultipleDataDisplayTest
{
	@Test
	public void runsGoLeftAndTheirOtherFramesRight() throws Exception
	{
		MolecularDynamicsPlugin md = new MolecularDynamicsPlugin();
		Properties p = new Properties();
		// 40 steps sampled every 20 give the frame count that each run must match; the test reads
		// the actual count from the plugin rather than assuming it.
		p.setProperty("stepno", "40");
		p.setProperty("samplinginterval", "20");
		md.setParameters(p);
		MultipleDataDisplay d = new MultipleDataDisplay();
		d.setPlugin(md);
		for (String s : new String[] {"CO", "CC"}) {
			Calculator.runPlugin(md, MolImporter.importMol(s));
			// store must follow each run, because it records the plugin's current result molecules
			// before the next run replaces them.
			d.store();
		}
		int frames = md.getResultMolecules().length;
		assertTrue(frames > 1);
		// The viewers are Swing components, so they are built and inspected on the event thread;
		// the checked PluginException is rethrown unchecked because the Runnable cannot declare
		// it.
		SwingUtilities.invokeAndWait(() -> {
			try {
				JSplitPane split = (JSplitPane)d.getResultComponent();
				ViewPanel runs = (ViewPanel)split.getLeftComponent(), rest = (ViewPanel)split.getRightComponent();
				assertEquals(2, runs.getMolCount());
				// Index 1 is the second run, CC, which has 8 atoms with hydrogens (C2H6).
				assertEquals(8, runs.getM(1).getAtomCount());
				// Each run contributes all frames but its first to the right panel, so two runs
				// give 2*(frames-1) molecules.
				assertEquals(2*(frames-1), rest.getMolCount());
				// The first run's later frames take indices 0 to frames-2, so index frames-1 is
				// the first later frame of CC.
				assertEquals(8, rest.getM(frames-1).getAtomCount());
			} catch (PluginException e) {
				throw new RuntimeException(e);
			}
		});
		// Doubling the step count at the same sampling interval gives this third run a different
		// number of frames from the two stored ones.
		p.setProperty("stepno", "80");
		md.setParameters(p);
		Calculator.runPlugin(md, MolImporter.importMol("C"));
		d.store();
		try {
			d.getResultComponent();
			fail();
		} catch (PluginException e) {
			assertTrue(e.getMessage().startsWith("Unexpected number of result molecules"));
		}
	}
}
