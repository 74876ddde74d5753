package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Tracks and globally defines the environment, where applications using the toolkit are running.
 *
 */
public class Environment {
	/**
	 * True on Linux.
	 * @readonly
	 */
	public static final boolean LINUX = System.getProperty("os.name").startsWith("Linux");
	/**
	 * True on Macintosh.
	 * @readonly
	 */
	public static final boolean MACOS = System.getProperty("os.name").startsWith("Mac OS");
	/**
	 * True on Windows.
	 * @readonly
	 */
	public static final boolean MSWINDOWS = System.getProperty("os.name").startsWith("Windows");

	/**
	 * True if existing security manager is not permitting to access system properties.
	 * @readonly
	 */
	public static final boolean UNTRUSTED;
	/**
	 * True if working as applet. <CODE>APPLET</CODE> is always <CODE>true</CODE> if toolkit is
         * running with untrusted security manager.
	 * @readonly
	 */
	public static final boolean APPLET;
	/**
	 * True if toolkit is running under Java Webstart.
	 * @readonly
	 */
	public static final boolean JAVAWEBSTART;
	/**
	 * True if the current version of Java is 1.4 or above.
	 * @readonly
	 */
	public static final boolean JAVA14_COMPATIBLE;
	/**
	 * True if the current version of Java is 1.4.2 or above.
	 * @readonly
	 */
	public static final boolean JAVA142_COMPATIBLE;
	/**
	 * True if the current version of Java is 1.5 or above.
	 * @readonly
	 */
	public static final boolean JAVA15_COMPATIBLE;
	/**
	 * True if the current version of Java is 1.6 or above.
	 * @readonly
	 */
	public static final boolean JAVA16_COMPATIBLE;
	/**
	 * True if image clipboard support is available.
	 * @readonly
	 */
	public static final boolean IMAGECOPY_ENABLED;

	/**
	 * Cached jar check: -1 means not yet computed, 1 inside a jar, 0 otherwise. It is filled on
	 * first use by isMarvinInJar().
	 */
	private static int isMarvinInJar = -1;

	/**
	 * Store the URL, which points to a dir or jar.
	 */
	private static URL codeBase = null;

	private static boolean isDesktopApplication = false;

	/**
	 * True when swing skins are used.
	 * @see #isSkinEnabled()
	 */
	private static boolean isSkinEnabled = false;

	private static boolean oleSupported = false;

	static {
		boolean isApplet = false;
		String aval;

		/* check Security Manager */

		boolean safetyCheckFailed = false;

		// Any throwable here, not only SecurityException, marks the environment as untrusted.
		try {
			SecurityManager sm = System.getSecurityManager();
			if (sm != null) {
				/* access to the "user.home" property is used as a simple trust check */
				sm.checkPropertyAccess("user.home");
			}
		}
		catch (Throwable t) {
			safetyCheckFailed = true;
		}

		UNTRUSTED = safetyCheckFailed;

		/* check whether Java Runtime is working as applet */

		if (UNTRUSTED) {
			// An untrusted environment is always treated as an applet.
			isApplet = true;
		} else {
			isApplet = false;
			// In a trusted JVM the applet flag is set only when the os.name.applet property is
			// exactly "true".
			aval = System.getProperty("os.name.applet");
			if (aval != null && aval.equals("true")) {
				isApplet = true;
			}
		}

		APPLET = isApplet;

		/* check whether under Java Webstart */

		boolean webstartCheckFailed = false;

		// Applets are never reported as Web Start.
		if (APPLET) {
			webstartCheckFailed = false;
		} else {
			try {
				// Either Web Start version property is enough. Despite its name,
				// webstartCheckFailed true means Web Start was detected.
				webstartCheckFailed = (System.getProperty("deployment.javaws.version") != null) || (System.getProperty("javawebstart.version") != null);
			}
			catch (Throwable t) {
				webstartCheckFailed = false;
			}
		}

		JAVAWEBSTART = webstartCheckFailed;

		/* and set JRE version */

		aval = System.getProperty("java.version");
		// Versions are matched by prefix, so anything not starting with 1.0 to 1.3 counts as 1.4
		// or later. For example, "11" sets every flag true.
		JAVA14_COMPATIBLE = !(aval.startsWith("1.3") || aval.startsWith("1.2") || aval.startsWith("1.1")
				|| aval.startsWith("1.0"));
		// Each flag builds on the previous one: "1.4.1_02" gives 1.4 true and 1.4.2 false.
		JAVA142_COMPATIBLE = (JAVA14_COMPATIBLE && !aval.startsWith("1.4.1"));
		JAVA15_COMPATIBLE = (JAVA142_COMPATIBLE && !aval.startsWith("1.4"));
		JAVA16_COMPATIBLE = (JAVA15_COMPATIBLE && !aval.startsWith("1.5"));

		// Image copy needs Java 1.4 or later and property access.
		IMAGECOPY_ENABLED = JAVA14_COMPATIBLE && !UNTRUSTED;
	}

