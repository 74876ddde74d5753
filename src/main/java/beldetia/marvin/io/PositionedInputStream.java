package beldetia.marvin.io;

import beldetia.marvin.util.text.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class is a BufferedInputStream with additional features for traverse.
 * It is capable to manage random access stream, and to guess the
 * type of file's encoding most of the cases.
 *
 */
public class PositionedInputStream extends BufferedInputStream
{
    /**
     * Holds the bytes of the line being read. lineCurrentColumn counts characters, so the byte
     * length is lineCurrentColumn times the word length.
     */
    protected ByteBuffer lineByteBuffer = ByteBuffer.allocate(128);
    protected int lineCurrentColumn = 0;
    /**
     * View of buf used for 16-bit reads. It must be rewrapped and given the encoding's byte order
     * whenever buf is replaced.
     */
    private ByteBuffer byteBuf = null;
    private int lineCount = 0;
    private long lastLinePointer = 0;
    private String lastLine = null;
    private ByteBuffer lastLineByteBuffer = null;
    private StringBuffer grabLinesBuffer = null;
    private String grabbedLines = null;
    protected Encoding encoding = null;
    /**
     * Stays 0 unless setDesiredBufferSize is called. At 0, putBackLine never shrinks the buffer.
     */
    private int desiredBufsize = 0;
    private int initialChunkSize;
    /*
     *   Ha a pos-nál korábbi adatokat át kell pakolni, mert és a külső stream nem
     * random access, akkor az bufincRead() használata esetén ezt nem tesszük meg, mert
     * a putBack*() miatt pos-nál korábbi adatokat meg kell őrizni. Viszont ezt csak
     * akkor tesszük meg, ha a buffer eléri a pos mögötti tartomány méretét.
     *   A pos mögötti tartomány használata azért szükséges, hogy a putBack() által az
     * aktuális bufferhez őrzött byte-okat visszatehessük a bufferbe.
     */
    private long filePointer = 0;

    public PositionedInputStream(InputStream is) throws IOException
    {
        super(is);
        init(null, 1024);
    }

    public PositionedInputStream(InputStream is, int size) throws IOException
    {
        this(is, size, null, 1024);
    }

    public PositionedInputStream(InputStream is, String encoding)
        throws IOException
    {
        super(is);
        init(encoding, 1024);
    }

    public PositionedInputStream(InputStream is, int size, String encoding)
        throws IOException
    {
        this(is, size, encoding, 1024);
    }

    protected PositionedInputStream(InputStream is, int size,
            String encoding, int initChunkSize) throws IOException
    {
        super(is, size);
        init(encoding, initChunkSize);
    }

    /**
     * Initialize this object with initial buffer capacity =
     *     min( ((buf.length < initialChunkSize) ? buf.length : initialChunkSize), count)
     *   It may be useful for partial file opening.
     *
     * @param encoding The preset encoding of this stream
     *        (can be null when must be guessed)
     * @param initialChunkSize Initial preloading size.
     */
    private void init(String encoding, int initialChunkSize)
        throws IOException
    {
        this.byteBuf = ByteBuffer.wrap(this.buf);

        this.encoding = Encoding.forName(encoding);
        // Preloads through bufincRead, which grows buf and keeps earlier bytes instead of
        // discarding them. The whole preloaded chunk therefore stays available for guessing the
        // encoding.
        for (int i = 0; i < initialChunkSize || i != count; i++)
        {
            if (bufincRead() == -1)
                break;
        }
        // Rewinds so the preloaded bytes are returned by later reads. filePointer stays 0 because
        // bufincRead goes through super.read.
        pos = 0;
        // Guessing needs at least two bytes. With fewer, encoding stays null and lines are read as
        // 8-bit text in the platform default charset.
        if (this.encoding == null && count >= 2)
        {
            this.encoding = EncodingUtil.getEncoding(buf, 0, count);
        }
        setByteOrder(byteBuf);
        setByteOrder(lineByteBuffer);
    }

