package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The molecule grid module: the conformer chooser and the calculation displays build their
 * viewer panels with it.
 */
public class MolsViewTest
{
	@Test
	public void gridShowsTheMoleculesWithTheirLabels() throws Exception
	{
		FutureTask<Object> t = new FutureTask<Object>(new java.util.concurrent.Callable<Object>() {
			public Object call() throws Exception
			{
				Molecule[] mols = {MolImporter.importMol("CCO"), MolImporter.importMol("CC"), MolImporter.importMol("C")};
				for (Molecule m : mols)
					m.clean(2, null);
				MolsView mv = new MolsView();
				mv.callback("setMols", mols);
				mv.callback("setLabels", new String[] {"Conformer: 1", "Conformer: 2", "Conformer: 3"});
				ViewPanel vp = (ViewPanel)mv.callback("createViewPanel", null);
				assertEquals(3, vp.getViewHandler().getStorage().getSize());
				assertEquals(3, vp.getMolCount());
				assertEquals(1, vp.getM(2).getAtomCount());
				// the labels reach the cells
				assertEquals(2, vp.getM(1).getAtomCount());
				assertEquals("Conformer: 2", vp.getViewHandler().getStorage().getLabel(1));

				// a streaming source that knows no record yet gives an empty grid, no division by zero
				mv = new MolsView();
				mv.callback("setDocSource", new MDocSource() {
					public MDocument nextDoc() throws IOException
					{
						return null;
					}

					public boolean isEndReached()
					{
						return true;
					}

					public int getRecordCount()
					{
						return 0;
					}
				});
				vp = (ViewPanel)mv.callback("createViewPanel", null);
				assertEquals(0, vp.getMolCount());
				return null;
			}
		});
		SwingUtilities.invokeAndWait(t);
		t.get();
	}
}
