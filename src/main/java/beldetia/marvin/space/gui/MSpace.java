package beldetia.marvin.space.gui;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The 3D viewer as a program: opens the files named on the command line in the viewer
 * window and ends when the window closes.
 * <pre>java -cp "target/classes:target/lib/*" beldetia.marvin.space.gui.MSpace [file...]</pre>
 */
public class MSpace {
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MSpaceViewer viewer = new MSpaceViewer(false, null);
                JDialog d = viewer.getMSpaceDialog(null);
                d.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosed(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                java.util.List<beldetia.struc.Molecule> mols = new java.util.ArrayList<beldetia.struc.Molecule>();
                for (int i = 0; i < args.length; i++) {
                    try {
                        mols.addAll(MSpaceViewer.read(new java.io.File(args[i])));
                    } catch (Exception ex) {
                        System.err.println("Cannot open " + args[i] + ": " + ex.getMessage());
                    }
                }
                viewer.setMolecules(mols.toArray(new beldetia.struc.Molecule[mols.size()]));
                d.setVisible(true);
            }
        });
    }
}
