/*
 * Writes debug views of molecules into the HTML debug output. placeJpegs renders 300 by 300 JPEG
 * images into a table on the debug page. place3DApplet and placeApplet write SDF files plus a
 * pop-up page with an MView applet, reached through a button. placeJpegs, place3DApplet and the
 * callback-based placeApplet methods first check CleanArgs.cltracer and its visualisation level (3
 * for images, 2 for applets) and do nothing when it is off. narrowMol cuts a molecule down to an
 * atom subset; place3DApplet writes one SDF file per conformer and hands the names to the
 * eight-argument placeApplet, which builds the pop-up and button.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;

/** The class that contains methods to place various debug data (images and
structure viewer pop-ups) onto the HTML debug page described by the
debugPrintout output stream.
*/


public class Printouts {

    public static void placeJpeg(Molecule mol) {
	placeJpeg(mol, null);
    }

    public static void placeJpeg(Molecule mol, String selection) {
	String[] sel = null;
	// A single selection or label is wrapped into a one-element array, so the array version draws
	// exactly one image.
	if (selection !=null) {
	    sel = new String[1];
	    sel[0] = selection;
	}
	placeJpegs(mol,  sel);
    }

    public static void placeJpeg(Molecule mol, String selection, String label) {
	String[] sel = null;
	String[] labels = null;
	if (selection !=null) {
	    sel = new String[1];
	    sel[0] = selection;
	}
	if (label !=null) {
	    labels = new String[1];
	    labels[0] = label;
	}
	placeJpegs(mol,  sel, labels);
    }

    public static void placeJpegs(Molecule mol, String[] selections) {
	placeJpegs(mol, selections, null);
    }


    public static void placeJpegs(CallbackIface ci, String[] selections, String[] labels) {
	// The callback is invoked only after the check passes, so the molecule to show is built only
	// when images are wanted.
	if ((CleanArgs.cltracer != null)&&
	    (CleanArgs.cltracer.getVisualisationStateWithNotification(3))) 
	    placeJpegs((Molecule) ci.callback(null, null), selections, labels);
    }

    public static void placeJpegs(Molecule mol, String[] selections, String[] labels) {
	if ((CleanArgs.cltracer != null)&&
	    (CleanArgs.cltracer.getVisualisationStateWithNotification(3))) {
	
	    debugPrintout dbp = CleanArgs.getDebug();
	    try {
		// With no selections one image is drawn; otherwise one image per selection string, each of
		// mol in its current coordinates.
		int sellen=1;
		if (selections !=null) sellen = selections.length;
		dbp.Tstart();
		for ( int i=0; i<sellen; i++){
		    // A new table row starts every third image, so images 0 to 2 share a row and 3 to 5
		    // the next.
		    if (i%3 == 0) dbp.Trow();    

		    String filename = Tracer.getNewID()+".jpeg";
		    // All atoms are deselected before this image's selection is applied, so selections
		    // don't accumulate; mol is left with the last image's selection set.
		    for (int j=0; j<mol.getAtomCount(); j++) mol.getAtom(j).setSelected(false);
		    if ((selections !=null) && (selections[i] !=null)) {
			// The selection string is split into tokens parsed as zero-based atom indexes in mol;
			// a non-numeric token throws and ends the whole table through the catch below.
			String[] a = TextUtils.split(selections[i]);
			for (int j=0; j<a.length; j++) mol.getAtom(Integer.parseInt(a[j])).setSelected(true);
		    }
		    // Each image goes to its own file under DEBUG/struc, named by a new Tracer ID, and the
		    // page links to it by the relative path ../struc/.
		    byte[] data = mol.toBinFormat("jpeg:w300,h300");
		    FileOutputStream fos = new FileOutputStream("DEBUG/struc/"+filename);
		    try {
			fos.write(data);
		    } finally {
			fos.close();
		    }
		    
		    String html = "<IMG src=\"../struc/"+filename+"\" width=300 height=300 border=1>";
		    // Labels are optional per image; an index beyond the labels array just gets no
		    // caption.
		    if ((labels !=null) && (labels.length>i)) html+="<BR>"+labels[i];
		    dbp.Tprint(html);
		}
		dbp.Tstop();
	    } 
	    catch (Exception e) {
		// Any failure, file errors included, is reported inside the debug page with its stack
		// trace instead of being thrown to the caller.
		dbp.println("Exception: "+e.getMessage());
		dbp.print("<PRE>");
		e.printStackTrace(dbp.getPrintWriter());
		dbp.print("</PRE>");
	    }

	}
    }
    
