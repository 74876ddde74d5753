/*
 * Prints the molecule grid of a ViewPanel one screenful of visible rows per page. The
 * "setViewPanel" callback supplies the panel, and the "print" callback runs the page setup and
 * print dialogs and starts the job, which then calls print for each page index. For each page,
 * print pads the vertical scroll range up to whole pages, scrolls so that page's rows are visible,
 * draws the visible components and, in finally, restores the scroll range, scroll position and
 * background. The last page index is only known after a page has been drawn, so lastPage starts at
 * 0 and is refreshed on every page.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class PrintView extends Print 
        implements CallbackIface, Runnable, WindowListener, Printable 
{
    private ViewPanel viewPanel = null;
    public PrintView() {
    }

    /**
     * Starts at 0 so page 0 is always attempted; print0 replaces it with the real last index.
     */
    private int lastPage = 0;

    public int print(Graphics2D g2d, PageFormat pf, int pageIndex) {
        if (lastPage < pageIndex) {
            return Printable.NO_SUCH_PAGE;
        }

        Color defBg = molPanel.getBackground();
        // Index 1 of the scroll bar arrays is the vertical bar, as the vertical maximum setter
        // below shows.
        int curMax = viewPanel.getScrollBarsMax()[1];
        
        int[] var = viewPanel.getScrollBarsValue();
        try {
            int visibleRows = viewPanel.getVisibleRows();
            // Rounds the range up to a multiple of visibleRows so the last page can scroll to a
            // full page: max 7 with 3 rows gives (6/3+1)*3 = 9, while max 6 stays 6.
            int vertMax = ((curMax - 1) / visibleRows + 1) * visibleRows;
            viewPanel.setVerticalScrollBarMaximum(vertMax);

            return print0(g2d, pf, pageIndex, vertMax, visibleRows, var);
        } finally {
            // Restoration runs even when drawing throws, so the on-screen view returns to its
            // scroll state and background.
            viewPanel.setVerticalScrollBarMaximum(curMax);
            viewPanel.setScrollBarsValue(var[0], var[1]);
            viewPanel.getViewHandler().waitForUpdate();
            molPanel.setBackground(defBg);
        }
    }
    
    private int print0(Graphics2D g2d, PageFormat pf, int pageIndex, 
            int vertMax, int visibleRows, int var[]) {
        Dimension pageDim = new Dimension(
            (int)Math.ceil(pf.getImageableWidth()), 
            (int)Math.ceil(pf.getImageableHeight()));
            
        // Half the difference between paper and imageable size centres the drawing: a 612-wide
        // paper with a 540-wide imageable area gives an offset of 36.
        Dimension paperDim = new Dimension(
            (int)Math.ceil(pf.getWidth()),
            (int)Math.ceil(pf.getHeight()));

        molPanel.setBackground(Color.white);
        g2d.setColor(molPanel.getBackground());        
        Dimension dim = molPanel.getSize();
        Dimension offs = new Dimension(
            (int)Math.ceil((paperDim.width - pageDim.width) / 2d), 
            (int)Math.ceil((paperDim.height - pageDim.height) / 2d));

        // First row of this page: minimum 0, page 2 and 3 visible rows give row 6.
        int pos = viewPanel.getScrollBarsMin()[1] + pageIndex * visibleRows;
        viewPanel.setScrollBarsValue(var[0], pos);
        // Waits until the panel has rendered the cells at the new scroll position before they are
        // drawn onto the page.
        viewPanel.getViewHandler().waitForUpdate();
        if (var[0] != -1) {
            System.out.println("other scrollbar(s)");
        }
        
        printVisibleComponents(g2d, pageDim, offs);

        // Index of the last page, from records (cells) per page; e.g. 25 records, 3 rows and 2
        // columns give ceil(25/6) - 1 = 4.
        lastPage = (int)Math.ceil((double) viewPanel.getMolCount()
            / (visibleRows * viewPanel.getVisibleCols())) - 1;

        return Printable.PAGE_EXISTS;
    }

    public Object callback(String funcname, Object param) {
        if (funcname.equals("setViewPanel")) {
            if (param instanceof ViewPanel) {
                viewPanel = (ViewPanel)param;
            }
            molPanel = (MolPanel)param;

        } else if (funcname.equals("print")) {
            // A SecurityException when obtaining a printer job shows a warning and abandons
            // printing.
            PrinterJob pj = null;
            try {
                pj = PrinterJob.getPrinterJob();
            } catch (SecurityException e) {
                showWarning();
                return null;
            }

            PageFormat pf = new PageFormat();
            PageFormat pf2 = pj.pageDialog(pf);
            // pageDialog returns the very same object when the user cancels, so identity tells a
            // cancelled dialog from a confirmed one.
            if (pf2 != pf) {
                pj.setPrintable(this, pf2);
                // printDialog returns false when the user cancels, in which case nothing is
                // printed.
                if (pj.printDialog()) {
                    try {
                        pj.print(); 
                    } catch (SecurityException ex) {
                        molPanel.getErrorDisplay().firewallError(ex, null);
                    } catch (PrinterException ex) {
                        molPanel.getErrorDisplay().error(ex.getMessage(), ex);
                    }
                }
            }
            
        } 
        return null;
    }
    
}
