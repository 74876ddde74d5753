/*
 * Writes a side HTML page. If the file cannot be opened, the error is printed and later calls do
 * nothing.
 */
package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** A side HTML page of the debug trace (viewer pop-ups). */
public class debugPrintHTML {
  private PrintWriter out;

  public debugPrintHTML(String path) {
    try {
      File f = new File(path);
      if (f.getParentFile() != null)
        f.getParentFile().mkdirs();
      out = new PrintWriter(new FileWriter(f));
      out.println("<HTML><BODY>");
    } catch (IOException e) {
      System.err.println("Cannot write " + path + ": " + e.getMessage());
    }
  }

  public void print(String s) {
    if (out != null)
      out.print(s);
  }

  public void close() {
    if (out != null) {
      out.println("</BODY></HTML>");
      out.close();
      // Nulling the writer makes a second close, and any later print, do nothing.
      out = null;
    }
  }
}
