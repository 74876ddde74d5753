package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writer of the HTML debug page of a clean run. The page lies in DEBUG/main/, one level below
 * DEBUG/, beside DEBUG/struc/ (structure files) and DEBUG/popup/ (viewer pop-ups).
 */
public class debugPrintout {
  private final PrintWriter out;
  private int level = 0;
  private int errors = 0;

  /** Opens (and creates the directories of) the page at DEBUG/main/name. */
  public debugPrintout(String name) throws IOException {
    new File("DEBUG/struc").mkdirs();
    new File("DEBUG/popup").mkdirs();
    new File("DEBUG/main").mkdirs();
    out = new PrintWriter(new FileWriter(new File("DEBUG/main", name)), true);
    out.println("<HTML><BODY>");
  }

  public void print(String s) {
    out.print(s);
    out.flush();
  }

  public void println(String s) {
    out.println(s + "<BR>");
  }

  public void printB(String s) {
    println("<B>" + s + "</B>");
  }

  public void printBC(String s) {
    println("<B><FONT COLOR=\"#000080\">" + s + "</FONT></B>");
  }

  public void printHR() {
    out.println("<HR>");
  }

  /** Opens a nested level headed by title. */
  public void incLevel(String title) {
    printB(title);
    out.println("<UL>");
    level++;
  }

  public void decLevel() {
    if (level > 0) {
      out.println("</UL>");
      level--;
    }
  }

  public void reportError(String s) {
    errors++;
    println("<FONT COLOR=\"#FF0000\">ERROR: " + s + "</FONT>");
  }

  public PrintWriter getPrintWriter() {
    return out;
  }

  public void Tstart() {
    out.println("<TABLE BORDER=1>");
  }

  public void Trow() {
    out.println("<TR>");
  }

  public void Tprint(String s) {
    out.println("<TD>" + s + "</TD>");
  }

  public void TprintBC(String s) {
    Tprint("<B>" + s + "</B>");
  }

  public void Tstop() {
    out.println("</TABLE>");
  }

  public void printVector(int[] v) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; v != null && i < v.length; i++)
      sb.append(i == 0 ? "" : " ").append(v[i]);
    println(sb.toString());
  }

  public static String formatNumber(double d) {
    return TextUtils.formatNumber(d);
  }

  public void close() {
    while (level > 0)
      decLevel();
    out.println("</BODY></HTML>");
    out.close();
  }
}
