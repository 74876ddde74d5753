/*
 * Builds a read-only grid viewer panel for a set of molecules, configured only through
 * string-keyed callback calls. Callers first push molecules, labels, a document source, dimension,
 * cell size, column count and visible rows with the "set…" calls, then call "createViewPanel",
 * which reads all of that state at once. Outside animation mode, and with no source given, the
 * molecules are wrapped in a MolsSource so the grid pulls them record by record; a source that is
 * not rewindable is wrapped in RewindableMDocSource before the panel's storage gets it. After
 * "setM" the molecules are instead handed to the panel directly in a single row.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.EOFException;
import java.io.IOException;
import java.util.Properties;

public class MolsView implements CallbackIface {
    
    /**
     * Cell size, written twice into the "param" property; changed by "setSize".
     */
    private int size = 200;
    /**
     * Requested column count; createViewPanel clamps it to between 1 and the record count and
     * writes the clamped value back.
     */
    private int cols = 2;
    private int visibleRows = 2;

    private Molecule mols[] = null;
    private String labels[] = null;    
    private MDocSource docSource = null;

    /**
     * In-memory document source over a fixed array, where index is the cursor of the next record
     * to return.
     */
    private static class MolsSource extends MDocSource {

        MDocument docs[] = null;
        int index = 0;
        String[] labels = null;

        MolsSource (Molecule mols[], String labels[]) {
            super();
            this.labels = labels;
            this.docs = new MDocument[mols.length];
            // Molecules that carry no document get a new MDocument built around them, so every
            // slot holds a document.
            for (int i = 0; i < docs.length; ++i) {
                MDocument doc = mols[i].getDocument();
                if (doc == null) {
                    doc = new MDocument(mols[i]);
                }
                docs[i] = doc;
            }
        }
        
        public MDocument nextDoc() throws IOException {
            // Null once the cursor has passed the last document, which marks the end of the
            // source.
            return (index < docs.length) ? docs[index++] : null;
        }
        
        public String getDocLabel(int irec, MDocument doc) {
            // Labels are looked up by record index when given; otherwise the base class builds the
            // label.
            return (labels != null) ? labels[irec] : super.getDocLabel(irec, doc);
        }
        
        /**
         * Advances the cursor but never past the end, and reports whether records remain: with 3
         * documents, index 1 becomes 2 and returns true, index 2 becomes 3 and returns false.
         */
        public boolean skipRecord() throws IOException {
            if (index < docs.length) {
                index++;
            }
            return index < docs.length;
        }

        /**
         * Reporting false makes createViewPanel wrap this source in a RewindableMDocSource.
         */
        public boolean isRewindable() {
            return false;
        }

        /**
         * The position is stored as given; a position at or past the end makes isEndReached true
         * and nextDoc return null.
         */
        public void seekRecord(int position, MProgressMonitor pmon) throws EOFException, IOException {
            index = position;
        }

        protected void seekVisitedRecord(int irec) throws IOException {
        }
            
        public boolean isEndReached() {
            return index >= docs.length;
        }

        /**
         * Number of records read so far (the cursor), whereas getRecordCountMax gives the total.
         */
        public int getRecordCount() {
            return index;
        }

        public int getRecordCountMax() {
            return docs.length;
        }

        public int estimateNumRecords() {
            return docs.length;
        }
    }

    /**
     * Cache size handed to RewindableMDocSource when wrapping a source that cannot rewind.
     */
    private static int TEMP_CACHE_SIZE = 512;
    private int dim = 2;
    /**
     * Set only by the "setM" callback and never cleared, so later panels also take the animation
     * path.
     */
    private boolean animation = false;
    
    private ViewPanel createViewPanel() {
        // Nothing to show: no molecules and no explicit source yields no panel.
        if ((mols == null || mols.length == 0) && 
                docSource == null) {
            return null;
        }

        if (!animation && docSource == null) {
            //since not "M" property, we have to use record sequences:
            docSource = new MolsSource(mols, labels);
        }
        // Rows per column layout: e.g. 5 records and cols 2 give numrows (5+1)/2 = 3; cols 8 with
        // 5 records is clamped to 5, giving 1 row; animation keeps 1 row.
        ViewPanel vpan = new ViewPanel(null, dim, null);

        int numrows = 1;
        if (!animation) {
            int rmax = docSource.getRecordCountMax();
            cols = Math.max(1, Math.min(rmax, cols));
            numrows = (rmax + cols - 1) / cols;
        }

        String layout = new StringBuffer()
            .append(":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1")
            .toString();
        String param = new StringBuffer()
            .append(":M:").append(size).append(":").append(size)
            .append(":L:10").toString();

        Properties props = new Properties();
        // The row count is capped at twice the visible rows: with visibleRows 2, 3 rows stay 3 but
        // 10 rows become 4.
        props.put("rows", "" + Math.min(2 * visibleRows, numrows));
        props.put("cols", "" + cols);
        props.put("visiblecols", "" + cols);
        // visiblerows is set only when the rows do not all fit, so short grids show every row.
        if (numrows > visibleRows) {
            props.put("visiblerows", "" + visibleRows);
        }
        props.put("layout", layout);
        props.put("param", param);
        props.put("autoTabScale", "true");
        props.put("editable", "0");
        props.put("importEnabled", "false");
        // 3D molecules get a black background with ball-and-stick rendering, 2D a white one with
        // wireframe; setMolbg repeats the same colour choice on the panel.
        props.put("molbg", (dim == 3) ? "#000000" : "#ffffff");
        props.put("rendering", (dim == 3) ? "ballstick" : "wireframe");

        props.put("viewHelp", "beldetia/marvin/help/view-index.html");
        props.put("viewQuickHelp", "beldetia/marvin/help/view.html");
        vpan.setProperties(props);
        vpan.setBorderWidth(1);
        vpan.setMolbg(dim == 3 ? Color.black : Color.white);
        vpan.setDetachable(false);

        //--------------------------------------------------------
        // It is important to use Rewindable here!
        //--------------------------------------------------------
        if (docSource != null) {
            // The source is installed at record position 0, 0.
            vpan.getViewHandler().getStorage()
                .setDocSource((docSource.isRewindable()) ? 
                    docSource : new RewindableMDocSource(docSource, TEMP_CACHE_SIZE),
                    0, 0);
        }
        if (animation) {
            // In animation mode the molecule array goes straight to the panel instead of through a
            // document source.
            vpan.molLoaded(mols, 0L);
        }
        return vpan;
    }
    
    /**
     * Dispatches on the function name; unknown names are ignored, and only "createViewPanel"
     * returns a non-null value. A parameter of the wrong type throws ClassCastException.
     */
    public Object callback(String funcname, Object param) {
        if (funcname.equals("setDocSource")) {
            this.docSource = (MDocSource)param;
        } else if (funcname.equals("setDim")) {
            this.dim = ((Integer)param).intValue();
        } else if (funcname.equals("setLabels")) {
            this.labels = (String[])param;
        } else if (funcname.equals("setMols")) {
            // The dimension is taken from the first molecule, overriding an earlier "setDim"; a
            // "setDim" sent after this call wins instead.
            this.mols = (Molecule[])param;
            if (this.mols.length != 0) {
                this.dim = this.mols[0].getDim();
            }
        } else if (funcname.equals("setM")) {
            this.animation = true;
            this.mols = (Molecule[])param;
            if (this.mols.length != 0) {
                this.dim = this.mols[0].getDim();
            }
        } else if (funcname.equals("setSize")) {
            this.size = ((Integer)param).intValue();
        } else if (funcname.equals("setCols")) {
            this.cols = ((Integer)param).intValue();
        } else if (funcname.equals("setVisibleRows")) {
            this.visibleRows = ((Integer)param).intValue();
        } else if (funcname.equals("createViewPanel")) {
            return createViewPanel();
        }

        return null;
    }
}
