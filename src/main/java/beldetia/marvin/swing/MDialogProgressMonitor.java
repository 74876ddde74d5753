/*
 * Reports task progress through a Swing ProgressMonitor that each initProgressMonitor creates
 * anew, applying the configured popup delays to it. setProgressValue forwards values and reports
 * whether to go on, dropping the monitor once the maximum is reached; the other queries read the
 * current monitor or give defaults when there is none.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Progress of a long task in a Swing progress dialog, which pops up after the given delays.
 */
public class MDialogProgressMonitor implements MProgressMonitor {

    private final Component parent;
    private final String title;
    /**
     * Delays in milliseconds; changes take effect only at the next initProgressMonitor.
     */
    private int decide = 500, popup = 2000;
    private ProgressMonitor pm = null;

    public MDialogProgressMonitor(Component parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    public void setMillisToDecideToPopup(int ms) {
        decide = ms;
    }

    public void setMillisToPopup(int ms) {
        popup = ms;
    }

    public void initProgressMonitor(String msg, int minValue, int maxValue) {
        // An earlier monitor still open is closed first so its dialog does not linger.
        if (pm != null)
            pm.close();
        pm = new ProgressMonitor(parent, title, msg, minValue, maxValue);
        pm.setMillisToDecideToPopup(decide);
        pm.setMillisToPopup(popup);
    }

    /** The dialog closes when the value reaches the maximum. */
    public boolean setProgressValue(int value) {
        // Without a monitor, progress is accepted and the task is told to go on.
        if (pm == null)
            return true;
        pm.setProgress(value);
        boolean go = !pm.isCanceled();
        // Cancellation is read before dropping the monitor; for maximum 100, value 100 returns the
        // cancel state, after which calls return true and getMaximum gives 0.
        if (value >= pm.getMaximum())
            pm = null;
        return go;
    }

    public int getMaximum() {
        return pm != null ? pm.getMaximum() : 0;
    }

    public void setMaximum(int max) {
        if (pm != null)
            pm.setMaximum(max);
    }

    public boolean isCanceled() {
        return pm != null && pm.isCanceled();
    }

    public MProgressMonitor getChild() {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    /** @return true while a task is monitored */
    public boolean isDialogVisible() {
        return pm != null;
    }

    /**
     * Copies only the delays, so the new instance starts with no monitor.
     */
    public MProgressMonitor newInstance() {
        MDialogProgressMonitor m = new MDialogProgressMonitor(parent, title);
        m.decide = decide;
        m.popup = popup;
        return m;
    }
}
