/*
 * Shows a 30-record grid in 3 columns in a frame and prints it through a PostScript stream service
 * into memory. It then counts the page markers in the output and checks the view's vertical scroll
 * position afterwards.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.*;

import beldetia.marvin.view.swing.ViewPanel;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JFrame;

import org.junit.Test;

/**
 * File > Print: a grid of 30 records in 3 columns and 2 visible rows prints as 5 pages.
 */
public class PrintViewTest
{
	@Test
	public void gridPrintsPageByPageToAPostScriptFile() throws Exception
	{
		final ViewPanel vp = SpreadsheetTest.onEdt(new Callable<ViewPanel>() {
			public ViewPanel call() throws Exception
			{
				ViewPanel vp = SpreadsheetTest.grid(30);
				JFrame f = new JFrame();
				f.add(vp);
				f.pack();
				f.setVisible(true);
				return vp;
			}
		});
		// 30 records in 3 columns make 10 rows; with 2 visible rows per page that is 5 pages.
		assertEquals(2, vp.getVisibleRows());
		PrintView pv = new PrintView();
		pv.callback("setViewPanel", vp);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
			DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(out));
		pj.setPrintable(pv);
		pj.print();
		String ps = out.toString("ISO-8859-1");
		// With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
		// equals the number of "%%Page:" markers.
		assertEquals(5, ps.split("%%Page:", -1).length-1);
		// the view is back at its first page
		assertEquals(0, vp.getScrollBarsValue()[1]);
	}
}