	/**
	 * Tries to get the security settings (particulary write access to
	 * Java VM directory) from JVM security settings.
	 * @return <CODE>true</CODE> if security setting allows write access on VM directory
	 *              <CODE>false</CODE> otherwise
	 */
	public static synchronized boolean isAdmin() {

		// Without property access the checks below cannot run, so no admin rights are assumed.
		if (UNTRUSTED)
			return false;

		boolean isadmin = false;

		try {
			File d = null;

			if (MSWINDOWS) {
				String libPath = System.getProperty("java.library.path");

				/* look for the system32 directory on the library path */

				StringTokenizer st = new StringTokenizer(libPath, System.getProperty("path.separator"));
				String tok = null;

				while (st.hasMoreTokens()) {
					tok = st.nextToken();
					String _tok = tok.toLowerCase();
					// Matches system32 with or without a trailing backslash, ignoring case.
					if (_tok.endsWith("\\system32") || _tok.endsWith("\\system32\\")) {
						d = new File(tok);
						break;
					}
				}
			}

			// Also used on Windows when no system32 entry is on the library path.
			if (d == null) { /* non-Windows systems, and fallback for Windows */
				d = new File(System.getProperty("java.home"));
			}

			if (d != null && d.exists() && d.isDirectory()) {
				// Admin means a probe file can be created and written in that directory. The file
				// is deleted afterwards.
				File d2 = new File(d, ".beldetia-writecheck.tmp");
				FileOutputStream fos = new FileOutputStream(d2);

				/* getCanonicalPath() seems to unroll the potential symlink to the real path. */
				d2.getCanonicalPath();

				fos.write(0);
				fos.close();
				d2.delete();
				isadmin = true;
			}
		} catch (IOException ioe) { /* also thrown by File.getCanonicalPath()  */
			isadmin = false;
		} catch (SecurityException se) {
			isadmin = false;
		}

		return isadmin;
	}

	/**
	 * Store the skin settings.
	 */
	public static synchronized void setSkinEnabled(boolean enabled) {
		isSkinEnabled = enabled;
	}

	/**
	 * Tells whether a look-n-feel skin is used, instead of naive
	 * ones. Skin colors can differ from the default ones.
	 * It is implemented using the isSkinEnabled field.
	 */
	public static boolean isSkinEnabled() {
		return isSkinEnabled;
	}

	/**
	 * Returns the explicitly specified codebase, or null if none was set.
	 */
	public static URL getCodeBase() {
		return codeBase;
	}

	/**
	 * Explicitly specifies the codebase.
	 * @param url URL of the codebase.
	 */
	public static synchronized void setCodeBase(URL url) {
		codeBase = url;
	}

	/**
	 * True once registerAsDesktopApplication() has been called.
	 */
	public static boolean isDesktopApplication() {
		return isDesktopApplication;
	}

	public static void registerAsDesktopApplication() {
		isDesktopApplication = true;
	}

