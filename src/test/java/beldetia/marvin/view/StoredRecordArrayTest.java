package beldetia.marvin.view;

import static org.junit.Assert.*;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The record cache of the document storage keeps the storage mode it is asked for.
 */
public class StoredRecordArrayTest
{
	@Test
	public void setSparseKeepsTheAskedModeAndTheRecords()
	{
		StoredRecordArray a = new StoredRecordArray(10);
		StoredRecord r = new StoredRecord(new MDocument(new Molecule()));
		a.set(7, r);
		a.setSparse(true);
		a.setSparse(true);
		assertTrue(a.isSparse());
		a.setSparse(false);
		a.setSparse(false);
		assertFalse(a.isSparse());
		assertSame(r, a.get(7));
		assertNull(a.get(6));
	}
}
