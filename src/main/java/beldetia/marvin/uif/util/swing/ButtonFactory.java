package beldetia.marvin.uif.util.swing;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Makes toolbars and button bars.
 */
public class ButtonFactory {

    public JToolBar createToolBar() {
        JToolBar bar = new JToolBar();
        bar.setRollover(true);
        return bar;
    }

    /**
     * @return a bar with the buttons at its right end, all as wide as the widest
     */
    public static JPanel createRightButtonBar(JButton... buttons) {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        int width = 0;
        for (JButton b : buttons) {
            width = Math.max(width, b.getPreferredSize().width);
        }
        for (JButton b : buttons) {
            b.setPreferredSize(new java.awt.Dimension(width, b.getPreferredSize().height));
            bar.add(b);
        }
        return bar;
    }
}
