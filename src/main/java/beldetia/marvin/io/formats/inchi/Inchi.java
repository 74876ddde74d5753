package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Provides the interface to CInChI, whose work jna-inchi does (see {@link InchiCommand}).
 * This interface is invoked by InchiExport and InchiImport through a Java wrapper around CInChI's main.
 *
 */
public class Inchi {
    /** version ID for the expected shared library */
    public static final String INCHI_VERSION = "1_1";

    static {
        try{
            configure();
            install();
            loaded=true;
        }catch(Exception e){
            instErr=e;
        }
    }
    static private boolean loaded;
    static private Exception instErr;
    
    /** For initializing InChI Java wrapper */
    public static void configure() throws SecurityException {
        if (Environment.UNTRUSTED) {
            throw new SecurityException("Non secure context: InChi library is not accessible");
        }
        libname = System.mapLibraryName("inchi");
        inchiDir = DotfileUtil.getDotFile("lib/inchi-" + INCHI_VERSION);
    }
    /** For initializing InChI Java wrapper */
    public static void install() throws IOException {
        if (Inchi.class.getResource("/io/github/dan2097/jnainchi/JnaInchi.class") != null) {
            return; // jna-inchi does the work of the native library and loads its own
        }
        if (!inchiDir.exists()) {
            if (!inchiDir.mkdirs()) {
                throw new IOException("Cannot create " + inchiDir.getAbsolutePath());
            }
        }
        URL codeBase = Environment.getCodeBase();
        if (codeBase != null) {
            install(codeBase);
            return;
        }
        File libFile = new File(inchiDir, libname);
        if (!libFile.exists()) {
            String basedir = FindCodeBase.getCodeBaseDir();
            if (Environment.JAVAWEBSTART && FindCodeBase.isURL(basedir)) {
                URL baseurl = new URL(basedir);
                install(baseurl);
                return;
            } else {
                // extract from the native jar next to the code base
                File libjar = new File(basedir, getNativeJarName());
                InstallFromJar.extractFromJar(libjar, libname, inchiDir);
            }
        }

        if (libFile.canRead()) {
            try{
                System.load(libFile.getCanonicalPath());
            }catch(UnsatisfiedLinkError e){
                throw new IOException(e.getMessage());
            }
        }
    }

    private static void install(URL baseurl) throws IOException {
        File libFile = new File(inchiDir, libname);
        if (!libFile.exists()) {
            String jarname = getNativeJarName();
            URL url = new URL(baseurl, jarname);
            File jarfile = new File(inchiDir, jarname);
            Environment.downloadURL(url, jarfile);

            // extract lib
            InstallFromJar.extractFromJar(jarfile, libname, inchiDir);
        }
        if (libFile.canRead()) {
            System.load(libFile.getCanonicalPath());
        }
    }
    
    /* standard library file name */
    private static String libname;

    /* absolute path to the installation directory */
    private static File inchiDir;

    /**
     * Returns the name of the jar holding the native library for this platform.
     * @throws IOException if the platform is not supported
     */
    public static String getNativeJarName() throws IOException {

        String jarname = null;

        if (Environment.MSWINDOWS) {
            jarname = "inchi-native-windows-" + INCHI_VERSION +".jar";

        } else if (Environment.MACOS) {
            if ("ppc".equals(System.getProperty("os.arch"))) {
                jarname = "inchi-native-macosx-ppc-" + INCHI_VERSION + ".jar";
            } else {
                jarname = "inchi-native-macosx-" + INCHI_VERSION + ".jar";
            }

        } else if (Environment.LINUX) {
            jarname = "inchi-native-linux-" + INCHI_VERSION +".jar";
        }

        if (jarname == null) {
            throw new IOException("Unsupported platform: no InChi library for this platform");
        }

        // prepend RM for Java Web Start
        if (Environment.JAVAWEBSTART && !Environment.JAVA16_COMPATIBLE) {
            jarname = "RM" + jarname;
        }

        return jarname;
    }
    
    /** Runs CInChI's main through jna-inchi: see {@link InchiCommand} for the options. */
    public void callInchiC(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: Inchi <input> <output> <log> <problems> [-option ...]");
            return;
        }
        new InchiCommand(args).run();
    }

    /**
     * A Java wrapper around CInChI's main.
     *
     */
    public static void main(String[] args) throws IOException {
        try{
            configure();
            install();
            loaded=true;
        }catch(Exception e){
            instErr=e;
        }
        if(!loaded){
            IOException io=new IOException("Cannot load InChi library:"+instErr.getMessage());
            io.setStackTrace(instErr.getStackTrace());
            throw io;
        } 
        Inchi i=new Inchi();
        i.callInchiC(args);
    }
}
