package beldetia.marvin.util;

/**
 * Progress of a long task, shown by a dialog or a progress bar.
 */
public interface MProgressMonitor {

    void initProgressMonitor(String msg, int minValue, int maxValue);

    /** @return false if the user cancelled the task */
    boolean setProgressValue(int value);

    int getMaximum();

    void setMaximum(int max);

    boolean isCanceled();

    /** Monitor for a subtask, or null. */
    MProgressMonitor getChild();

    int getLevel();

    boolean isDialogVisible();

    MProgressMonitor newInstance();
}