    /* the utility method that allows for easy narrowing of a molecule to debug */

    public static Molecule narrowMol(Molecule mol, int[] atomscovered) {
	return narrowMol(mol, atomscovered, null);
    }

    public static Molecule narrowMol(Molecule mol, int[] atomscovered, int[] markatoms){

	Molecule retval = new Molecule();
	// A null subset means the whole molecule, copied through clonecopy.
	if (atomscovered==null) {
	    mol.clonecopy(retval);
	    return retval;
	}

	int[] inversemap = U.genInverse(atomscovered,mol.getAtomCount());
	int[] inversemarkatoms = null;
	if (markatoms != null) {
	    inversemarkatoms = U.genInverse(markatoms,mol.getAtomCount());
	}

	// Atoms are appended in atomscovered order, so new atom i stands for old atom atomscovered[i];
	// only the element is kept, and marked atoms get atomic number 1.
	for(int i=0;i<atomscovered.length;i++){
	    int atuno=atomscovered[i];
	    int atno = mol.getAtom(atuno).getAtno();
	    if ((inversemarkatoms != null) && (inversemarkatoms[atuno] != -1))
		atno = 1;
	    MolAtom ma=new MolAtom(atno);
	    retval.add(ma);
	}

	for (int i=0;i<mol.getBondCount();++i) {
	    MolBond mb=mol.getBond(i);
	    int oa1=mol.indexOf(mb.getAtom1());
	    int oa2=mol.indexOf(mb.getAtom2());
	    // A bond is kept only when both its ends map to something other than -1; the mapped values
	    // index the atoms added above, and the bond flags are copied unchanged.
	    if ((inversemap[oa1] != -1) && (inversemap[oa2] != -1)) {
		int a1=inversemap[oa1];
		int a2=inversemap[oa2];
		MolBond mbn = new MolBond(retval.getAtom(a1), retval.getAtom(a2),
					  mb.getFlags());
		retval.add(mbn);
		
	    } 
	}
	return retval;
    }


    /** the method that places the debug data into a little Java applet 
	pop up on the main debug page of the application.
	It shows the 3D data in a rotatable 3d way.
	
	This method takes in the molecule to show, and the 
	3d molecular data. When an atom subset is to be shown
	there is a variant of the method that allows it to be 
	given in */
    
    public static void place3DApplet(String msg, Molecule molin,  
				     int[] atomscovered, double[][][] structupdate) {
	place3DApplet(msg, molin, atomscovered, null, structupdate, null);
    }
    public static void place3DApplet(String msg, Molecule molin) {
	place3DApplet(msg, molin, null, null, null, null, null);
    }
    public static void place3DApplet(String msg, Molecule molin,  
				     double[][][] structupdate) {
	place3DApplet(msg, molin, null, null, structupdate, null);
    }
    public static void place3DApplet(String msg, 
				     Molecule molin,  int[] atomscovered, 
				     int[] atomset1, 
				     double[][][] structupdate  ) {

	place3DApplet(msg, molin, atomscovered, atomset1, null, structupdate, null);
    }

   public static void place3DApplet(String msg, Molecule molin,  
				     int[] atomscovered, 
				     double[][][] structupdate, int[] markatoms) {
       place3DApplet(msg, molin, atomscovered, null, structupdate, markatoms);
    }
    public static void place3DApplet(String msg, 
				     Molecule molin,  int[] atomscovered, 
				     int[] atomset1, 
				     double[][][] structupdate, int[] markatoms ) {
	place3DApplet(msg, molin, atomscovered, atomset1, null, structupdate, markatoms);
    }


    /* the primary method that does the work */
    