    /**
     * Sets the desired buffer size.
     * It may be useful for putBackline
     */
    public void setDesiredBufferSize(int desiredBufsize)
    {
        this.desiredBufsize = desiredBufsize;
    }

    /**
     * Visszaadja a következő beolvasott byte-ot, vagy -1-et, ha elértük a
     * végét a bemenetének.
     *
     * @return Próbál visszaadni egy byte-ot, amennyiben nem lehetséges akkor
     * -1-et.
     * @see java.io.BufferedInputStream#read()
     */
    public int read() throws IOException
    {
        // filePointer counts only bytes delivered to callers. Internal methods call super.read
        // directly and adjust filePointer themselves, so no byte is counted twice.
        int res = super.read();
        if (res != -1)
            filePointer++;
        return res;
    }

    /**
     * Incrális buffer olvasás, ha szükséges.
     * Beállítja a ByteOrder-t az új ByteBuffer-nél.
     */
    protected final int bufincRead() throws IOException
    {
        // Unlike super.read, a refill here keeps the consumed bytes in front of the new chunk.
        // Example: 1024 bytes held and 1024 newly read give a 2048-byte buf with pos 1025, one
        // past the byte just returned.
        if (this.pos == this.count)        // kell kiegészíteni
        {
            // The refill inside super.read overwrites buf from index 0, so the current content
            // must be copied out first.
            byte[] backup = new byte[count];    // megőrizzük az eredeti beolvasott adatot
            System.arraycopy(buf, 0, backup, 0, this.count);
            int res = super.read();
            byte[] newbuf = new byte[backup.length + count];
            System.arraycopy(backup, 0, newbuf, 0, backup.length);
            System.arraycopy(buf, 0, newbuf, backup.length, count);
            buf = newbuf;
            byteBuf = ByteBuffer.wrap(buf);
            setByteOrder(byteBuf);
            // At end of input the refill reads nothing, so buf keeps its old content and pos
            // equals count again.
            pos = (count > 0) ? backup.length + 1 : backup.length;
            count = buf.length;                 // beállítjuk az új méretet
            return res;
        }
        else
        {
            return super.read();
        }
    }

    /**
     * Visszaadja a következő beolvasott adatokat, vagy -1-et, ha elértük a
     * végét a bemenetének.
     *
     * @param b
     *        Az a byte tömb, amibe beleolvasunk.
     * @param off
     *        Offset a bytetömbön.
     * @param len
     *        Elvárt adatmennyiség.
     * @return A beolvasott elemek száma.
     * @see java.io.BufferedInputStream#read(byte[], int, int)
     */
    public int read(byte b[], int off, int len) throws IOException
    {
        int n = super.read(b, off, len);
        if (n > 0)
            filePointer += n;
        return n;
    }

    /**
     * Skips a given number of elements in the stream.
     *
     * @param n
     *        Skippable elements.
     * @return
     *        Skipped elements
     * @see java.io.BufferedInputStream#skip(long)
     */
    public long skip(long n) throws IOException
    {
        long m = super.skip(n);
        if (m > 0)
            filePointer += m;
        return m;
    }

    /**
     * After stream reseted (with mark()), filepointer must be re-established
     */
    public void reset() throws IOException
    {
        // super.reset moves pos back to the mark, and filePointer follows by the same distance.
        // For example, pos 50 and mark 20 take 30 off.
        int pos0 = pos;
        super.reset();
        filePointer += pos - pos0;
    }

    /**
     * Starts a new grab lines process.
     */
    public final void startGrabLines()
    {
        grabLinesBuffer = new StringBuffer();
    }

    /**
     * Terminate a grab lines process. The grabbed content is gettable.
     */
    public final String endGrabLines()
    {
        if (grabLinesBuffer != null)
        {
            grabbedLines = grabLinesBuffer.toString();
            grabLinesBuffer = null;
            return grabbedLines;
        }
        return null;
    }

