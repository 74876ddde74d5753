/*
 * Puts one molecule on the system clipboard as a structure, SMILES text, a bitmap, vector graphics
 * from an export module, or, on Windows, an OLE object from a loadable module. copy dispatches on
 * format keys: a single key goes to the matching copyAs method, while several go to copyMixed,
 * which combines the selections into one MixedSelection written in one call and does OLE
 * afterwards as a separate write. The drawing paths build a fresh MolPainter from the panel
 * painter's settings, size it to the molecule's bounds at the current scale, and paint either the
 * owning document or the molecule alone. Every clipboard write uses the same shared owner, which
 * ignores loss of ownership.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Controller inside Copy As.
 */
public class  CopyControl implements CopyOptConstants, CallbackIface {

    //vars
    private static EmptyClipboardOwner staticClipOwner = new EmptyClipboardOwner();
    /**
     * The molecule being copied; molPanel supplies error display and module loading, and painter
     * supplies the rendering settings, transform and scale.
     */
    private Molecule mol = null;
    private MolPanel molPanel = null;
    private MolPainter painter = null;
    /**
     * When above zero, prints a note to stderr if the OLE module cannot be loaded.
     */
    private int debug = 1;

    public static Clipboard getMClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    // constructor
    public CopyControl(Molecule mol, MolPanel panel, MolPainter painter) {
        this.mol = mol;
        this.molPanel = panel;
        this.painter = painter;
    }
    /**
    * Returns the molstr.
    * @param format -: the format
    * @return the molstr, if an error occured, returns null
    * */

    String getMolStr(String format) {
        String molStr = null;
        String fs[]=new String[2];
        try {
            if (format.equals("smiles")) {
                fs= MFileFormatUtil.convertToSmilingFormat(mol);
                if (fs!=null) {
                    molStr = fs[0];
                    String second = fs[1];
                    }
           } else
              molStr = mol.toFormat(format);
           
        } catch (SecurityException ex) {
            // Caught before Throwable, so a refused module load gets its own message.
            molPanel.getErrorDisplay().error("SMILES module cannot be loaded", ex);
            molStr = null;
        } catch (Throwable ex) {
            molPanel.getErrorDisplay().error("Cannot convert molecule to SMILES", ex);
            molStr = null;
        }
        return molStr;
    }
    
