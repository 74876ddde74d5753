/*
 * Loads spreadsheet records in the background, one task per requested row, run through a
 * ThreadSerializer. Each enqueueFetching call snapshots the table's visible row range into shared
 * fields and creates a SpreadsheetProgressMonitor that reads those fields, so a later call after
 * scrolling moves the range seen by every pending monitor and lets out-of-view fetches cancel. A
 * task loads its record's main document from the MDocStorage; a record that turns out unavailable
 * forces the progress bar to done and trims the table's bottom row on the event thread, and I/O
 * failures are reported with their deepest cause.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.ThreadSerializer;
import beldetia.marvin.view.MDocStorage;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;

/**
 *   Implements giving feedback to the JProgressBar.
 */
public class RecordFetcher {
    private MDocStorage docStorage;
    private JProgressBar progressBar = null;
    private ErrorDisplay errorDisplay = null;
    private ThreadSerializer threadSerializer;
    private int topRow;
    private int bottomRow;

    public RecordFetcher(MDocStorage docStorage) {
        this.docStorage = docStorage;
        threadSerializer = new ThreadSerializer();
    }

    public void setProgressBar(JProgressBar progressBar) {
        this.progressBar = progressBar;
    }
    
    public void setErrorDisplay(ErrorDisplay errorDisplay) {
        this.errorDisplay = errorDisplay;
    }
    
    public ThreadSerializer getThreadSerializer() {
        return threadSerializer;
    }
    
    /**
     *   Enqueues a task that fetches the document of the specified record.
     *   The fetching is canceled if the row goes out of the visible area meanwhile.
     */
    public void enqueueFetching(final ResizableTable table, final AbstractTableModel tm, final int irec) {

        // Shared by all monitors created here, not only the one built in this call.
        topRow = table.getTopRow();
        bottomRow = table.getBottomRow();

        final SpreadsheetProgressMonitor pmon = new SpreadsheetProgressMonitor(progressBar, irec) {
            
            public int getTopRow() {
                return topRow;
            }

            public int getBottomRow() {
                return bottomRow;
            }
        };

        Runnable fetchMol = new Runnable() {
            public void run() {
                // Rows beyond the storage size are skipped without touching the progress bar.
                if (irec >= docStorage.getSize()) {
                    return;
                }
                try {
                    docStorage.getMainDoc(irec, (MProgressMonitor) pmon);
                } catch (MDocStorage.CancellationException e) {
                } catch (MDocStorage.RecordUnavailableException e) {
                    try {
                        // Swing components are updated on the event thread, and invokeAndWait
                        // keeps this task from finishing before that update has run.
                        EventQueue.invokeAndWait(new Runnable() {
                            public void run() {
                                pmon.setProgressValue(pmon.getMaximum());
                                table.setBottomRow(tm.getRowCount() - 1);
                            }
                        });
                    } catch (InterruptedException | InvocationTargetException e1) {}
                } catch (IOException e) {
                    Throwable t = originalThrowable(e);
                    // Without an ErrorDisplay the deepest cause is only printed as a stack trace.
                    if (errorDisplay == null) {
                        t.printStackTrace();
                    } else {
                        errorDisplay.error(t.getMessage(), t);
                    }
                }
            }
        };
        threadSerializer.enqueue(fetchMol, irec, null);
    }
    
    /**
     * Walks the cause chain to its end: an IOException caused by X, itself caused by Y, yields Y;
     * a throwable with no cause yields itself.
     */
    private static Throwable originalThrowable(Throwable t) {
        Throwable originalT = t;
        while (t != null) {
            originalT = t;
            t = t.getCause();
        }
        return originalT;
    }

}
