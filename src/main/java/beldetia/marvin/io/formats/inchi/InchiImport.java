/*
 * Reads molecules from InChI text by running CInChI through Inchi.main on temporary files and
 * parsing the SD output it writes. readMol finds an InChI= line in the stream given to
 * initMolImport and takes the AuxInfo= line that follows it. If none comes before the next InChI=
 * line or the end, createAuxInfo builds one in a first CInChI pass. Both passes share the four
 * temporary-file fields: createTempFiles sets them and removeTempFiles deletes them, so removal
 * needs a prior creation. A non-empty problem file from CInChI becomes a MolFormatException
 * carrying its text.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.mdl.MolImport;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Import class for InChi format.
 * InchiImport is used by {@link MolInputStream} to read a {@link Molecule} object from InChi format.
 */
public class InchiImport extends MolImportModule {

    /** Option prefix for CInChI: '/' on Windows, '-' elsewhere. */
    private static final String FSEP = (System.getProperty("file.separator").startsWith("\\")) ? "/" : "-";
    /** Common prefix for temporary file names. */
    private static String tempFileName = "temp_java_inchi";
    private File tempFileInchi;
    private File tempFileSDF;
    private File tempFileLog;
    private File tempFilePrb;
    /**
     * Set by initMolImport; readMol reads from it, so initMolImport must be called first.
     */
    private MolInputStream istream;
    /**
     * Vector to store the input options for CInChI.
     */
    private Vector optC = new Vector();

    /**
     * Replaces any earlier options and splits on spaces and commas, so "SNon, FixedH" gives SNon
     * and FixedH, each later passed as FSEP plus the token; a null string leaves no options.
     */
    public void setOptions(String options) {
        optC = new Vector();
        if (options != null) {
            StringTokenizer st = new StringTokenizer(options, " ,");
            while (st.hasMoreTokens()) {
                optC.add(st.nextToken());
            }
        }
    }

    public void initMolImport(MolInputStream input) {
        this.istream = input;
    }

    /**
     * Generates AuxInfo string from InChi molecule.
     */
    private String createAuxInfo(String inchi) throws IOException {
        createTempFiles(inchi);
 
        String auxInfo;
        // Arguments follow the input, output, log, problems order of callInchiC; with InChI2Struct
        // the output file is then searched for an AuxInfo= line.
        String[] args = new String[5];
        args[0] = tempFileInchi.getCanonicalPath();
        args[1] = tempFileSDF.getCanonicalPath();
        args[2] = tempFileLog.getCanonicalPath();
        args[3] = tempFilePrb.getCanonicalPath();
        args[4] = FSEP + "InChI2Struct";
 
        Inchi.main(args);
        if (0 != tempFilePrb.length()) {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(tempFilePrb));
            byte[] b = new byte[50];
            int read = 0;
            auxInfo = "Error in InChI format:\n";

            while ((read = is.read(b, 0, 50)) != -1) {
                auxInfo += new String(b, 0, read);
            }
            is.close();
            removeTempFiles();
            throw new MolFormatException(auxInfo);
         }
        auxInfo = "";

        DataInputStream ib = new DataInputStream(new FileInputStream(tempFileSDF));
        // readLine returns null at end of file, which ends the loop and leads to the exception
        // below.
        while ((auxInfo != null) &&
                !(auxInfo.startsWith("AuxInfo="))) {
            auxInfo = ib.readLine();
          }
        ib.close();
        removeTempFiles();
        if (auxInfo == null) {
            throw new MolFormatException("Can not generate AuxInfo for InChI");
        }

