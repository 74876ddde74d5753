package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * This class is a working buffer above a sequential-only
 * <code>MDocSource</code>. It is necessary, which when user want to reread
 * some (maybe) part of the document list.
 *
 */
public class RewindableMDocSource extends MDocSource
{
    private MDocSource docSource;
    /**
     * Record numbers are absolute indexes of docSource. buffer is a ring: slot bufferStartIndex
     * holds record bufferStartRecord, and bufferLength slots follow it.
     */
    private MDocument[] buffer;
    private int bufferStartRecord;
    private int bufferStartIndex;
    private int bufferLength;
    /**
     * Index of the record nextDoc returns next. It can be behind docSource's count after a
     * backward seek.
     */
    private int nextRecord;
    /**
     * docSource's count when it was wrapped; records before it are never stored here.
     */
    private int initialRecordCount;

    // temporary file storage for records that do not fit in the buffer
    private long[] tempRecordPos;
    /**
     * Temp record k holds record initialRecordCount + k, with its bytes between tempRecordPos[k]
     * and tempRecordPos[k+1]. tempCurrentPos is the temp record at the file pointer.
     */
    private RandomAccessFile tempFile;
    private int tempCurrentPos;
    private int tempRecord;
    private int tempRecordMax;
    private long tempFileLength;

    public RewindableMDocSource(MDocSource docSource, int bufferSize)
    {
        this.docSource = docSource;
        int recordCount = docSource.getRecordCount();
        bufferStartIndex = 0;
        initialRecordCount = recordCount;
        nextRecord = initialRecordCount;
        bufferStartRecord = initialRecordCount;
        bufferLength = 0;
        buffer = new MDocument[bufferSize];
    }

    /**
     * Read the record to which it has been seeked, or if nothing has been seeked
     * it returns the next record from the file. In case of rewdindable docsource it
     * can re-read the documents placed in its internal cache.
     * @return The record or null if no record has been found, which happens generally if seek
     *         is called beyond the end of the file.
     */
    public MDocument nextDoc() throws IOException
    {
        MDocument doc = null;
        if (nextRecord >= bufferStartRecord &&
            nextRecord < bufferStartRecord + bufferLength)
        {
            // read from cache
            int r = nextRecord;
            nextRecord++;
            doc = buffer[(bufferStartIndex + (r - bufferStartRecord)) % buffer.length];
        }
        else if (nextRecord >= initialRecordCount && nextRecord < docSource.getRecordCount())
        {
            // read from temp file
            doc = readTemp();
            nextRecord++;
        }
        else if (nextRecord >= docSource.getRecordCount())
        {
            // read from docsource
            for (int count = nextRecord - docSource.getRecordCount() + 1; count > 0; --count)
            {
                doc = readDocSource();
                if (doc == null)
                    break;
                nextRecord++;
            }
        }
        return doc;
    }

    public boolean skipRecord() throws IOException
    {
        // Cached or already read records are passed over without deserializing. Only the record at
        // the frontier is read from docSource, so a later rewind can return it.
        if (nextRecord >= bufferStartRecord &&
             nextRecord < bufferStartRecord + bufferLength)
        {
            // reading directly in buffer
            int r = nextRecord;
            nextRecord++;
        }
        else if (nextRecord < docSource.getRecordCount())
        {
            // record is in the temp file, no need to read it
            nextRecord++;
        }
        else if (nextRecord == docSource.getRecordCount())
        {
            // reading next record from input (skip)
            if (readDocSource() == null)
                return false;
            nextRecord++;
        }
        else
            return false;
        return true;
    }

    /**
     * Retrieves the label of a document
     * @param recordIndex The index of the document to be read.
     * @param doc
     * @return The label.
     */
    public String getDocLabel(int recordIndex, MDocument doc)
    {
        return docSource.getDocLabel(recordIndex, doc);
    }

    // read in new docSource
    private MDocument readDocSource() throws IOException
    {
        int curIndex = docSource.getRecordCount();
        MDocument doc = docSource.nextDoc();
        // docSource did not advance, so input has ended; the window is left as it was.
        if (docSource.getRecordCount() != curIndex + 1)
            return null;
        int inBufferIndex;
        // Appending right after the window grows it until full, then evicts the oldest slot. The
        // first eviction creates the temp file, which first copies the whole window so no record
        // is lost.
        if (curIndex == bufferStartRecord + bufferLength)
        {
            if (bufferLength < buffer.length)
            {
                // buffer not full yet
                inBufferIndex = (bufferStartIndex + bufferLength) % buffer.length;
                ++bufferLength;
            }
            else
            {
                if (tempFile == null) createTemp();
                ++bufferStartRecord;
                inBufferIndex = bufferStartIndex;
                bufferStartIndex = ++bufferStartIndex % buffer.length;
            }
        }
        else
        {
            // The window does not end at this record, so it restarts here.
            for (int i = bufferStartIndex; i < bufferLength; ++i)
            {
                buffer[(bufferStartIndex + i) % buffer.length] = null;
            }
            bufferStartIndex = 0;
            bufferStartRecord = curIndex;
            bufferLength = 1;
            inBufferIndex = 0;
        }
        buffer[inBufferIndex] = doc;

        // records beyond the buffer capacity are also saved to the temp file
        if (docSource.getRecordCount() - initialRecordCount > buffer.length)
            writeTemp(inBufferIndex);
        return doc;
    }

