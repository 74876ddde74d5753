package beldetia.marvin.view;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * The records a viewer shows, read from a document source when first asked for and kept
 * (with their labels) in a record array.
 */
public class MDocStorage
{
	/**
	 * Reading a record was canceled by the progress monitor.
	 */
	public static class CancellationException extends IOException
	{
		private static final long serialVersionUID = 1L;

		public CancellationException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * The record does not exist or the source cannot go back to it.
	 */
	public static class RecordUnavailableException extends IOException
	{
		private static final long serialVersionUID = 1L;

		public RecordUnavailableException(String msg)
		{
			super(msg);
		}
	}

	private MDocSource source = null;
	private int firstRecord = 0;
	private StoredRecordArray records = new StoredRecordArray(0);
	private Runnable listener = null;

	/**
	 * @param l told when the source or the record count changes
	 */
	public void setChangeListener(Runnable l)
	{
		listener = l;
	}

	/**
	 * Shows the records of a source; the records stored before are dropped.
	 *
	 * @param first the index of the source's first record (records before it are skipped)
	 * @param count the number of records to show, 0 for all
	 */
	public synchronized void setDocSource(MDocSource src, int first, int count)
	{
		source = src;
		firstRecord = Math.max(0, first);
		try {
			for (int i=0; i<first && src.skipRecord(); i++) {}
		} catch (IOException ex) {
			// the records before the first are unreadable; the reading of the others will tell
		}
		int n = count > 0 ? count : Math.max(src.getRecordCountMax(), src.estimateNumRecords());
		records = new StoredRecordArray(Math.max(0, n));
		if (n <= 0)
			readAll(src);
		if (listener != null)
			listener.run();
	}

	/**
	 * Reads the records of a source that cannot tell their number.
	 */
	private void readAll(MDocSource src)
	{
		try {
			MDocument doc;
			for (int i=0; (doc = src.nextDoc()) != null; i++) {
				records.setSize(i+1);
				StoredRecord r = new StoredRecord(doc);
				r.setLabels(new String[] {src.getDocLabel(i, doc)});
				records.set(i, r);
			}
		} catch (IOException ex) {
			// the records read so far are shown
		}
	}

	/**
	 * @return the number of records known
	 */
	public synchronized int getSize()
	{
		return records.size();
	}

	/**
	 * @return the record's document, read from the source if needed
	 * @throws CancellationException if the monitor canceled the reading
	 * @throws RecordUnavailableException if there is no such record
	 */
	public MDocument getMainDoc(int irec, MProgressMonitor pmon) throws IOException
	{
		StoredRecord r = getRecord(irec);
		if (r != null)
			return r.getMainDocument();
		synchronized (this) {
			if (source == null || irec < 0)
				throw new RecordUnavailableException("no record "+irec);
			if (irec < records.size() && (r = records.get(irec)) != null)
				return r.getMainDocument();
			MDocument doc;
			try {
				if (pmon != null)
					pmon.initProgressMonitor("Reading record "+(irec+1), source.getRecordCount(), irec);
				source.seekRecord(firstRecord+irec, pmon);
				doc = source.nextDoc();
			} catch (EOFException ex) {
				doc = null;
			}
			// a canceled seek stops before the record
			if (doc == null && pmon != null && pmon.isCanceled())
				throw new CancellationException("reading record "+(irec+1)+" canceled");
			if (doc == null)
				throw new RecordUnavailableException("no record "+irec);
			if (irec >= records.size()) {
				records.setSize(irec+1);
				if (listener != null)
					listener.run();
			}
			r = new StoredRecord(doc);
			r.setLabels(new String[] {source.getDocLabel(irec, doc)});
			records.set(irec, r);
			return doc;
		}
	}

	/**
	 * @return the label of a record already read, <code>null</code> otherwise
	 */
	public String getLabel(int irec)
	{
		StoredRecord r = getRecord(irec);
		String[] l = r != null ? r.getLabels() : null;
		return l != null && l.length > 0 ? l[0] : null;
	}

	/**
	 * @return <code>true</code> if a document source is set
	 */
	public synchronized boolean hasSource()
	{
		return source != null;
	}

	/**
	 * @return <code>true</code> if the record has been read
	 */
	public boolean isStored(int irec)
	{
		return getRecord(irec) != null;
	}

	private synchronized StoredRecord getRecord(int irec)
	{
		return irec >= 0 && irec < records.size() ? records.get(irec) : null;
	}
}
