package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Text helpers for fixed-width number output, comma lists and the compact option-string syntax
 * used by the modelling code.
 */
public class TextUtils {
  private static DecimalFormat myFormatter = null;

  /**
   * Pads with spaces; see the three-argument form for width rules.
   */
  public static String formatNumber(int nan, int width) {
    return formatNumber(nan, width, ' ');
  }

  /**
   * Left-pads to width but never truncates. For example, 42 at width 5 gives "   42", and 123456
   * at width 3 stays "123456". A minus sign counts toward the width.
   */
  public static String formatNumber(int nan, int width, char fillChar) {
    StringBuffer sb = new StringBuffer(width);
    String s = Integer.toString(nan);
    for (int i = s.length(); i < width; i++)
      sb.append(fillChar);
    sb.append(s);
    return sb.toString();
  }

  public static String formatNumber(double number) {
    // Created on first use and then shared by every call.
    if (myFormatter == null)
      myFormatter = new DecimalFormat("00.000");

    // Non-negative values get a leading space so the sign column lines up with negative ones. For
    // example, 3.5 gives " 03.500" and -3.5 gives "-03.500".
    String result = new StringBuffer()
      .append(number < 0 ? "" : " ")
      .append(myFormatter.format(number))
      .toString();

    char[] chs = result.toCharArray();
    // Results without the seven-column layout that the index edits below rely on (|x| >= 100)
    // are returned as they are.
    if (chs.length != 7)
      return result;
    else {
      // A leading integer zero is blanked. Trailing decimal zeros are then blanked from the right,
      // and the point is blanked too when all three decimals were zero. For example, 2.0 becomes "
      // 2    ".
      chs[1] = (chs[1] == '0' ? ' ' : chs[1]);
      if (chs[6] == '0') {
	chs[6] = ' ';
	if (chs[5] == '0') {
	  chs[5] = ' ';
	  if (chs[4] == '0') {
	    chs[4] = ' ';
	    chs[3] = ' ';
	  }
	}
      }

      // Moves the sign or the pad space into the blanked column, so -3.5 ends as " -3.5  " and 3.5
      // as "  3.5  ".
      if (chs[1] == ' ') {
	chs[1] = chs[0];
	chs[0] = ' ';
      }
      result = String.valueOf(chs);
      return result;
    }
  }

  /**
   * Returns null for null input. Empty fields are dropped by StringTokenizer, so "a,,b" gives two
   * entries and "" gives an empty array. Each entry is trimmed.
   */
  public static String[] split(String list) {
    if (list == null)
      return null;

    StringTokenizer st = new StringTokenizer(list, ",");
    String[] result = new String[st.countTokens()];
    for (int i = 0; i < result.length; i++)
      result[i] = st.nextToken().trim();
    return result;
  }

  /**
     This function tokenizes an option string.
     The syntax of this option string is:<ul>
     <li> A letter, or a character sequence surrounded by [] brackets,
     is an explaining word.
     <li> After an explaining word, a digit, or a character sequence
     surrounded by {} brackets, is an argument.
     <li> '?' is ignored; other characters are ignored after being
     reported on the error stream.
     </ul>

     result[x][0] contains explaining word
     result[x][1...n] contains arguments

     @param options Option string to be parsed.
     @param printout If not null, a debugPrintout object for reporting parse.
   **/