    // read doc from temp file
    private MDocument readTemp() throws IOException
    {
        int curIndex = nextRecord;

        long prevPos = tempRecordPos[curIndex - initialRecordCount];
        long nextPos = tempRecordPos[curIndex + 1 - initialRecordCount];

        // Seeks only when reading out of order; sequential reads continue from the current file
        // pointer.
        if (curIndex != tempCurrentPos + initialRecordCount)
        {
            tempFile.seek(prevPos);
        }
        byte[] docByte = new byte[(int) (nextPos - prevPos)];
        tempFile.readFully(docByte);
        tempCurrentPos++;

        ByteArrayInputStream bais = new ByteArrayInputStream(docByte);
        ObjectInputStream ois = new ObjectInputStream(bais);

        MDocument doc;
        try
        {
            doc = (MDocument) ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("Invalid temporary file");
        }
        int inBufferIndex;
        // Same window update as in readDocSource, but an evicted record is already in the temp
        // file, so nothing is written.
        if (curIndex == bufferStartRecord + bufferLength)
        {
            if (bufferLength < buffer.length)
            {
                inBufferIndex = (bufferStartIndex + bufferLength) % buffer.length;
                ++bufferLength;
            }
            else
            {
                ++bufferStartRecord;
                inBufferIndex = bufferStartIndex;
                bufferStartIndex = ++bufferStartIndex % buffer.length;
            }
        }
        else
        {
            resetBuffer(curIndex);
            inBufferIndex = 0;
        }
        buffer[inBufferIndex] = doc;
        return doc;
    }

    // creates the temporary file, and writes the content of the
    // buffer into it.
    private void createTemp() throws IOException
    {
        File mTempFile = File.createTempFile("marvin", (String) null);
        mTempFile.deleteOnExit();
        tempFile = new RandomAccessFile(mTempFile, "rw");
        tempCurrentPos = 0;
        tempRecordMax = 0;
        tempFileLength = 0;
        // One more entry than records, since entry k+1 marks where record k ends.
        tempRecordPos = new long[bufferLength + 1];
        tempRecordPos[0] = 0;
        for (int i = 0; i < bufferLength; ++i)
        {
            writeTemp((bufferStartIndex + i) % buffer.length);
        }
    }

    private void writeTemp(int inBufferIndex) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(buffer[inBufferIndex]);
        oos.flush();
        byte[] docByte = baos.toByteArray();

        // Writes always append at the end; readTemp may have left the file pointer at an earlier
        // record.
        if (tempRecord < tempRecordMax)
        {
            tempFile.seek(tempFile.length());
            tempCurrentPos = tempRecordMax;
        }

        tempFile.write(docByte);

        tempCurrentPos++;
        tempRecordMax++;

        if (tempRecordMax >= tempRecordPos.length)
        {
            // Keeps index tempRecordMax valid. For example, length 4 with tempRecordMax 4 gives (4
            // + 2) * 3 / 2 = 9 entries.
            long[] temp = new long[(tempRecordMax + 2) * 3 / 2];
            System.arraycopy(tempRecordPos, 0, temp, 0, tempRecordPos.length);
            tempRecordPos = temp;
        }
        tempFileLength += docByte.length;

        // End offset of the record just written, which is also where the next one starts.
        tempRecordPos[tempRecordMax] = tempFileLength;
    }

    // resets the reading buffer, and reset indexes
    private void resetBuffer(int startIndex)
    {
        for (int i = bufferStartIndex; i < bufferLength; ++i)
        {
            buffer[(bufferStartIndex + i) % buffer.length] = null;
        }
        bufferStartIndex = 0;
        bufferStartRecord = startIndex;
        bufferLength = 1;
    }

    /**
     * The source is always random access.
     * @return true
     */
    public boolean isRewindable()
    {
        return true;
    }

    /**
     * Put the stream to the record specified.
     * @param recordIndex The zero based index of the record
     * @throws EOFException Seeking beyond the end of the stream.
     * @throws IOException Error occured during seeking.
     */
    public void seekRecord(int recordIndex, final MProgressMonitor indicator)
                 throws EOFException, IOException
    {
        // A backward seek only moves nextRecord, and nextDoc then serves the record from the
        // window or the temp file. A forward seek reads through seekForward and throws
        // EOFException if input ends first.
        if (recordIndex == nextRecord)
            // nem mozdulunk
            return;
        else if (recordIndex > nextRecord)
        {
            int checkedIndex = seekForward(recordIndex, indicator);
            if (checkedIndex != recordIndex)
                throw new EOFException("Cannot seek beyond end of file.");
        }
        nextRecord = recordIndex;
    }

    /**
     * Seeks a record from whose start position we already reached.
     *
     * @param recordIndex Zero based index of the record, which we want to see.
     *
     * @exception IOException If any error occurs during seeking.
     */
    protected void seekVisitedRecord(final int recordIndex) throws IOException
    {
        nextRecord = recordIndex;
    }

    /**
     * Checks if the internal reader reached the end of the container.
     * @return true if internal reader reached the end, false otherwise
     */
    public boolean isEndReached()
    {
        return docSource.isEndReached();
    }

    /**
     * Return the record index of the current index, which can be useful to
     * compute the number of records succesfully read.
     *
     * @return The zero based index of the next record.
     */
    public int getRecordCount()
    {
        // This is the read position, not the number of records read; getRecordCountMax gives that.
        return nextRecord;
    }

    public int getRecordCountMax()
    {
        return docSource.getRecordCount();
    }

    /**
     * Sometimes it is simple to guess the number of records just by reading
     * the first few ones.
     * @return The estimated number of records, or -1 if the number of records
     * cannot be estimated.
     */
    public int estimateNumRecords()
    {
        return docSource.estimateNumRecords();
    }

}