    /**
     * Gets the last grabbed buffer.
     */
    public final String getGrabbedLines()
    {
        return grabbedLines;
    }

    /**
     * Visszaadja a következő sort.
     *
     * @return Egy String típusával tér vissza, amennyiben nem lehetséges,
     * akkor null-t ad vissza.
     * @throws IOException
     *         Folyamat hibás.
     */
    public String readLine() throws IOException
    {
        int wordLength  = 1;
        if (encoding != null)
            wordLength = encoding.wordLength();
        /* Store file pointer position */
        lastLinePointer = filePointer;
        /* at least one more character must be available */
        if (!putNextCharIntoBuf())
        {
            // The saved line is dropped at end of input, so a following putBackLine throws.
            lastLine = null;
            lastLineByteBuffer = null;
            return null;
        }
        lineCurrentColumn = 0;
        int nlCount = 0;

        // Only 1- and 2-byte words are handled; any other word length throws below.
        if (wordLength == 1)
        {
            nlCount = readLine8bit();
        }
        else if (wordLength == 2)
        {
            nlCount = readLine16bit();
        }
        else
        {
            throw new IOException(encoding.name() + " not supported by readLine");
        }

        ++lineCount;
        // Byte length of the line; for example, 5 characters in a 2-byte encoding give 10 bytes.
        int lineLen  = lineCurrentColumn * wordLength;
        byte[] linebytes  = lineByteBuffer.array();
        String retStr= (encoding == null)
            ? new String(linebytes, 0, lineLen)
            : new String(linebytes, 0, lineLen, (encoding.order() == ByteOrder.LITTLE_ENDIAN)
                ? "x-UTF-16LE-BOM" : encoding.name());

        if (grabLinesBuffer != null)
        {
            grabLinesBuffer.append(retStr);
            // Grabbed text always ends each line with a single '\n', whatever terminator the input
            // had. putBackLine relies on this one-character suffix when trimming.
            grabLinesBuffer.append('\n');
        }

        lastLine = retStr;
        // The saved bytes have exactly the length consumed, line plus terminator, so putBackLine
        // can move pos and filePointer back by this length.
        lastLineByteBuffer = ByteBuffer.allocate(lineLen + (nlCount * wordLength));
        lastLineByteBuffer.put(linebytes, 0, lineLen);
        setByteOrder(lastLineByteBuffer);

        // restore the line terminator read with the line
        if (nlCount == 1)
        {
            // The terminator is rewritten rather than copied. One terminator is stored as 0x0a and
            // a pair as 0x0d 0x0a, whichever form the input used.
            setWord(lastLineByteBuffer, lineLen, 0x000a);
        }
        else if (nlCount == 2)
        {
            setWord(lastLineByteBuffer, lineLen, 0x000d);
            setWord(lastLineByteBuffer, lineLen + wordLength, 0x000a);
        }
        return retStr;
    }

    /**
     * Reads a string in 1-byte encoding with respect of 0x0a and 0x0d end of
     * line codes.
     * @return Number of end of line characters read
     * @throws IOException
     */
    private int readLine8bit() throws IOException
    {
        int nlCount = 0;
        while (true)
        {
            byte lastAddChar = 0;   // ha 0, nem állt be vissza kell-e, vagy -1-e
            // Scans only the buffered bytes. When they run out without a terminator, the peek
            // below refills buf and the outer loop continues the same line.
            while (this.pos < this.count)
            {
                byte bt = buf[this.pos];
                ++this.pos;
                ++filePointer;
                if (bt == 0x0a || bt == 0x0d)   // \n or \r or \r\n
                {
                    lastAddChar = bt;
                    ++nlCount;
                    break;
                }
                byte[] bba = lineByteBuffer.array();
                // Doubles the line buffer when it is full, copying the columns already filled.
                if (lineCurrentColumn >= bba.length)
                {
                    byte[] newLineByte = new byte[(bba.length << 1)];
                    System.arraycopy(bba, 0, newLineByte, 0, this.lineCurrentColumn);
                    bba = newLineByte;
                    lineByteBuffer = ByteBuffer.wrap(newLineByte);
                }
                bba[lineCurrentColumn++] = bt;
            }
            // Peek at the next byte. super.read refills buf when it is exhausted, and stepping pos
            // back leaves the byte unread, so filePointer is not advanced.
            int nxtByte = super.read();
            if (nxtByte != -1)
              --this.pos;   // keventyűnk ha nem a sor vége volt
            if (lastAddChar != 0) // sor vége volt
            {
                // A \r\n or \n\r pair counts as one terminator, and both bytes are consumed. A
                // repeated byte such as \n\n is left in place, so it ends an empty next line.
                if (nxtByte == 0x0d || nxtByte == 0x0a)
                {
                    // kettő darab sorvége volt
                    if (nxtByte != lastAddChar)
                    {
                        ++this.pos;
                        ++filePointer;
                        ++nlCount;
                    }
                }
                break;
            }
            else if (nxtByte == -1)
            {
                // nincs tovább
                break;
            }
        }

        return nlCount;
    }