    /**
     * converts molfile string into MDL CT
     * @param molfile molfile to convert
     * @return Molfile in MDL CT byte array form
     */
    static byte[] convertMolfileToMDLCT(String molfile) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int linestart = 0;
        for (int i = 0; i < molfile.length(); i++) {
            char ch = molfile.charAt(i);
            if (ch == '\n' || ch == '\r') {
                baos.write(i - linestart);
                for (int j = linestart; j < i; j++) {
                    baos.write(molfile.charAt(j));
                }
                if (i < molfile.length() - 1) {
                    char nextch = molfile.charAt(i + 1);
                    if ((nextch == '\n' || nextch == '\r') &&
                            nextch != ch) {// it's the second character of newline
                        i++;
                    }
                }
                linestart = i + 1;
            }
        }
        // if the molfile did not end with newline:
        if (linestart < molfile.length()) {
            baos.write(molfile.length() - linestart);
            for (int j = linestart; j < molfile.length(); j++) {
                baos.write(molfile.charAt(j));
            }
        }
        return baos.toByteArray();
    }

    /**
     * creates the bitmap image
     */
    Image createImage() {
        MolPainter mp = new MolPainter(painter.getCommon());
        
        CTransform3D old=painter.getRTransform();
        CTransform3D t=old;
        t.setScale(1.0);
        mp.setRTransform( t );


        double scale = painter.getScale();
        mp.setScale(scale);
        mp.setCentralized(true);
        mp.setBoundsFor(mol,false);
        Molecule[] mols={mol};
        // Image size equals the molecule's bounds at the painter's current scale, so the zoom
        // level sets the pixel size.
        Rectangle r = mp.getBoundsFor(mols, scale);
        
        Dimension imgDim = new Dimension(r.width, r.height);
        mp.setScreen(imgDim);

        // The CreateImage module returns a blank image of the given size, filled with the
        // background color passed as an RGB Integer.
        CallbackIface createImage = (CallbackIface) MarvinModule.load("CreateImage", molPanel);
        Object[] arg = new Object[2];
        arg[0] = imgDim;
        arg[1] = new Integer(mp.getCommon().getBackground().getRGB());
        Image img = (Image) createImage.callback(null, arg);

        Graphics2D g2 = (Graphics2D) img.getGraphics();
        MDocument doc = mol.getDocument();
        // Paints the whole document when the molecule belongs to one, otherwise the molecule
        // alone.
        if (doc != null) {
            mp.paintDocument(g2, doc, null);
        } else {
            mp.paintMolecule(g2, mol);
        }

        return img;
    }

    /**
     * creates an input stream containing the exported graphics
     * @param format the export format
     * @return an input stream containing the exported graphics, or null
     */
    ByteArrayInputStream createGraphicsStream(String format) {
        MolPainter mp;
        
        // For EMF with a rendering style code above 262144, a copy of the common settings is used,
        // so switching the rendering does not change the panel's own painter. Code 393216 switches
        // to sticks and all other codes to wireframe.
        if (format.equals("emf") && painter.getCommon().getRenderingStyle() > 262144) {
            //3D rendering styles are exported as sticks or wireframe
            MolPainterCommon common = new MolPainterCommon(painter.getCommon());
            mp = new MolPainter(common);
            if (painter.getCommon().getRenderingStyle() == 393216) {
                mp.getCommon().setRendering("sticks");
            } else {
                mp.getCommon().setRendering("wireframe");
            }
        } else {
            mp = new MolPainter(painter.getCommon());
        }
        
        CTransform3D old=painter.getRTransform();
        CTransform3D t=old;
        t.setScale(1.0);
        mp.setRTransform( t );


        double scale = painter.getScale();
        mp.setScale(scale);
        mp.setCentralized(true);
        mp.setBoundsFor(mol,false);
        Molecule[] mols={mol};
        Rectangle r = mp.getBoundsFor(mols, scale);
        
        Dimension imgDim = new Dimension(r.width, r.height);
        mp.setScreen(imgDim);

        CallbackIface exportModule=null;

        // A MolExportException is dropped, leaving exportModule null, so the method returns null.
        try {
            exportModule = (CallbackIface) MFileFormatUtil.createExportModule(format);
        } catch (MolExportException ex) {
        }

        if (exportModule == null) {
            return null;
        }

        // The Graphics2D from ExportGraphics sends painting into the export module;
        // "doExportImage" then returns the encoded bytes.
        ExportGraphics egr = new ExportGraphics(imgDim, mp.getCommon().getBackground());
        Graphics2D g1 = egr.getGraphics2D(exportModule);
        MDocument doc = mol.getDocument();
        if (doc != null) {
            mp.paintDocument(g1, doc, null);
        } else {
            mp.paintMolecule(g1, mol);
        }

        Object result = exportModule.callback("doExportImage", new Object[]{egr});
        if (result != null) {
            byte[] buffer = (byte[]) result;
            return new ByteArrayInputStream(buffer);
        }
        return null;
    }

    /**
     * Nothing is drawn here; the selection holds this controller for rendering.
     */
    public void copyAsGraphicsStream() {
        // creating graphics
        GraphicsStreamSelection gss = new GraphicsStreamSelection(this);
        ClipboardOwner owner = staticClipOwner;
        CopyControl.getMClipboard().setContents(gss, owner);
    }

    public void copyAsOLE() {
        // Does nothing silently on platforms other than Windows.
        if (!Environment.MSWINDOWS) {
            return;
        }
        CallbackIface oleCopy = (CallbackIface) MarvinModule.load("common.swing.OleCopy", molPanel);
        if (oleCopy != null) {
            // The OLE module receives the molecule as an MRV-format string.
            oleCopy.callback("oleToClipboard", mol.toFormat("mrv"));
        } else if (debug>0)System.err.println("OLE copy is not supported");
    }

    // the Copy As Structure action
    public void copyAsStructure() {
        // Like the graphics copy, the selection is given this controller rather than ready-made
        // data.
        StructureSelection ss = new StructureSelection(this);
        ClipboardOwner owner = staticClipOwner;
        CopyControl.getMClipboard().setContents(ss, owner);
    }

    // the Copy As Smiles action
    public void copyAsSmiles() {
        // getting the MolStr
        String smiles = getMolStr("smiles");
        /*
         * don't make copy if there is no smiles
         */
        if (smiles != null) {
            copyAsString(smiles);
        }
    }

    /**
     * Static, so text can be copied without a controller or molecule.
     */
    public static void copyAsString(String s) {
        StringSelection ss = new StringSelection(s);
        ClipboardOwner owner = staticClipOwner;
        CopyControl.getMClipboard().setContents(ss, owner);
    }

    public static void copyAsImage(Image img) {
        ImageSelection is = new ImageSelection(img);
        ClipboardOwner owner = staticClipOwner;
        CopyControl.getMClipboard().setContents(is, owner);
    }

    /**
     * copies the molecule in several formats at once
     * @param constants the formats to copy
     */
    private void copyMixed(String[] constants) {
        // creating a helper vector
        Vector helperVector = new Vector();

        // OLE goes through its own module rather than a Transferable, so it is only noted here and
        // done after the mixed write.
        boolean ole=false;
        
        for (int j = 0; j < constants.length; j++) {
            if (constants[j].equals("image")) {
                Image img = createImage();
                ImageSelection is = new ImageSelection(img);
                helperVector.add(is);
            }
            if (constants[j].equals("emf")) {
                GraphicsStreamSelection gss = new GraphicsStreamSelection(this);
                helperVector.add(gss);
            }
            if (constants[j].equals("structure")) {
                StructureSelection ss = new StructureSelection(this);
                helperVector.add(ss);
            }
            if (constants[j].equals("smiles")) {
                // getting the MolStr
                String smiles = getMolStr("smiles");
                // If SMILES conversion fails, only the text flavor is left out; the other formats
                // are still copied.
                if (smiles != null) {
                    StringSelection ss = new StringSelection(smiles);
                    helperVector.add(ss);
                }
            }
            if(constants[j].equals("ole")) {
                ole=true;
            }
        }
        MixedSelection ms = new MixedSelection();
        for (int k = 0; k < helperVector.size(); k++) {
            ms.addTransferable((Transferable) helperVector.get(k));
        }
        ClipboardOwner owner = staticClipOwner;
        CopyControl.getMClipboard().setContents(ms, owner);
        if(ole) {
            copyAsOLE();
        }
    }

    /**
     * Recognized keys are "image", "emf", "structure", "smiles" and "ole"; an unrecognized single
     * key does nothing. With more than one key, all of them go into one mixed clipboard write.
     */
    public void copy(String[] constants) {
        if (constants.length > 1) {
            copyMixed(constants);
        } else {
            String constant = constants[0];
            if (constant.equals("image")) {
                Image img = createImage();
                copyAsImage(img);
            }
            if (constant.equals("emf")) {
                copyAsGraphicsStream();
            }
            if (constant.equals("structure")) {
                copyAsStructure();
            }
            if (constant.equals("smiles")) {
                copyAsSmiles();
            }
            if(constant.equals("ole")) {
                copyAsOLE();
            }
        }
    }

    public Object callback(String cmd, Object param) {
        // Copies the single format named by a String parameter; any other command or parameter
        // type is ignored, and null is always returned.
        if (cmd.equals("copy") && param instanceof String) {
            String[] val = new String[]{(String) param};
            copy(val);
        }
        return null;
    }

    /**
     * Clipboard owner whose loss-of-ownership notice does nothing; one instance is shared by every
     * write.
     */
    static class EmptyClipboardOwner implements ClipboardOwner {

        public EmptyClipboardOwner() {
        }

        public void lostOwnership(Clipboard clipboard, Transferable transf) {
        }
    }
}