    public static void place3DApplet(String msg, 
				     Molecule molin,  int[] atomscovered, 
				     int[] atomset1, int[] atomset2, 
				     double[][][] structupdate, int[] markatoms ) {

	// Does nothing unless tracing is set up, visualisation level 2 is on and a debug page exists.
	if (CleanArgs.cltracer == null) return;
	if (!CleanArgs.cltracer.getVisualisationStateWithNotification(2))
	    return;
	debugPrintout dbp = CleanArgs.cltracer.getDebug();
	if (dbp == null) return;

        // Coordinates from structupdate are applied to this narrowed molecule, row i to atom i in
        // atomscovered order.
        Molecule mol = narrowMol(molin, atomscovered, markatoms);
        mol.setDim(3); // 3D for all cases

	/* and see how many conformers are possible */
	int conformers=1;
	// Without structupdate a single file is written with the current coordinates; otherwise one
	// file per conformer, so three conformer arrays give _conf0.sdf to _conf2.sdf.
	if (structupdate != null)
	    conformers = structupdate.length;
	String[] structs = new String[conformers];
	String[] s1sels = null, s2sels = null;
	if (atomset1 !=null) {
	    s1sels = new String[conformers];
	    // The same atom-set selection string is repeated for every conformer cell, so each cell
	    // highlights the same atoms.
	    String s1sel = U.sel(U.genInverse(atomscovered, atomset1));
	    for (int i=0; i<conformers; i++) s1sels[i] = s1sel;
	}
	if (atomset2 !=null) {
	    s2sels = new String[conformers];
	    String s2sel = U.sel(U.genInverse(atomscovered, atomset2));
	    for (int i=0; i<conformers; i++) s2sels[i] = s2sel;
	}
	
	String filenameprefix = Tracer.getNewID();


	// The one molecule is reused: each pass overwrites its coordinates with conformer k, and only
	// atoms with a row in structupdate[k] change.
	for (int k=0; k<conformers; k++) {
	    structs[k] = filenameprefix+"_conf"+k+".sdf";

	    //fill up coordinates
	    if (structupdate != null)
		for (int i=0; i<structupdate[k].length; i++) {
		    mol.getAtom(i).setXYZ(structupdate[k][i][0],
					  structupdate[k][i][1],
					  structupdate[k][i][2]);
		}

            try{
                PrintStream mf =new PrintStream(new
                                                FileOutputStream("DEBUG/struc/"+
                                                                 structs[k]));
                try {
                    mf.print(mol.toFormat("sdf"));
                    mf.flush();
                } finally {
	            mf.close();
                }
            }
            catch(Exception e){
                // A failed write is only logged to stderr; the loop goes on and the file name
                // still reaches the pop-up.
                System.err.println("Exception");
                e.printStackTrace();
            }
	}

	// One cell per conformer, with no heading text or labels, and msg as the button caption.
	placeApplet(structs, null, null, s1sels, s2sels, conformers, msg, dbp);
    }





    /* here is the preparatory method where the input is preexistent structure file names.
       note labels can be null with no problems (no debug labels will be displayed) */
    public static void placeApplet(CallbackIface strucsource, String baseurl, String[] structlabels, String[] atomset1, 
				   int pagewidth, String buttonmsg) {
	if (CleanArgs.cltracer == null) return;
	if (!CleanArgs.cltracer.getVisualisationStateWithNotification(2))
	    return;
	debugPrintout dbp = CleanArgs.cltracer.getDebug();
	if (dbp == null) return;	
	// The callback runs only after the checks pass, and its result is used as one structure file
	// name.
	String struc = (String) strucsource.callback(null, null);
	placeApplet(new String[]{struc}, baseurl, structlabels, atomset1, pagewidth, buttonmsg, dbp);
    }

    public static void placeApplets(CallbackIface strucsource, String baseurl, String[] structlabels, 
				    String[] atomset1, 
				    int pagewidth, String buttonmsg) {
	if (CleanArgs.cltracer == null) return;
	if (!CleanArgs.cltracer.getVisualisationStateWithNotification(2))
	    return;
	debugPrintout dbp = CleanArgs.cltracer.getDebug();
	if (dbp == null) return;	
	// Here the callback must return an array of structure file names.
	placeApplet((String[]) strucsource.callback(null, null), baseurl, structlabels, 
		    atomset1, pagewidth, buttonmsg, dbp);
    }


    public static void placeApplet(String[] strucs, String baseurl, String[] structlabels, String[] atomset1, 
				   int pagewidth, String buttonmsg, debugPrintout dbp ) {
	placeApplet(strucs, baseurl, structlabels, atomset1, null, pagewidth, buttonmsg, dbp );
    }

