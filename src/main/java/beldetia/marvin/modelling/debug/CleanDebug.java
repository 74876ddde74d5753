/*
 * Writes debug HTML that shows molecules in a pop-up MView applet. MolAppletRecorder collects file
 * names, selections and labels through add. placeButtonApplet then prints a script and button to
 * the main debug page and writes a separate page holding the applet. The static counter behind
 * getNewStringID gives each button its own JavaScript function name and pop-up file name, so all
 * calls to add must come before placeButtonApplet.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.util.myList;

public class CleanDebug {
    

    /**
     * Counts the IDs handed out so far; it is shared by every caller in the process and never
     * reset.
     */
    private static int ASSIGNEDSTRIDCOUNT =0;
    // following makes sure we have a unique HTML file name
    public static String getNewStringID() {
        // Successive calls give uid_0, uid_1 and so on; the value serves both as a JavaScript
        // function suffix and as an HTML file name.
        String nid ="uid_"+ASSIGNEDSTRIDCOUNT;
        ASSIGNEDSTRIDCOUNT++;
        return nid;
    }

    public static class MolAppletRecorder {
	/**
	 * The three lists are parallel: index i of each describes the same cell, and items equals
	 * their length.
	 */
	myList mfilenames;
	myList sels;
	myList labels;
	int items =0;
	String btnmsg="";
	String popupmsg="";

	public MolAppletRecorder(String b, String p) {
	    mfilenames = new myList(50);
	    sels = new myList(50);
	    labels = new myList(50);
	    if (b != null) btnmsg = b;
	    if (p != null) popupmsg = p;
	}

	public void add(String name, String selection, String label) {
	    // A null name drops the whole entry, which keeps the three lists the same length; a null
	    // selection or label is stored as an empty string instead.
	    if (name != null) {
		mfilenames.add(name);
		if (selection != null) sels.add(selection); 
		else sels.add("");
		if (label != null) labels.add(label); 
		else labels.add("");
		items++;
	    }
	}

	/** calls the methods that put a little button on the debug page that pops up 
	 * a window containing the MViews. */
	public void placeButtonApplet(debugPrintout dbp) {
	
	    // Cells are laid out three per row, rounding up: with 7 items rows is 3, visibleRows is
	    // capped at 2 and columns is 3, giving a 950 by 720 window and a 922 by 642 applet.
	    int rows = items % 3 == 0 ? items / 3 : items / 3 + 1;
	    int visibleRows = rows < 2 ? rows : 2;
	    int columns = items < 3 ? items : 3;
	    String nid = getNewStringID();

	    /* place a button */
	    dbp.print("<script type=\"text/javascript\">\n");
	    dbp.print("<!--\n");
	    dbp.print("function NewWindow_"+nid+"( ){\n");
	    dbp.print("    MyExample=window.open(\""+nid+".html\",\"xname\",\"" + 
		      "directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,"+
		      "width="+((columns*300)+50)+
		      ",height="+((visibleRows*300)+120)+"\");\n");
	    dbp.print("}\n");
	    dbp.print("// -->\n");
	    dbp.print("</script>\n");
	    dbp.print("<FORM>");
	    dbp.print("<input type=\"button\" value=\""+btnmsg+
		      "\" OnClick=\"NewWindow_"+nid+"()\")\">");
	    dbp.print("</FORM>");

	    /* put up the process html file */
	    debugPrintHTML dph = new debugPrintHTML("DEBUG/"+nid+".html");
	    // The pop-up page is written under DEBUG with the same ID as the window.open target, so
	    // the button opens this file.
	    dph.print("<CENTER>"+popupmsg+"</CENTER><BR>");
	    
	    /* generate the applet string for that html file */
	    dph.print("<CENTER><applet "+
		      "CODEBASE=\"marvin\" ARCHIVE=\"marvin.jar\" "+
		      "CODE=\"MView\" "+
		      "WIDTH="+((columns*300)+22)+" HEIGHT="+((visibleRows*300)+42)+">\n");
	    dph.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
	    dph.print("<param NAME=\"border\" VALUE=\"1\">\n");
	    dph.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
	    dph.print("<param NAME=\"cols\" VALUE=\""+columns+"\">\n");
	    dph.print("<param NAME=\"visibleRows\" VALUE=\""+visibleRows+"\">\n");
	    dph.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
	    dph.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
	    dph.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
	    dph.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
	    dph.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
	    
	    // generate the conformers and param strings

	    for (int i=0; i<items; i++) {
		String cnid = nid+"_conf"+i+".mol";

		// Each cell param pairs the file name and label stored at the same index i.
		String label = (String) labels.get(i);
		dph.print("<param NAME=\"cell"+i+"\""
			  +" VALUE=\"|"+((String) mfilenames.get(i))+"|"+label+"\""+">\n");
		String sel = (String) sels.get(i);
		if (sel != "")
		    dph.print("<param NAME=\"selection"+i+"\" VALUE=\""+sel+"\">\n");
	    }
	    dph.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
	    dph.print("</applet></CENTER>\n");
	    dph.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
	    dph.close();
	}
    }
}