    /**
     * Reads a string in 2-byte encoding with respect of
     * 0x0a and 0x0d end of line codes in byteOrder.
     * @return Number of end of line characters read
     * @throws IOException
     */
    private int readLine16bit() throws IOException
    {
        int nlCount = 0;
        while (true)
        {
            short lastAddChar = 0;  // ha 0, nem állt be
            while (this.pos < this.count)
            {
                // Characters are read as whole 2-byte words in the buffer's byte order, so pos and
                // filePointer move by 2.
                short bt = byteBuf.getShort(this.pos);
                this.pos += 2;
                filePointer += 2;
                if (bt == 0x0a || bt == 0x0d)   // \n or \r or \r\n
                {
                    lastAddChar = bt;
                    ++nlCount;
                    break;
                }
                byte[] bba = lineByteBuffer.array();
                if (2 * lineCurrentColumn >= bba.length)
                {
                    byte[] newLineByte = new byte[(bba.length << 1)];
                    System.arraycopy(bba, 0, newLineByte, 0, 2 * this.lineCurrentColumn);
                    byte[] workArray = newLineByte;
                    lineByteBuffer = ByteBuffer.wrap(workArray);
                    // A freshly wrapped buffer starts big-endian, so the order must be set again
                    // before putShort.
                    setByteOrder(lineByteBuffer);
                }
                lineByteBuffer.putShort(2 * lineCurrentColumn, (short) bt);
                ++lineCurrentColumn;
            }

            // Peek at the next word. Two super.read calls get both bytes buffered, then pos steps
            // back and the word is read in byte order.
            int nxtByte = super.read();
            if (nxtByte != -1)
            {
                nxtByte = super.read();
                if (nxtByte != -1)
                {
                    this.pos -= 2;   // keventyűnk ha nem a sor vége volt
                    nxtByte = byteBuf.getShort(this.pos);
                }
            }
            if (lastAddChar != 0) // sor vége volt
            {
                // Same pair rule as in readLine8bit, applied to 2-byte words.
                if (nxtByte == 0x0d || nxtByte == 0x0a)
                {
                    // kettő darab sorvége volt
                    if (nxtByte != lastAddChar)
                    {
                        this.pos += 2;
                        filePointer += 2;
                        ++nlCount;
                    }
                }
                break;
            }
            else if (nxtByte == -1)
                break;
        }
        return nlCount;
    }

    /**
     * Returns a word as an unsigned number.
     */
    protected int getWord(ByteBuffer bb, int index)
    {
        // index is a byte offset, not a character index. In the 2-byte case the mask turns the
        // sign-extended short into 0 to 65535.
        int word = 0;
        if (encoding != null)
        {
            int wordLength  = encoding.wordLength();
            if (wordLength == 1)
                word = ((int) bb.get(index)) & 0xff;
            else if (wordLength == 2)
                word = ((int) bb.getShort(index)) & 0xffff;
        }
        else
        {
            word = ((int) bb.get(index)) & 0xff;
        }
        return word;
    }