    public static void placeApplet(String[] strucs, String baseurl, String[] structlabels, 
				   String[] atomset1, 
				   String[] atomset2, 
				   int pagewidth, String buttonmsg, debugPrintout dbp ) {
	
	String filenameprefix = Tracer.getNewID();
	String html = filenameprefix+".html";

	/* do the calculations on applet size */
	int rows = (int) Math.ceil( (double) pagewidth / 3.0);
	int visibleRows = rows<2?rows:2;
	int cols = pagewidth<3?pagewidth:3;

	/* put up the process html file */
	debugPrintHTML dph = new debugPrintHTML("DEBUG/popup/"+html);
	// baseurl is printed as the heading text, empty when null; the pop-up page itself lives under
	// DEBUG/popup.
	dph.print("<CENTER>"+(baseurl==null?"":baseurl)+"</CENTER><BR>");

	int width = (cols*300)+22;
	int height = (visibleRows*300)+42;

	// Name of the JavaScript function called once for each viewer parameter below.
	String mview_param = "mview_param";
	
	dph.print("<CENTER>");
	dph.print("<script LANGUAGE=\"JavaScript1.1\" SRC=\"marvin/marvin.js\"></script>");
	dph.print("<script LANGUAGE=\"JavaScript1.1\">");
	dph.print("mview_name = \"MView\";");
	dph.print("mview_begin(\"marvin\", "+width +", "+height +"); ");
	dph.print("mview_param(\"preload\",\"SmilesExport,MolExport,Clean2D,Clean3D,Parity\");");	
	
	dph.print(mview_param+"(\"rows\",\""+rows+"\")\n");
	dph.print(mview_param+"(\"border\",\""+1+"\")\n");
	dph.print(mview_param+"(\"molbg\",\"#000000\")\n");
	dph.print(mview_param+"(\"cols\",\""+cols+"\")\n");
	dph.print(mview_param+"(\"visibleRows\",\""+visibleRows+"\")\n");
	dph.print(mview_param+"(\"implicitH\",\"off\")\n");
	dph.print(mview_param+"(\"navmode\",\"rot3d\")\n");
	dph.print(mview_param+"(\"atomNumbersVisible\",\"true\")\n");
	dph.print(mview_param+"(\"atomSize\",\"0.2\")\n");
	dph.print(mview_param+"(\"layout\",\":2:1:M:1:0:1:1:L:0:0\")\n");
	dph.print(mview_param+"(\"param\",\":M:300:300:L:10\")\n");
	dph.print(mview_param+"(\"colorScheme\",\"mono\")\n");
	dph.print(mview_param+"(\"rendering\",\"wireframe\")\n");
	dph.print(mview_param+"(\"editable\",2)\n");
	// Set colours are declared only for the atom sets that were passed.
	if (atomset1 != null)
	    dph.print(mview_param+"(\"atomSetColor1\",\"#00FF00\")\n");
	if (atomset2 != null)
	    dph.print(mview_param+"(\"atomSetColor2\",\"#A0FFA0\")\n");

	for (int i=0; i<pagewidth; i++) {
	    String sel = "";

	    if (structlabels !=null &&  i < structlabels.length)
		sel=structlabels[i];
	    // When there are fewer structure files than cells, the last file fills the remaining
	    // cells, so strucs needs at least one entry whenever pagewidth is positive; a missing
	    // label leaves the text after the bar empty.
	    String label = strucs.length > i? strucs[i]: strucs[strucs.length-1];
	    
	    dph.print(mview_param+"(\"cell"+i+"\","+"\"|"+"../struc/"+label+"|"+sel+"\")\n");
		      
            if (atomset1 != null)
		if ((i<atomset1.length) && (atomset1[i] != null))
		    dph.print(mview_param+"(\"atomSet"+i+".1\",\""+atomset1[i]+"\")\n");
            if (atomset2 != null)
		if ((i<atomset2.length) && (atomset2[i] != null))
		    dph.print(mview_param+"(\"atomSet"+i+".2\",\""+atomset2[i]+"\")\n");
	}
			  
	dph.print("mview_end();");
	dph.print("</script>");
	dph.print("</CENTER>");

	
	// Every non-null structure file also gets a plain link, numbered by its index in strucs.
	String links="Structures: ";
	for (int i=0; i<strucs.length; i++) 
	    if (strucs[i]!=null)
		links+="<A HREF=\"../struc/"+strucs[i]+"\">["+i+"]</a> ";
        dph.print(links+"<BR>");  
	dph.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
        dph.close();


	// The button opens the pop-up in a window named by a fresh Tracer ID, 28 pixels wider and 118
	// taller than the applet; for 3 columns and two visible rows that is 950 by 760.
	String btn = "<FORM><input type=\"button\" value=\""+
		  buttonmsg
		  +"\" OnClick=window.open(\"../popup/"+
		  html+"\",\""+Tracer.getNewID()+"\","+
		  "\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,"+
		  "scrollbars=yes,width="+ ((( cols * 300 ) + 50 )) + ",height="+(visibleRows * 300 + 160) +"\")>"+
		  "</FORM>";

	// With tracing on, the button is handed to the tracer at level 2; otherwise it is printed
	// straight onto the given debug page.
	if (CleanArgs.cltracer != null) 
	    CleanArgs.cltracer.placeVisualisationContent(2, btn);
	else 
	    dbp.print(btn);

    }
    
}
