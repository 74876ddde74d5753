package beldetia.util;

import java.io.File;

/**
 * Locates files in the per-user settings directory (<code>~/.beldetia</code>).
 */
public class DotfileUtil {

    /** Name of the per-user settings directory in the home directory. */
    private static final String DOTDIR = ".beldetia";

    /**
     * Returns the file at the given path relative to the per-user settings directory.
     * The file and its parent directories are not created.
     */
    public static File getDotFile(String relPath) {
        File dir = new File(System.getProperty("user.home"), DOTDIR);
        return new File(dir, relPath.replace('/', File.separatorChar));
    }
}
