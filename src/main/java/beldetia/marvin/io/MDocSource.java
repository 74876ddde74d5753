package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * A sequence of documents (records) read one after the other, possibly with random access.
 * Record indexes start at 0; {@link #getRecordCount} is the index of the record
 * {@link #nextDoc} returns next.
 */
public abstract class MDocSource {

    public MDocSource() {
    }

    /**
     * Reads the next document.
     * @return the document, or null at the end
     */
    public abstract MDocument nextDoc() throws IOException;

    /**
     * Passes over the next record.
     * @return false if there was none
     */
    public boolean skipRecord() throws IOException {
	return nextDoc() != null;
    }

    /**
     * Gets the label shown for a record: its 1-based number.
     */
    public String getDocLabel(int recordIndex, MDocument doc) {
	return String.valueOf(recordIndex + 1);
    }

    /**
     * Tells whether records already read can be read again.
     */
    public boolean isRewindable() {
	return false;
    }

    /**
     * Moves to a record, so that {@link #nextDoc} returns it.
     * @exception EOFException if the input ends before the record
     * @exception IOException if the record was passed and the source cannot go back
     */
    public void seekRecord(int recordIndex, MProgressMonitor pmon)
	throws EOFException, IOException {
	if (recordIndex < getRecordCount()) {
	    if (!isRewindable())
		throw new IOException("Cannot seek backward in a sequential source");
	    seekVisitedRecord(recordIndex);
	} else if (seekForward(recordIndex, pmon) != recordIndex) {
	    throw new EOFException("Cannot seek beyond end of file.");
	}
    }

    /**
     * Moves back to a record already read; only rewindable sources can.
     */
    protected void seekVisitedRecord(int recordIndex) throws IOException {
	throw new IOException("Cannot seek backward in a sequential source");
    }

    /**
     * Skips records until the given index is reached, the input ends or the monitor is cancelled.
     * @return the index reached
     */
    protected int seekForward(int recordIndex, MProgressMonitor pmon) throws IOException {
	while (getRecordCount() < recordIndex) {
	    int n = getRecordCount();
	    if (!skipRecord() && getRecordCount() == n)
		break;
	    if (pmon != null && (!pmon.setProgressValue(getRecordCount()) || pmon.isCanceled()))
		break;
	}
	return getRecordCount();
    }

    /**
     * Tells whether the end of the input has been reached.
     */
    public abstract boolean isEndReached();

    /**
     * Gets the index of the next record, i.e. the number of records read so far.
     */
    public abstract int getRecordCount();

    /**
     * Gets the number of records known to exist: those read so far unless the source knows more.
     */
    public int getRecordCountMax() {
	return getRecordCount();
    }

    /**
     * Estimates the number of records.
     * @return the estimate, or -1 if it cannot be given
     */
    public int estimateNumRecords() {
	return -1;
    }
}