	/**
	 * Returns true if certain conditions to run Marvin SpaceLib component are fullfilled.
	 * <p>Following conditions must all hold:
	 *    <br>- <CODE>UNTRUSTED</CODE> is not true, i.e. running in trusted environment;
	 *    <br>- <CODE>JAVA142_COMPATIBLE</CODE> is true;
	 *    <br>- a <CODE>codeBase</CODE> is set, or the <CODE>beldetia.marvin.space.MSpaceInstaller</CODE>
	 *         class is available in classpath.
	 */
	public static boolean isMSpaceEnabled() {
		boolean result = false;

		if (!UNTRUSTED && JAVA142_COMPATIBLE) {
			result = true;
			/* without a codeBase the installer class must be available locally */
			if (getCodeBase() == null) {
				try {
					Class.forName("beldetia.marvin.space.MSpaceInstaller");
				}
				catch (Exception ex) { /* ClassNotFoundException, security exception */
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Opens a resource through the given class; if that fails and a codebase
	 * is set, the resource is looked up relative to the codebase.
	 * Returns null if the resource cannot be opened.
	 */
	public static InputStream getResourceAsStream(Class c, String name) {
		InputStream x = null;
		try {
			x = c.getResourceAsStream(name);
		}
		catch (Exception e) {}

		// The fallback strips a leading slash so the name resolves against the codebase, e.g.
		// "/a/b.xml" becomes "a/b.xml". An empty name fails inside the try and yields null.
		if (x == null && codeBase != null) {
			try {
				x = (new URL(codeBase, name.charAt(0) != '/' ? name : name.substring(1))).openStream();
			} catch (Exception e) {
			}
		}
		return x;
	}

	/**
	 * Try to get the URL directly. Probably will return the Element[JAR]:
	 * 'file:/tmp/marvinbeans.jar!/beldetia/marvin/uif/resources/toolbar.xml'
	 */
	public static java.net.URL getLocalURL(Class c, String name) {
		if (!name.startsWith("/"))
			name = "/".concat(name);
		java.net.URL url = null;

		try {
			url = c.getResource(name);
		}

		catch (SecurityException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Writes memory usage.
	 */
	public static synchronized void printMem() {
		// totalMemory is the heap currently reserved, not the maximum. Used is total minus free,
		// shown in MB with one decimal, e.g. 134217728 bytes prints 128.0.
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		StringBuffer buf = new StringBuffer("Memory: ");
		DecimalFormat df = new DecimalFormat("0.0");

		buf.append(df.format(total / (1024.0 * 1024))).append("MB total\t");
		buf.append(df.format((total - free) / (1024.0 * 1024))).append("MB used");
		System.err.println(buf.toString());
	}

	/**
	 * Copies the URL content into dstfile in 1000-byte chunks, creating missing parent directories
	 * first.
	 */
	public static void downloadURL(URL srcurl, File dstfile) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		bis = new BufferedInputStream(srcurl.openStream());
		try {

		File parentFile = dstfile.getParentFile();

		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}

		bos = new BufferedOutputStream(new FileOutputStream(dstfile));

		int bufSize = 1000;
		byte[] buf = new byte[bufSize];
		int readNum = 0;

		while ((readNum = bis.read(buf, 0, bufSize)) != -1) {
			bos.write(buf, 0, readNum);
		}

		bos.flush();

		} finally {
			try {
				bis.close();
			} finally {
				if (bos != null)
					bos.close();
			}
		}
	}

	/* OLE copy functions */

	public static boolean isOLECopyPlatform() {
		// OLE copy needs Windows and a trusted environment.
		if (MSWINDOWS && !UNTRUSTED) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean isOLEServerPlatform() {
		// Serving OLE also requires running outside an applet, from a jar.
		if (MSWINDOWS && !UNTRUSTED && !APPLET && isMarvinInJar()) {
			return true;
		}

		return false;
	}

	public static boolean isMarvinInJar() {
		// Computed on first call; later calls reuse the cached result.
		if (isMarvinInJar == -1)
			isMarvinInJar = (FindCodeBase.getJarName("beldetia/marvin/util/Environment") != null) ? 1 : 0;

		return isMarvinInJar == 1;
	}

}
