package beldetia.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;

/**
 * Finds where the toolkit's classes were loaded from.
 */
public class FindCodeBase {

    /**
     * Returns the directory holding the toolkit's jar, or its classes directory; a URL string
     * when the code came from a non-file URL. Falls back to the working directory, so it is never
     * null.
     */
    public static String getCodeBaseDir() {
        try {
            CodeSource cs = FindCodeBase.class.getProtectionDomain().getCodeSource();
            URL loc = (cs != null) ? cs.getLocation() : null;
            if (loc != null) {
                if ("file".equals(loc.getProtocol())) {
                    File f = new File(decode(loc.getPath()));
                    if (f.isFile())
                        f = f.getParentFile();
                    if (f != null)
                        return f.getPath();
                } else {
                    return new URL(loc, ".").toString();
                }
            }
        } catch (Exception e) {
            // security manager or malformed location: use the fallback
        }
        return System.getProperty("user.dir", ".");
    }

    /**
     * True if the string starts with a URL scheme of at least two letters followed by ":/"; a
     * Windows drive letter is not taken for a scheme.
     */
    public static boolean isURL(String s) {
        return s != null && s.matches("[a-zA-Z][a-zA-Z0-9+.-]+:/.*");
    }

    /**
     * @param classPathNoExt class name as a resource path without ".class", e.g.
     *        "beldetia/marvin/util/Environment"
     * @return path of the jar the class was loaded from, or null if it was not loaded from a jar
     */
    public static String getJarName(String classPathNoExt) {
        ClassLoader cl = FindCodeBase.class.getClassLoader();
        URL u = (cl != null) ? cl.getResource(classPathNoExt + ".class")
                             : ClassLoader.getSystemResource(classPathNoExt + ".class");
        if (u == null || !"jar".equals(u.getProtocol()))
            return null;
        String s = u.getPath();
        int i = s.indexOf("!/");
        if (i >= 0)
            s = s.substring(0, i);
        if (s.startsWith("file:"))
            s = decode(s.substring(5));
        return s;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
