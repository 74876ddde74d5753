/*
 * Locates a named file stored beside the code base rather than inside a jar, and opens it; the
 * location is resolved once in the constructor, and openFileOutJar returns null when nothing was
 * found or opening fails.
 */
package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ExternalFileLoader {

	private String filename = null;
	private String fileOutJar = null;
	
	public ExternalFileLoader(String filename) {

		// Only one leading slash is removed, so the name resolves relative to the code base
		// directory.
		if (filename.startsWith("/"))
			this.filename = filename.substring(1);
		else
			this.filename = filename;

		this.fileOutJar = findOutJar();
	}

	public String getFilename() {
		return filename;
	}

	public String getFileOutJar() {
		return fileOutJar;
	}

	public InputStream openFileOutJar() {
		InputStream out = null;

		if (fileOutJar == null) {
			return null;
		}

		if (FindCodeBase.isURL(fileOutJar)) {
			try {
				URL files = new URL(fileOutJar);
				return files.openStream();
			} catch (MalformedURLException ex) {
			} catch (IOException ex) {
			}

		} else {
			try {
				return new FileInputStream(fileOutJar);
			} catch (IOException ex) {
			}
		}

		return out;
	}

	// find out file outside a jar, next to of it
	private String findOutJar() {

		String codeBaseDir = FindCodeBase.getCodeBaseDir();
		if (Environment.isMarvinInJar()) {
			// codeBase is URL
			try {
				if (FindCodeBase.isURL(codeBaseDir)) {

					URL url = new URL(codeBaseDir);
					// A URL code base is resolved without checking that the file exists, so
					// opening can still fail later.
					return new URL(url, filename).toString();
				}

				// codeBase is file
				File f = new File(codeBaseDir);
				File ff = new File(f, filename);
				if (ff.exists()) {
					return ff.getCanonicalPath();
				}

				// looking into the parent dir
				File parentDir = f.getParentFile();
				// Falls back to the directory that holds the code base directory.
				f = new File(parentDir, filename);
				if (f.exists()) {
					return f.getCanonicalPath();
				}

			} catch (MalformedURLException ex) {
			} catch (IOException ex) {
			}

		} else {
			// codeBase is file
			try {
				File f = new File(codeBaseDir);
				// Outside a jar only the code base directory itself is searched.
				if (!f.exists()) {
					return null;
				}

				File ff = new File(f, filename);
				if (!ff.exists()) {
					return null;
				}
				return ff.getCanonicalPath();
			} catch (IOException ex) {
			}
		}
		return null;
	}

}