  public static String[][] tokenizeOptions(String options, debugPrintout printout) {
    // A null option string yields no entries.
    if (options == null)
      return new String[0][0];

    //
    // First, identify the logical function of the character:
    //
    // - Ignored
    // - Name
    // - Argument
    //

    int current = 0;
    int[] cType = new int[options.length()];
    // 0: ignored
    // 1: Name
    // 2: Argument

    int[] cSIndex = new int[options.length()];
    // Written only if cType is not 0

    boolean hasName = false;
    int nName = 0;
    int nArgument = 0;

    // Pass one records, for each character, its role and its name or argument index. An unclosed
    // '[' or '{' runs to the end of the string.
    for (current = 0; current < options.length(); ) {
      char c = options.charAt(current);

      if (c == '[') {
	hasName = true;
	// Argument numbering restarts for every name.
	nArgument = 0;
	current++;
	for (; current < options.length() &&
	       options.charAt(current) != ']'; current++) {
	  cType[current] = 1;
	  cSIndex[current] = nName;
	}
	current++;
	nName++;
	continue;
      }

      if (isAlphabeticCharacter(c)) {
	hasName = true;
	nArgument = 0;
	cType[current] = 1;
	cSIndex[current] = nName;
	nName++;
	current++;
	continue;
      }

      if (c == '{') {
	current++;
	for (; current < options.length() &&
	       options.charAt(current) != '}'; current++) {
	  // Arguments seen before any name are left as ignored characters.
	  if (hasName) {
	    cType[current] = 2;
	    cSIndex[current] = nArgument;
	  }
	}
	current++;
	nArgument++;
	continue;
      }

      if (isDigit(c)) {
	if (hasName) {
	  cType[current] = 2;
	  cSIndex[current] = nArgument;
	  nArgument++;
	}
	current++;
	continue;
      }

      if (c != '?')
	System.err.println("Non recognized option character: "+c);
      current++;
    }

    //
    // Now build up resulting field
    //

    String[][] result = new String[nName][];
    int cName = 0;
    int lastName = 0;

    // Pass two. For example, "a1{xy}b" gives {"a","1","xy"} and {"b"}. A name's group runs until a
    // name character with a higher index, so the characters of a bracketed name stay together.
    for (current = 0; (current < options.length()) &&
	                     cName < result.length; ) {

      // Skip non-name characters

      for (; (current < options.length()) &&
	           (cType[current] != 1); current++);

      // Slot 0 holds the name and argument k goes to slot k+1, so the highest argument index plus
      // two sizes the row.
      int maxIndex = 1;
      for (int topCurrent = current; (topCurrent < options.length()) &&
	                               (cType[topCurrent] != 1 || cSIndex[topCurrent] <= cSIndex[current]); topCurrent++) {
	if (cType[topCurrent] == 2)
	  maxIndex = cSIndex[topCurrent]+2;
      }

      result[cName] = new String[maxIndex];
      for (int i = 0; i < maxIndex; i++)
	result[cName][i] = "";

      for (; (current < options.length()) &&
	           (cType[current] != 1 || cSIndex[current] <= cSIndex[lastName]); current++) {

	if (cType[current] == 1) {
	  result[cName][0] += options.charAt(current);
	}
        else if (cType[current] == 2) {
	  int cInd = cSIndex[current]+1;
	  if (cInd < result[cName].length)
	    result[cName][cInd] += options.charAt(current);
	}
      }

      lastName = current;
      cName++;
    }

    // Names counted from an empty "[]" have no characters. Trailing rows then stay unbuilt, so
    // each gets one empty string and an error is reported.
    while (cName < result.length) {
      result[cName] = new String[1];
      result[cName][0] = "";
      cName++;
      if (printout != null)
	printout.reportError("Option string tokenization error");
    }

    if (printout != null) {
      printout.incLevel("Tokenized options");
	
      printout.println("Option string: "+options);
      printout.print("<TABLE BORDER=1><TR><TD><B>Option string:</B></TD>");
      for (int i = 0; i < options.length(); i++)
	printout.print("<TD>"+options.charAt(i)+"</TD>");
      
      printout.print("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
      for (int i = 0; i < options.length(); i++)
	printout.print("<TD>"+cType[i]+"</TD>");
      
      printout.print("</TR><TR><TD><B>Number</B>");
      for (int i = 0; i < options.length(); i++)
	printout.print("<TD>"+cSIndex[i]+"</TD>");
      printout.println("</TR></TABLE>");

      int maxColCount = 0;
      for (int i = 0; i < result.length; i++)
	if (result[i].length > maxColCount)
	  maxColCount = result[i].length;
      
      printout.print(
		     "<TABLE BORDER=1><TR><TD></TD><TD><B>Option name:</B></TD><TD COLSPAN="+
		     maxColCount+"><B>Option arguments:</B></TD>");
      for (int i = 0; i < result.length; i++) {
	printout.print("<TR><TD>"+i+"</TD><TD>"+result[i][0]+"</TD>");
	for (int j = 1; j < result[i].length; j++)
	  printout.print("<TD>"+result[i][j]+"</TD>");
	printout.print("</TR>");
      }
      printout.println("</TABLE>");
      printout.decLevel();
    }

    return result;
  }

  /**
   * Only ASCII letters count as letters.
   */
  public static boolean isAlphabeticCharacter(char c) {
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
      return true;
    return false;
  }

  public static boolean isAlphaNumericCharacter(char c) {
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
	(c >= '0' && c <= '9'))
      return true;
    return false;
  }

  public static boolean isDigit(char c) {
    if ((c >= '0' && c <= '9'))
      return true;
    return false;
  }    
}
