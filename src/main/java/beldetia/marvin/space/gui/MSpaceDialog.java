package beldetia.marvin.space.gui;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The dialogs of the 3D viewer: its own window and its information windows.
 */
public class MSpaceDialog extends JDialog {
    public MSpaceDialog(Frame owner, String title) {
        super(owner, title);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