        return auxInfo;
    }

    private void removeTempFiles() {
        // Each field must already be set by createTempFiles; the deleteOnExit calls there cover
        // files left behind.
        tempFileInchi.delete();
        tempFileLog.delete();
        tempFileSDF.delete();
        tempFilePrb.delete();
    }

    private void createTempFiles(String inchiText) throws IOException {
        tempFileInchi = File.createTempFile(tempFileName, "in");
        tempFileSDF = File.createTempFile(tempFileName, "sdf");
        tempFileLog = File.createTempFile(tempFileName, "log");
        tempFilePrb = File.createTempFile(tempFileName, "prb");
        tempFileInchi.deleteOnExit();
        tempFileSDF.deleteOnExit();
        tempFileLog.deleteOnExit();
        tempFilePrb.deleteOnExit();
        // This text is the CInChI input; callers end it with a newline, for example inchiLine +
        // "\n".
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tempFileInchi));
        os.write(inchiText.getBytes(), 0, inchiText.getBytes().length);
        os.close();
    }

    /**
     * Reads an InChI molecule from stream. 
     */
    public boolean readMol(Molecule mol) throws IOException {
        /* Skip empty or commentary lines */
        boolean cont = true;
        String inchiLine = null;
        // Lines before the first InChI= line are skipped; at end of stream inchiLine is null and
        // readMol returns false.
        while (cont && ((inchiLine = istream.readLine()) != null)) {
            cont = (!(inchiLine.startsWith("InChI=")));
        }

        if (null == inchiLine) {
            return false;
        }
        String auxLine = null;
        cont = true;

        // Stops at an AuxInfo= line or at the next record's InChI= line.
        while (cont && ((auxLine = istream.readLine()) != null)) {
            cont = !((auxLine.startsWith("AuxInfo=")) || (auxLine.startsWith("InChI=")));
        }
        if ((null == auxLine) || (auxLine.startsWith("InChI="))) {
            if (auxLine != null) {
                // The next record's InChI= line was consumed by the loop, so it goes back to the
                // stream for the following readMol call.
                istream.putBackLine();
            }
            auxLine = createAuxInfo(inchiLine + "\n");
        }
        createTempFiles(inchiLine + "\n" + auxLine + "\n");

        // Seven fixed arguments plus one per option, so with two options the array has 9 entries
        // and the options sit at indexes 7 and 8.
        String[] args = new String[4+3+optC.size()];
        args[0] = tempFileInchi.getCanonicalPath();
        args[1] = tempFileSDF.getCanonicalPath();
        args[2] = tempFileLog.getCanonicalPath();
        args[3] = tempFilePrb.getCanonicalPath();
        args[4] = FSEP + "OutputSDF";                   //Output file is in MOL format.
        args[5] = FSEP + "STDIO";                       //Input/output from stdio.
        args[6] = FSEP + "WarnOnEmptyStructure";        //Warn if no structure is found in MOL file.
        for (int j = 0; j < optC.size(); ++j) {
            args[7 + j] = FSEP + (String) optC.elementAt(j);
        }
        Inchi.main(args);
        if (0 != tempFilePrb.length()) {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(tempFilePrb));
            byte[] b = new byte[50];
            int read = 0;
            String msg = "Error in InChI format:\n";
            while ((read = is.read(b, 0, 50)) != -1) {
                msg += new String(b, 0, read);
            }
            is.close();
            removeTempFiles();
            throw new MolFormatException(msg);

        }
        // No problem report but an empty SD file still means no structure was produced.
        if (0 == tempFileSDF.length()) {
            removeTempFiles();
            throw new MolFormatException("Empty InChI molecule.");
        }
        FileInputStream fisMol = new FileInputStream(tempFileSDF);
        // The MDL importer parses the SD output into the caller's molecule, which is then marked
        // with the inchi input format.
        MolInputStream misMol = new MolInputStream(fisMol, "sdf");
        MolImportModule molImport = new MolImport();
        molImport.initMolImport(misMol);
        molImport.readMol(mol);
        fisMol.close();
        mol.setInputFormat("inchi");
        removeTempFiles();
        return true;
    }
    /**
     * Returns an empty molecule for readMol to fill.
     */
    public Molecule createMol() {
        return new Molecule();
    }
}
