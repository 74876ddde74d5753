package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Converts molecule structure into InChi format.
 * InchiExport uses CInChI through JNI.
 *
 */
public class InchiExport extends MolExportModule {
    /** 
     * Stores options for exporting {@link Molecule} into InChi format.
     * This vector is filled by {@link #parseOption(java.lang.String, int)} method.
     */
    private Vector optC = new Vector();

    /** Common prefix for temporary file names. */
    private static String tempFileName = "temp_java_inchi";
    private File tempFileInchi;
    private File tempFileSDF;
    private File tempFileLog;
    private File tempFilePrb;

    /** Option prefix for CInChI: '/' on Windows, '-' elsewhere. */
    private static final String FSEP = (System.getProperty("file.separator").startsWith("\\")) ? "/" : "-";

    /** Does nothing, since InChi has no options predefined by Marvin.*/
    protected void getOptionDescriptors(String cl, String cc, List v) {
        return;
    }

    private void removeTempFiles() {
        if (tempFileInchi != null) tempFileInchi.delete();
        if (tempFileLog != null) tempFileLog.delete();
        if (tempFileSDF != null) tempFileSDF.delete();
        if (tempFilePrb != null) tempFilePrb.delete();
    }

    private void createTempFiles() throws IOException {
        tempFileInchi = File.createTempFile(tempFileName, "in");
        tempFileSDF = File.createTempFile(tempFileName, "sdf");
        tempFileLog = File.createTempFile(tempFileName, "log");
        tempFilePrb = File.createTempFile(tempFileName, "prb");
        tempFileInchi.deleteOnExit();
        tempFileSDF.deleteOnExit();
        tempFileLog.deleteOnExit();
        tempFilePrb.deleteOnExit();
    }

    /**
     * Converts a {@link Molecule} object to InChi format
     * using CInChI with JNI.
     */
    public Object convert(Molecule mol) throws MolExportException {
        String inchi = "";
        try {
            createTempFiles();
      
            //Create tempfile with mdl text input from molecule
            BufferedOutputStream osSDF = new BufferedOutputStream(new FileOutputStream(tempFileSDF));
            try {
                osSDF.write(mol.toFormat("sdf:-a").getBytes(), 0, mol.toFormat("sdf:-a").getBytes().length);
                osSDF.write("\n".getBytes(), 0, "\n".getBytes().length);
            } finally {
                osSDF.close();
            }
            String[] args = new String[4+3+optC.size()];
            args[0] = tempFileSDF.getCanonicalPath();
            args[1] = tempFileInchi.getCanonicalPath();
            args[2] = tempFileLog.getCanonicalPath();
            args[3] = tempFilePrb.getCanonicalPath();
            args[4] = FSEP + "NoLabels";                    //Ignore any numbers in the MOL file.
            args[5] = FSEP + "STDIO";                       //Input/output from stdio. 
            args[6] = FSEP + "WarnOnEmptyStructure";        //Warn if no structure is found in MOL file.
            for (int j = 0; j < optC.size(); ++j) {
                args[7+j] = FSEP + (String) optC.elementAt(j);
            }
            try {
                Inchi.main(args);
            } catch (IOException ioe) {
                MolExportException ee = new MolExportException(ioe.getMessage());
                ee.setStackTrace(ioe.getStackTrace());
                removeTempFiles();
                throw ee;
            } catch (Exception ce) {
                removeTempFiles();
                throw new MolExportException("CInChI or parameter error.");
            }
            // Write error messages to console, when problem log file is not empty.
            // Exception is thrown, because we can not decide if error is critical.
            if (0 != tempFilePrb.length()) {
                System.err.println("See error log:" + tempFilePrb.getAbsolutePath());
                removeTempFiles();
                throw new MolExportException("Could not export to InChi format.");
            }

            BufferedInputStream is = new BufferedInputStream(new FileInputStream(tempFileInchi));
            byte[] b = new byte[50];
            int read = 0;
            inchi = "";
            try {
                while ((read = is.read(b, 0, 50)) != -1) {
                    inchi += new String(b, 0, read);
                }
            } finally {
                is.close();
            }
        } catch (MolExportException mee) {
            removeTempFiles();
            throw mee;
        } catch (java.io.IOException ie) {
            removeTempFiles();
            throw new MolExportException("Error in temporary files: " + ie.getMessage());
        }
        inchi = StringUtil.replaceAll(inchi, "\r\n", "\n");
        removeTempFiles();
        return inchi;
    }

    protected int parseOption(String param, int idx) {
        int superIdx = super.parseOption(param, idx);
        if (superIdx != idx) {
            return superIdx;
        }
        int optEnd = idx;
        while (optEnd < param.length()) {
            if (' ' == param.charAt(optEnd) || ',' == param.charAt(optEnd) || '\n' == param.charAt(optEnd) || '\t' == param.charAt(optEnd)) {
                break;
            }
            ++optEnd;
        }

        if (idx == optEnd) {
            return idx + 1;
        }

        String opt = param.substring(idx, optEnd);

        if (opt.equals("D") ||
            opt.equals("EQU") ||
            opt.equals("Fnumber") ||
            opt.equals("Wnumber") ||
            opt.equals("NoLabels") ||
            opt.equals("OutputSDF") ||
            opt.equals("STDIO") ||
            opt.equals("WarnOnEmptyStructure") ||
            opt.startsWith("SDF:") ||
            opt.equals("CML")) {
            return optEnd;
        }

        optC.add(opt);
        return optEnd;
    }
}
