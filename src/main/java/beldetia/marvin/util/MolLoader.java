package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Reads the molecules of a file, URL or stream in two runs: the first (usually on a worker
 * thread) reads them, the second (on the event dispatch thread, started by the handler) hands
 * them to the handler.
 */
public class MolLoader implements Runnable
{
	/**
	 * Receives the molecules.
	 */
	public interface Handler
	{
		void molLoaded(Molecule[] mols, long id);

		/**
		 * Called at the end of each run.
		 *
		 * @return <code>true</code> if the loader was already removed
		 */
		boolean molLoaderFinished(MolLoader ml);
	}

	private InputStream is;
	private final URL base;
	private final String path;
	private final String format;
	private final long id;
	private Handler handler;
	private final ErrorDisplay errorDisplay;
	private HourglassHandler hourglass;
	private final boolean sync;
	private final int debug;
	private File file = null;
	private Molecule[] mols = null;
	private boolean secondRun = false;
	private volatile boolean dead = false;
	private Thread thread = null;

	/**
	 * @param fmt "format:options", may be <code>null</code> (the format is recognized)
	 */
	public MolLoader(InputStream is, String fmt, long id, Handler h, ErrorDisplay ed,
					 HourglassHandler hh, boolean sync, int debug)
	{
		this.is = is;
		this.base = null;
		this.path = null;
		this.format = fmt;
		this.id = id;
		this.handler = h;
		this.errorDisplay = ed;
		this.hourglass = hh;
		this.sync = sync;
		this.debug = debug;
	}

	/**
	 * @param base base of a relative path, <code>null</code> for a file name or an absolute URL
	 * @param path file name or URL, optionally followed by ":format options"
	 */
	public MolLoader(URL base, String path, long id, Handler h, ErrorDisplay ed,
					 HourglassHandler hh, String fmt, boolean sync, int debug)
		throws MalformedURLException
	{
		this.is = null;
		this.base = base;
		if (fmt == null) {
			String[] ss = MFileFormatUtil.splitFileAndOptions(path);
			path = ss[0];
			fmt = ss[1];
		}
		this.path = path;
		this.format = fmt;
		this.id = id;
		this.handler = h;
		this.errorDisplay = ed;
		this.hourglass = hh;
		this.sync = sync;
		this.debug = debug;
		if (base != null)
			new URL(base, path);
	}

	/**
	 * @return <code>true</code> if the input stream was given
	 */
	public boolean contentsSpecified()
	{
		return is != null;
	}

	public long getId()
	{
		return id;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * @return the local file read, <code>null</code> for a URL or stream
	 */
	public File getFile()
	{
		return file;
	}

	public Molecule[] getMols()
	{
		return mols;
	}

	public boolean isSecondRun()
	{
		return secondRun;
	}

	public boolean isAlive()
	{
		return thread != null && thread.isAlive();
	}

	/**
	 * Starts the first run: on a new thread, or on this one if synchronous.
	 */
	public void startThread()
	{
		if (sync)
			run();
		else {
			thread = new Thread(this, "MolLoader "+(path != null ? path : String.valueOf(id)));
			thread.start();
		}
	}

	/**
	 * Stops handing over the molecules.
	 */
	public void die()
	{
		dead = true;
	}

	/**
	 * Prepares the second run, which passes the molecules to the handler.
	 */
	public void initSecondRun(Handler h, HourglassHandler hh)
	{
		handler = h;
		hourglass = hh;
		secondRun = true;
	}

	public void run()
	{
		if (secondRun) {
			if (!dead && mols != null)
				handler.molLoaded(mols, id);
			handler.molLoaderFinished(this);
			return;
		}
		try {
			mols = read();
		} catch (MRecordParseException ex) {
			error("Cannot split into records: "+name(), ex);
		} catch (IOException ex) {
			error("Cannot read molecule file "+name(), ex);
		} catch (RuntimeException ex) {
			error("Cannot read molecule file "+name(), ex);
		}
		if (!dead)
			handler.molLoaderFinished(this);
	}

	private String name()
	{
		return path != null ? path : "(stream)";
	}

	private void error(String msg, Throwable ex)
	{
		mols = null;
		if (!dead && errorDisplay != null)
			errorDisplay.error(msg, ex);
	}

	private Molecule[] read() throws IOException, MRecordParseException
	{
		InputStream in = is;
		if (in == null) {
			if (base != null)
				in = new URL(base, path).openStream();
			else if (path.indexOf("://") > 0 || path.startsWith("file:"))
				in = new URL(path).openStream();
			else {
				File f = new File(path);
				in = new FileInputStream(f);
				file = f;
			}
		}
		String[] ss = MFileFormatUtil.splitFormatAndOptions(format);
		int opts = MFileFormatUtil.preprocessFormatAndOptions(ss);
		if (ss[0] == null && path != null)
			ss[0] = MFileFormatUtil.getUnguessableFormat(path);
		MolInputStream mis = new MolInputStream(in, ss[0]);
		try {
			MRecordImporter mri = createImporter(mis, ss[1], debug);
			if ((opts & 1) != 0) {
				Molecule m = readMultiSet(mri, mri.createMol());
				return m != null ? new Molecule[] {m} : null;
			}
			Vector v = new Vector();
			Molecule m;
			while (!dead && (m = mri.readMol(mri.createMol())) != null)
				v.addElement(m);
			Molecule[] a = new Molecule[v.size()];
			v.copyInto(a);
			return a;
		} finally {
			mis.close();
		}
	}

	public static MRecordImporter createImporter(MolInputStream is, String opts, int debug)
		throws IOException
	{
		return new MRecordImporter(is, opts);
	}

	/**
	 * Reads all records into one molecule.
	 *
	 * @return the molecule, <code>null</code> if the input is empty
	 */
	public static Molecule readMultiSet(MRecordImporter mri, Molecule mol)
		throws MRecordParseException, IOException
	{
		Molecule first = mri.readMol(mol);
		if (first == null)
			return null;
		Molecule m;
		while ((m = mri.readMol(mri.createMol())) != null)
			first.fuse(m);
		return first;
	}
}