    /**
     * Sets a word as an unsigned number. It truncates the values. User must
     * test if it is negative etc by him/herself.
     */
    protected void setWord(ByteBuffer bb, int index, int word)
    {
        // index is a byte offset. Only the low 8 or 16 bits of word are stored.
        if (encoding != null)
        {
            int wordLength  = encoding.wordLength();
            if (wordLength == 1)
                bb.put(index, (byte) (word & 0xff));
            else if (wordLength == 2)
                bb.putShort(index, (short) word);
        }
        else
        {
            bb.put(index, (byte) (word & 0xff));
        }
    }

    // egy karaktert már el tudunk olvasni?
    private boolean putNextCharIntoBuf() throws IOException
    {
        // Reads one whole word ahead and then steps pos back, checking that at least one character
        // can still be read without consuming it.
        int wordLength = 1;
        if (encoding != null)
            wordLength = encoding.wordLength();
        for (int i = 0; i < wordLength; ++i)
        {
            if (super.read() == -1)
                return false;
        }
        pos -= wordLength;
        return true;
    }

    /**
     * Returns how many lines were read from beginning.
     */
    public final int getLineCount()
    {
        return lineCount;
    }

    /**
     * Puts the last read line back to the stream
     */
    public final void putBackLine() throws IOException
    {
        byte[] pbArray = (lastLineByteBuffer != null) ? lastLineByteBuffer.array() : null;
        if (pbArray != null)
        {
            // Fast path: the line's bytes are still in buf before pos, so only pos moves back. The
            // bytes left there are the original ones, including the original terminator.
            if (pbArray.length <= this.pos)
            {
                /*
                   Ebben az esetben csak arrébb kell tenni a pontert.
                */
                this.pos -= pbArray.length;
                // sőt még az is előfordulhat, hogy buffert kell csinálni
                int r = buf.length - desiredBufsize;
                // Drops the r consumed bytes at the front to shrink buf to desiredBufsize, and
                // only when all of them lie before pos. At the default size 0, r equals
                // buf.length, which pos cannot reach after moving back at least one byte.
                if (r > 0 && r <= this.pos)
                {
                    // érdemes buffert csinálni (r > 0)
                    // és annyit lefelezünk, amennyiben van belőle (r <= pos)
                    byte[] newbuf = new byte[desiredBufsize];
                    this.pos -= r;
                    this.count -= r;
                    System.arraycopy(buf, r, newbuf, 0, this.count);
                    this.buf = newbuf;
                    this.byteBuf = ByteBuffer.wrap(buf);
                    setByteOrder(this.byteBuf);
                }
            }
            else
            {
                // A refill discarded the start of the line, and only pos of its bytes remain at
                // the front of buf. Example: a 10-byte line with pos 4 gives diff 6. The content
                // shifts right by 6, and the first 6 bytes come from the saved line.
                int diff = pbArray.length - this.pos ;
                // növelni kell a buffert.
                int newcount = this.count + diff;
                byte[] newBuf = (newcount <= this.buf.length) ?
                    this.buf : new byte[newcount];
                // System.arraycopy copies correctly even when source and target are the same
                // array.
                System.arraycopy(this.buf, 0, newBuf, diff, this.count);
                this.buf = newBuf;
                this.byteBuf = ByteBuffer.wrap(buf);
                setByteOrder(this.byteBuf);
                this.count = newcount;
                this.pos = 0;
                // adatok felülírják a sor elejét, ugyanis most ez a balról pos majd count a
                // puffer.
                for (int i = 0; i < diff; ++i)
                    this.buf[i] = pbArray[i];
            }

            this.lineCurrentColumn = 0;
            // Undoes exactly what readLine added to filePointer and lineCount.
            filePointer -= pbArray.length;
            --this.lineCount;
            if (grabLinesBuffer != null)
            {
                // remove the line together with its newline
                int nlen = grabLinesBuffer.length() - lastLine.length() - 1;
                // Removes the line and the '\n' readLine appended. The result is clamped at 0 when
                // grabbing started after the line was read.
                grabLinesBuffer.setLength((nlen >= 0) ? nlen : 0);
            }
            // The line is back in the stream; only a newly read line can be put back again.
            lastLine = null;
            lastLineByteBuffer = null;
            return;
        }
        throw new IOException("no line to put back");
    }

    /**
     * filePointer alaphelyzetbe állítása: 0
     */
    protected final void resetFilePointer()
    {
        this.filePointer = 0;
        this.lineCount = 0;
    }

    /**
     * Returns the current reading position.
     */
    public final long getFilePointer()
    {
        return filePointer;
    }

    public boolean isSeekable()
    {
        return (in instanceof SeekableInputStream);
    }

    /**
     * Positions the stream at a byte offset. currentLineCount is taken as the line count there,
     * since lines cannot be counted across a jump.
     */
    public void seek(long offset, int currentLineCount) throws IOException
    {
        if (in instanceof SeekableInputStream)
        {
            SeekableInputStream sis = (SeekableInputStream) in;
            // When already at offset nothing changes, not even the line count.
            if (offset != getFilePointer())
            {
                if (offset >= 0 && offset < count)
                {
                    this.pos = (int) offset;
                }
                else
                {
                    count = 0;
                    pos = 0;
                }
                // Line state and the saved line belong to the old position and are cleared, so
                // putBackLine throws until a new line is read.
                lineCount = currentLineCount;
                lineCurrentColumn = 0;
                lastLinePointer = 0;
                lastLine = null;
                lastLineByteBuffer = null;
                this.filePointer = offset;
                // The buffer is emptied after the underlying seek, so the next read fills it from
                // offset.
                sis.seek(offset);
                count = 0;
                pos = 0;
            }
        }
        else
        {
            // A plain stream can only move forward, and a backward move throws. skip may skip
            // fewer bytes than asked, so it repeats until filePointer reaches offset or the input
            // ends.
            long diff = offset - getFilePointer();
            if (diff > 0)
            {
                while (diff > 0L)
                {
                    if (skip(diff) <= 0)
                        throw new java.io.EOFException("cannot seek beyond end of input");
                    diff = offset - getFilePointer();
                }
                lineCount = currentLineCount;
            }
            else if (diff < 0)
            {
                throw new IOException("internal error: " +
                    "input stream is not seekable");
            }
        }
    }

    public long length() throws IOException
    {
        if (in instanceof SeekableInputStream)
        {
            SeekableInputStream sis = (SeekableInputStream) in;
            return sis.length();
        }
        else
        {
            throw new IOException("input stream is not seekable");
        }
    }

    /**
     * Returns the known encoding.
     */
    public final Encoding getEncoding()
    {
        return this.encoding;
    }

    /**
     * Sets the known encoding.
     */
    public final void setEncoding(Encoding enc)
    {
        // Every buffer used for 16-bit access must follow the new byte order. An encoding without
        // an order falls back to big-endian, as in setByteOrder; a null encoding keeps the current
        // orders.
        this.encoding = enc;
        if (enc != null)
        {
            ByteOrder bo = enc.order();
            if (bo == null)
                bo = ByteOrder.BIG_ENDIAN;
            byteBuf.order(bo);
            lineByteBuffer.order(bo);
            if (lastLineByteBuffer != null)
                lastLineByteBuffer.order(bo);
        }
    }

    public final void setEncoding(String encoding)
    {
        setEncoding(Encoding.forName(encoding));
    }

    /**
     * Must be applied to every newly wrapped buffer, because wrap always starts big-endian.
     */
    protected void setByteOrder(ByteBuffer bb)
    {
        ByteOrder bo = (encoding != null) ? encoding.order() : null;
        if (bo == null)
            bo = ByteOrder.BIG_ENDIAN;
        bb.order(bo);
    }
}
