/*
 * Renders a protein backbone in OpenGL in three ways: a trace of lines or cylinders and spheres
 * through the C-alpha atoms, a smooth tube along a cardinal spline through those atoms, and a
 * cartoon of helix tubes or pipes, sheet planks and a connecting tube. The constructor collects
 * the C-alpha positions, secondary-structure types and atom indices, then builds the spline whose
 * samples and tangents every tube pass reads. draw needs a GL object from setGL. On its first call
 * it reserves all display lists and compiles the shared unit shapes; on each call it rebuilds only
 * the lists whose flags the setters raised, then calls the lists or draws wire geometry for the
 * active draw types. The inner tube classes share the spline arrays and the per-C-alpha type
 * array, and differ in which curve sections they keep. Vectors are integer handles from GeomCalc
 * that are released with deleteVector, and onRemove does this for the handles built here.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.render.Box;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Disk;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.GeomCalc;

import java.awt.Color;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

public class SecondaryStructureVisualizer
{
	protected static final int DEFAULT_STACK_PRECISION = 1;
	
	protected static final double DEFAULT_TRACE_RADIUS = 0.2;

	/**
	 * Slice and joint counts for high, medium and low quality; setQuality picks one set, and the
	 * medium set is what the fields start with.
	 */
	protected static final int DEFAULT_H_TR_SLICE_PRECISION = 10;
	protected static final int DEFAULT_M_TR_SLICE_PRECISION = 8;
	protected static final int DEFAULT_L_TR_SLICE_PRECISION = 6;
	protected static final int DEFAULT_H_TR_JOINT_PRECISION = 12;
	protected static final int DEFAULT_M_TR_JOINT_PRECISION = 10;
	protected static final int DEFAULT_L_TR_JOINT_PRECISION = 8;

	/**
	 * Draw-type codes that draw compares and setDrawProperty sets; the trace, tube and cartoon
	 * codes lie in separate ranges (10s, 20s, 30s).
	 */
	public static final int TRACE_DRAWTYPE_NONE = 10;
	public static final int TRACE_DRAWTYPE_WIRE = 11;
	public static final int TRACE_DRAWTYPE_SHADED = 12;

	//some tube properties:
	protected static final int DEFAULT_H_TUBE_PRECISION = 10;
	protected static final int DEFAULT_M_TUBE_PRECISION = 8;
	protected static final int DEFAULT_L_TUBE_PRECISION = 6;

	protected static final double DEFAULT_TUBE_RADIUS = 0.2;
	
	public static final int TUBE_DRAWTYPE_NONE = 20;
	public static final int TUBE_DRAWTYPE_WIRE = 21;
	public static final int TUBE_DRAWTYPE_SHADED = 22;

	public static final int CARTOON_DRAWTYPE_NONE = 30;
	public static final int CARTOON_DRAWTYPE_PIPE_AND_PLANK = 31;
	public static final int CARTOON_DRAWTYPE_SHADED = 32;

	protected static final double DEFAULT_CARTOON_RADIUS = 0.2;

	/**
	 * Radius given to the helix tube by HelixTubeVisualizer's constructor; the other tube helpers
	 * keep the base default of 0.25.
	 */
	protected static final double DEFAULT_HELIX_RADIUS = 1;
	
	protected static final int DEFAULT_H_HELIX_PRECISION = 14;
	protected static final int DEFAULT_M_HELIX_PRECISION = 10;
	protected static final int DEFAULT_L_HELIX_PRECISION = 8;
	
	/**
	 * Cross-section of the sheet plank box; its length is 1, and each sheet stretches it with a z
	 * scale.
	 */
	protected static final double DEFAULT_PLANK_WIDTH = 2;
	protected static final double DEFAULT_PLANK_THICKNESS = 1;

	protected static final double DEFAULT_PIPE_RADIUS = 2;
	
	protected static final int DEFAULT_H_PIPE_SLICE_PRECISION = 20;
	protected static final int DEFAULT_M_PIPE_SLICE_PRECISION = 14;
	protected static final int DEFAULT_L_PIPE_SLICE_PRECISION = 8;

	SecondaryStructureComponent ssc = null;

	MacroMolecule.Protein protein = null;

	MoleculeIterators.AtomPropertyInterface props;

	MoleculeIterators.AtomIteratorInterface catoms = null;
	/**
	 * Number of C-alpha atoms the iterator reports, counting any skipped for infinite coordinates;
	 * the arrays below are trimmed to the atoms kept.
	 */
	protected int alphaCount;

	private CardinalSpline curve;
	
	/**
	 * Kept C-alphas in chain order: position handle, secondary-structure type and atom index, all
	 * of equal length; the positions are the spline's control points.
	 */
	private int[] calphaAtoms;
	private int[] calphaAtomTypes;
	private int[] calphaIndices;

	/**
	 * Spline samples and tangents, cprec samples per gap between C-alphas plus one; curve index i
	 * belongs to C-alpha i / cprec.
	 */
	private int[] curvePoints;
	private int[] curveTangents;
	
	/**
	 * Samples per gap taken from the spline (10 as shown); used throughout to map curve indices to
	 * C-alpha indices.
	 */
	private int cprec;

	private int chainNumber;

	//colorTypes:
	public static int RAINBOW_MODE = 11;
	public static int B_FACTOR_MODE = 12;
	private Palette rainbowPalette = null;
	/**
	 * Offset added to every rainbow index before the palette lookup.
	 */
	private int startIndex = 0;
	private Palette bfactorPalette = null;

	protected GL2 gl = null;
	protected GLU glu = null;

	/**
	 * Set by the first draw that has a GL object; onRemove deletes display lists only when it is
	 * set.
	 */
	private boolean initialised = false;

	protected int traceDrawType = TRACE_DRAWTYPE_NONE;
	protected int tubeDrawType = TUBE_DRAWTYPE_NONE;
	protected int cartoonDrawType = CARTOON_DRAWTYPE_SHADED;

	// 5: secondary structure type coloring
	private int traceColorType = 5;
	private int tubeColorType = 5;
	private int cartoonColorType = 5;

	//trace specific private variables:
	protected Sphere traceJoint = null;
	/**
	 * The One lists hold a single unit shape; the other trace lists call them once per atom or
	 * segment.
	 */
	protected int traceJointDlist = 0;
	protected int traceOneJointDlist = 0;
	protected int traceJointPrecision = DEFAULT_M_TR_JOINT_PRECISION;
	protected double traceJointRadius = 0.195;
	
	protected Cylinder traceCylinder = null;
	protected int traceGlobalCylinderDlist = 0;
	protected int traceOneCylinderDlist = 0;
	protected double traceCylinderRadius = DEFAULT_TRACE_RADIUS;
	
	protected int traceCylinderSlicePrecision = DEFAULT_M_TR_SLICE_PRECISION;
	protected int traceCylinderStackPrecision = DEFAULT_STACK_PRECISION;

	//tube specific variables:
	protected int tubeDisplayList = 0;
	protected double tubeCylinderRadius = DEFAULT_TUBE_RADIUS;
	protected int tubePrecision = DEFAULT_M_TUBE_PRECISION;

	//cartoon specific variables:
	protected double cartoonRadius = DEFAULT_CARTOON_RADIUS;
	protected int cartoonOtherList = 0;
	protected int cartoonPrecision = DEFAULT_M_TUBE_PRECISION;

	//helix specific variables:
	protected double helixRadius = DEFAULT_HELIX_RADIUS;
	protected int helixList = 0;
	protected int helixPrecision = DEFAULT_M_HELIX_PRECISION;
	
	//betasheet specific variables:
	protected Box plankBox = null;
	protected int plankOneBoxDlist = 0;
	protected int plankDlist = 0;
	protected double plankWidth = DEFAULT_PLANK_WIDTH;
	protected double plankThickness = DEFAULT_PLANK_THICKNESS;

	protected Cylinder pipeCylinder = null;
	protected int pipeOneCylinderList = 0;
	protected int pipeDlist = 0;
	protected double pipeRadius = DEFAULT_PIPE_RADIUS;
	protected int pipePrecision = DEFAULT_M_PIPE_SLICE_PRECISION;
	protected Disk pipeUpperDisk = null;
	protected Disk pipeLowerDisk = null;
	protected int pipeUpperDiskDlist = 0;
	protected int pipeLowerDiskDlist = 0;
	
	//helper variables for checking dlists
	private boolean needRecreateTraceElementLists = false;
	/**
	 * The list flags start true, so the first shaded draw compiles everything. The element and
	 * precision flags start false because initDraw builds those pieces directly.
	 */
	private boolean needRecreateTraceLists = true;
	private boolean needRecreateTubeLists = true;
	private boolean needRecreateCartoonLists = true;
	private boolean needRecreatePipeAndPlankLists = true;
	private boolean needRecreatePipe = false;

	/**
	 * Raised by setQuality so that the next list build passes the new precision to the tube helper
	 * before compiling.
	 */
	private boolean needRecreateTube = false;
	private boolean needRecreateCartoon = false;
	private boolean needRecreateHelix = false;

	/**
	 * Three tube helpers over the same spline: helix tube sections, the sections outside helices
	 * and sheets, and the whole tube.
	 */
	HelixTubeVisualizer helixVisualizer = new HelixTubeVisualizer();
	CartoonOtherVisualizer cartoonOtherVisualizer = new CartoonOtherVisualizer();
	TubeVisualizer tubeVisualizer = new TubeVisualizer();

	/**
	 * Signed bytes for glColor3bv; the starting colour of every list and the colour used in
	 * uniform mode.
	 */
	private byte[] constantColor = new byte[]{127, 127, 127};

	/**
	 * 1 low, 2 medium, 3 high; matches the medium precisions the fields start with.
	 */
	protected int quality = 2;

	/**
	 * Create a secondary structure visualizer
	 */
	public SecondaryStructureVisualizer(MacroMolecule.Protein prot,
	  SecondaryStructureComponent ssc_comp)
	{
		// alphaCount sizes the arrays before any atoms are filtered out; they are trimmed after
		// the loop.
		ssc = ssc_comp;
		protein = prot;
		props = protein.getAtomProperty();
		catoms = protein.getCAlphaAtomIterator();
		alphaCount = catoms.getCount();
		int counter = 0;
		calphaAtoms = new int[alphaCount];
		calphaAtomTypes = new int[alphaCount];
		calphaIndices = new int[alphaCount];
		int sses = 0; 
		catoms.reset();
		while (catoms.hasNext()) {
			// Atoms whose X is positive infinity are left out of every array and so out of the
			// spline; counter counts only kept atoms, so array positions can differ from iterator
			// positions.
			if (catoms.getX() != Float.POSITIVE_INFINITY) {
				calphaAtoms[counter] = GeomCalc.newVector(catoms.getX(),
				  catoms.getY(), catoms.getZ());
				calphaAtomTypes[counter] = catoms.getSecondaryStructureType();
				calphaIndices[counter] = catoms.current();
				
				// Counts each entry into a type-2 or type-3 run; for example, types 1,2,2,3 give
				// two.
				if (counter > 0) {
					if (calphaAtomTypes[counter] != calphaAtomTypes[counter-1]) {
						if (calphaAtomTypes[counter] == 2 ||
						  calphaAtomTypes[counter] == 3)
						{
							sses++;
						}
					}
				}
				
				counter++;
			}
			catoms.next();
		}
		// Trimmed to the kept count so the array lengths match the spline's control points; for
		// example, 120 reported with 3 skipped gives 117.
		calphaAtoms = java.util.Arrays.copyOf(calphaAtoms, counter);
		calphaAtomTypes = java.util.Arrays.copyOf(calphaAtomTypes, counter);
		calphaIndices = java.util.Arrays.copyOf(calphaIndices, counter);

		// getCurve must run before getTangents, which only returns the array getCurve filled. With
		// 117 control points and precision 10 the curve has 1161 samples.
		curve = new CardinalSpline(calphaAtoms);

		curvePoints = curve.getCurve();
		curveTangents = curve.getTangents();

		cprec = curve.getPrecision();
	}

	/**
	 * finalize this component
	 */
	public void onRemove()
	{
		// Display lists need the GL object, so they are freed only if draw initialised them.
		if (initialised) {
			deleteListIndices();
		}
		// Frees the handles the constructor and the spline allocated; curvePoints and
		// curveTangents have equal length.
		for (int i = 0; i < calphaAtoms.length; i++) {
			GeomCalc.deleteVector(calphaAtoms[i]);
		}
		for (int i = 0; i < curvePoints.length; i++) {
			GeomCalc.deleteVector(curvePoints[i]);
			GeomCalc.deleteVector(curveTangents[i]);
		}
		// Releases the spline's binormal handles, which exist only inside the spline.
		curve.onRemove();
		
		// Fields are cleared afterward, so methods that read them cannot be used once this has
		// run.
		ssc = null;
		protein = null;
		props = null;
		catoms = null;

		calphaAtoms = null;
		calphaAtomTypes = null;
		calphaIndices = null;
		curve = null;
		curvePoints = null;
		curveTangents = null;

		rainbowPalette = null;
		bfactorPalette = null;

		constantColor = null;

		helixVisualizer = null;
		cartoonOtherVisualizer = null;
		tubeVisualizer = null;

		traceJoint = null;
		traceCylinder = null;
		plankBox = null;

		pipeCylinder = null;
		pipeUpperDisk = null;
		pipeLowerDisk = null;
	}

	/**
	 * gets the position data according to the given string
	 */
	public ComponentElement[] getLabelInformation(String type)
	{
		// Only the type name SecondaryStructure, in any letter case, yields elements; any other
		// string gives an empty array.
		if (type.equalsIgnoreCase("SecondaryStructure")) {
			// Sized by the C-alpha count, so the number of helices plus sheets must not exceed it;
			// the unused tail is cut off at the end.
			ComponentElement[] posDatas = new ComponentElement[catoms.getCount()];
			int elementCount = 0;
			MacroMolecule.Protein.HelixIterator hit = protein.getHelixIterator();
			while (hit.hasNext()) {
				MacroMolecule.Protein.Helix helix = hit.next();
				MacroMolecule.Protein.CAlphaAtomIterator cit = helix.getCAlphaAtomIterator();
				// Each label is placed at the first C-alpha of its helix.
				cit.reset();
				posDatas[elementCount] = new ComponentElement(ssc, 1, 0);
				posDatas[elementCount].setDescription(helix.getLabel());
				posDatas[elementCount].setCoordinates(new float[]{cit.getX(),
				  cit.getY(), cit.getZ()});
				// Byte channels are doubled to spread them over Color's 0-255 range; for example,
				// 100 becomes 200.
				byte[] childColor = Colors.getSecondaryTypeColor(2);
				posDatas[elementCount].setColor(new Color(childColor[0] * 2,
				  childColor[1] * 2, childColor[2] * 2));
				elementCount++;
			}
			MacroMolecule.Protein.SheetIterator sit = protein.getSheetIterator();
			while (sit.hasNext()) {
				MacroMolecule.Protein.Sheet sheet = sit.next();
				MacroMolecule.Protein.CAlphaAtomIterator cit = sheet.getCAlphaAtomIterator();
				cit.reset();
				posDatas[elementCount] = new ComponentElement(ssc, 1, 0);
				posDatas[elementCount].setDescription(sheet.getLabel());
				posDatas[elementCount].setCoordinates(new float[]{cit.getX(),
				  cit.getY(), cit.getZ()});
				byte[] childColor = Colors.getSecondaryTypeColor(3);
				posDatas[elementCount].setColor(new Color(childColor[0] * 2,
				  childColor[1] * 2, childColor[2] * 2));
				elementCount++;
			}
			ComponentElement[] result = new ComponentElement[elementCount];
			System.arraycopy(posDatas, 0, result, 0, elementCount);
			return result;
		} else {
			return new ComponentElement[0];
		}
	}

	/**
	 * sets the GL and GLU objects in lower class the corresponding GL objects
	 * are set
	 */
	public void setGL(GL2 igl, GLU glu)
	{
		// Must be called before draw does anything, because draw returns at once while gl is null;
		// the inner visualizers use this same gl.
		gl = igl;
		this.glu = glu;
	}

	/**
	 * draws the trace, the tube and the cartoon according to their draw types
	 */
	public void draw()
	{
		// Nothing is drawn or compiled without a GL object.
		if (gl == null) {
			return;
		}
		
		// List ids and unit shapes must exist before generateNecessaryLists compiles lists that
		// call them.
		if (!initialised) {
			initDraw();
		}
		
		generateNecessaryLists();

		//--------------------
		//drawing the trace:
		//--------------------
		
		if (traceDrawType == TRACE_DRAWTYPE_WIRE) {
			drawWireTrace();
		} else if (traceDrawType == TRACE_DRAWTYPE_SHADED) {
			// Cylinders first, then joint spheres; both lists were compiled with their colours
			// inside, so no colour is set here.
			gl.glCallList(traceGlobalCylinderDlist);
			gl.glCallList(traceJointDlist);
		}

		//----------------------
		//drawing the tube:
		//----------------------
		
		if (tubeDrawType == TUBE_DRAWTYPE_WIRE) {
			drawWireTube();
		} else if (tubeDrawType == TUBE_DRAWTYPE_SHADED) {
			gl.glCallList(tubeDisplayList);
		}
		
		//-------------------------
		//drawing the cartoon: 
		//-------------------------
		
		if (cartoonDrawType == CARTOON_DRAWTYPE_PIPE_AND_PLANK) {
			// Both cartoon styles share the connecting tube and the sheet planks; they differ only
			// in drawing pipes or helix tubes.
			gl.glCallList(cartoonOtherList);
			gl.glCallList(plankDlist);
			gl.glCallList(pipeDlist);
		} else if (cartoonDrawType == CARTOON_DRAWTYPE_SHADED) {
			gl.glCallList(cartoonOtherList);
			gl.glCallList(plankDlist);
			gl.glCallList(helixList);
		}
		
	}

	/**
	 * sets the draw type for the component according to the given string
	 */
	public void setDrawProperty(String ci, String st)
	{
		// Component names and values are case-sensitive, except true and false; an unknown name or
		// value leaves the draw type unchanged. Changing the type raises no rebuild flag, so the
		// flags already pending decide what is compiled next.
		if (ci.equals("Trace")) {
			if (st.equals("Off") || st.equalsIgnoreCase("false")) {
				traceDrawType = TRACE_DRAWTYPE_NONE;
			} else if (st.equalsIgnoreCase("true")) {
				traceDrawType = TRACE_DRAWTYPE_SHADED;
			} else if (st.equals("Wire")) {
				traceDrawType = TRACE_DRAWTYPE_WIRE;
			} else if (st.equals("Shaded")) {
				traceDrawType = TRACE_DRAWTYPE_SHADED;
			}
		} else if (ci.equals("Tube")) {
			if (st.equals("Off") || st.equalsIgnoreCase("false")) {
				tubeDrawType = TUBE_DRAWTYPE_NONE;
			} else if (st.equalsIgnoreCase("true")) {
				tubeDrawType = TUBE_DRAWTYPE_SHADED;
			} else if (st.equals("Wire")) {
				tubeDrawType = TUBE_DRAWTYPE_WIRE;
			} else if (st.equals("Shaded")) {
				tubeDrawType = TUBE_DRAWTYPE_SHADED;
			}
		} else if (ci.equals("Cartoon")) {
			if (st.equals("Off") || st.equalsIgnoreCase("false")) {
				cartoonDrawType = CARTOON_DRAWTYPE_NONE;
			} else if (st.equalsIgnoreCase("true")) {
				cartoonDrawType = CARTOON_DRAWTYPE_SHADED;
			} else if (st.equals("PipeAndPlank")) {
				cartoonDrawType = CARTOON_DRAWTYPE_PIPE_AND_PLANK;
			} else if (st.equals("Shaded")) {
				cartoonDrawType = CARTOON_DRAWTYPE_SHADED;
			}
		}
	}

	/**
	 * sets the color mode for all display list of the component
	 */
	public void setColorType(int mode)
	{
		// One mode applies to all three parts. Only the lists that hold colours are flagged; the
		// unit-shape lists are left as they are.
		traceColorType = mode;
		tubeColorType = mode;
		cartoonColorType = mode;
		
		needRecreateTraceLists = true;
		needRecreateTubeLists = true;
		needRecreateCartoonLists = true;
		needRecreatePipeAndPlankLists = true;
	}

	public void setChainNumber(int number)
	{
		// Chain colour index used by colour type 4; it affects only lists compiled after this
		// call, since no flag is raised.
		chainNumber = number;
	}

	public void setConstantColor(byte r, byte g, byte b)
	{
		// Writes into the shared array in place, so wire drawing shows the new colour on the next
		// frame. Compiled lists keep the old colour until another change raises their rebuild
		// flags.
		constantColor[0] = r;
		constantColor[1] = g;
		constantColor[2] = b;
	}

	public void setQuality(int qual)
	{
		// Setting the same quality does nothing. A value other than 1, 2 or 3 keeps the current
		// precisions but still raises every flag.
		if (quality == qual) {
			return;
		} else {
			quality = qual;
		}
		
		// 2: medium, 3: high, 1: low precision
		if (quality == 2) {
			traceCylinderSlicePrecision = DEFAULT_M_TR_SLICE_PRECISION;
			traceJointPrecision = DEFAULT_M_TR_JOINT_PRECISION;
			pipePrecision = DEFAULT_M_PIPE_SLICE_PRECISION;
			tubePrecision = DEFAULT_M_TUBE_PRECISION;
			helixPrecision = DEFAULT_M_HELIX_PRECISION;
			cartoonPrecision = DEFAULT_M_TUBE_PRECISION;
		} else if (quality == 3) {
			traceCylinderSlicePrecision = DEFAULT_H_TR_SLICE_PRECISION;
			traceJointPrecision = DEFAULT_H_TR_JOINT_PRECISION;
			pipePrecision = DEFAULT_H_PIPE_SLICE_PRECISION;
			tubePrecision = DEFAULT_H_TUBE_PRECISION;
			helixPrecision = DEFAULT_H_HELIX_PRECISION;
			cartoonPrecision = DEFAULT_H_TUBE_PRECISION;
		} else if (quality == 1) {
			traceCylinderSlicePrecision = DEFAULT_L_TR_SLICE_PRECISION;
			traceJointPrecision = DEFAULT_L_TR_JOINT_PRECISION;
			pipePrecision = DEFAULT_L_PIPE_SLICE_PRECISION;
			tubePrecision = DEFAULT_L_TUBE_PRECISION;
			helixPrecision = DEFAULT_L_HELIX_PRECISION;
			cartoonPrecision = DEFAULT_L_TUBE_PRECISION;
		}

		// The element and precision flags rebuild the unit shapes and tube helpers with the new
		// counts, and the list flags then recompile the lists that use them. The trace list flag
		// is not needed, because the global trace lists call the unit lists by id and nested list
		// calls run at call time.
		needRecreateTraceElementLists = true;
		needRecreatePipe = true;
		needRecreateTube = true;
		needRecreateHelix = true;
		needRecreateCartoon = true;
		
		needRecreateCartoonLists = true;
		needRecreatePipeAndPlankLists = true;
		needRecreateTubeLists = true;
	}

	public void setRainbowPalette(int index, Palette palette)
	{
		// Must be set before any rainbow-mode drawing; index becomes startIndex.
		rainbowPalette = palette;
		startIndex = index;
	}
	
	public void setBFactorPalette(Palette palette)
	{
		// Needed before any B_FACTOR_MODE list is built, because setColor reads it directly.
		bfactorPalette = palette;
	}

	private void deleteListIndices()
	{
		// Without a GL object the lists cannot be freed; the message is printed and the ids are
		// kept.
		if (gl == null) {
			System.out.println("GL is null in finalize, error delete display lists.");
			return;
		} else {
			// Deletes, one at a time, the thirteen ids that setListIndices reserved.
			gl.glDeleteLists(traceGlobalCylinderDlist, 1);
			gl.glDeleteLists(traceOneCylinderDlist, 1);
			gl.glDeleteLists(traceOneJointDlist, 1);
			gl.glDeleteLists(traceJointDlist, 1);
			gl.glDeleteLists(tubeDisplayList, 1);
			gl.glDeleteLists(cartoonOtherList, 1);
			gl.glDeleteLists(helixList, 1);
			gl.glDeleteLists(plankDlist, 1);
			gl.glDeleteLists(plankOneBoxDlist, 1);
			gl.glDeleteLists(pipeDlist, 1);
			gl.glDeleteLists(pipeOneCylinderList, 1);
			gl.glDeleteLists(pipeUpperDiskDlist, 1);
			gl.glDeleteLists(pipeLowerDiskDlist, 1);
		}
	}

	private void generateNecessaryLists()
	{
		//generating trace lists if necessary...
		if (traceDrawType == TRACE_DRAWTYPE_SHADED) {
			if (needRecreateTraceElementLists) {
				// Unit shapes are rebuilt before the lists that call them.
				generateTraceElementLists();
				needRecreateTraceElementLists = false;
			}
			if (needRecreateTraceLists) {
				generateTraceGlobalCylinderDlist();
				generateTraceJointDlist();
				needRecreateTraceLists = false;
			}
		}

		if (tubeDrawType == TUBE_DRAWTYPE_SHADED) {
			if (needRecreateTubeLists) {
				generateTubeDisplayList();
				needRecreateTubeLists = false;
			}
		}

		// Shaded and pipe-and-plank cartoons keep separate flags, so rebuilding one style leaves
		// the other marked for its own rebuild.
		if (cartoonDrawType == CARTOON_DRAWTYPE_SHADED) {
			if (needRecreateCartoonLists) {
				generateCartoonOtherDisplayList();
				generatePlankDisplayList();
				generateHelixDisplayList();
				needRecreateCartoonLists = false;
			}
		}

		if (cartoonDrawType == CARTOON_DRAWTYPE_PIPE_AND_PLANK) {
			// The pipe unit shapes follow pipePrecision and are rebuilt only for the pipe style.
			if (needRecreatePipe) {
				generatePipe();
				needRecreatePipe = false;
			}
			if (needRecreatePipeAndPlankLists) {
				generateCartoonOtherDisplayList();
				generatePlankDisplayList();
				generatePipeDisplayList();
				needRecreatePipeAndPlankLists = false;
			}
						
		}
	}

	private void initDraw()
	{
		// The helix helper gets the helix colour and precision before any list is built; the other
		// helpers keep their defaults until a list build sets them.
		helixVisualizer.setTubeColor(Colors.getSecondaryTypeColor(2));
		helixVisualizer.setPrecision(helixPrecision);
		// Ids must be reserved before anything is compiled into them.
		setListIndices();
		
		generateTraceElementLists();

		// The plank box is built only here; after this, only a quality change makes generatePipe
		// run again.
		generateCartoonElementLists();

		generatePipe();
		initialised = true;
	}

	private void setListIndices()
	{
		// Thirteen single ids; deleteListIndices frees the same set.
		traceGlobalCylinderDlist = gl.glGenLists(1);
		traceOneCylinderDlist = gl.glGenLists(1);
		traceOneJointDlist = gl.glGenLists(1);
		traceJointDlist = gl.glGenLists(1);
		tubeDisplayList = gl.glGenLists(1);
		cartoonOtherList = gl.glGenLists(1);
		helixList = gl.glGenLists(1);
		plankDlist = gl.glGenLists(1);
		plankOneBoxDlist = gl.glGenLists(1);
		pipeDlist = gl.glGenLists(1);
		pipeOneCylinderList = gl.glGenLists(1);
		pipeUpperDiskDlist = gl.glGenLists(1);
		pipeLowerDiskDlist = gl.glGenLists(1);
		
	}

//--------------------------------------------------------------------
//	TRACE METHODS:
//--------------------------------------------------------------------
	private void drawWireTrace()
	{
		// Lines are drawn unlit and outside any list on every frame, so colour changes show at
		// once without a list rebuild.
		gl.glDisable(GL2.GL_LIGHTING);

		gl.glEnable(GL2.GL_BLEND);
		gl.glLineWidth(2.0f);

		gl.glColor3bv(constantColor, 0);
		gl.glBegin(GL2.GL_LINE_STRIP);
		int i = 0;
		// Walks the iterator itself, so every C-alpha it reports becomes a vertex and i counts
		// iterator steps, not kept atoms.
		catoms.reset();
		while (catoms.hasNext()) {
			
			if (traceColorType == RAINBOW_MODE) {
				setRainbowColor(i);
			} else {
				// 2: uniform (constant) coloring
				if (traceColorType != 2) {
					setColor(catoms.current(), traceColorType);
				}
			}
			gl.glVertex3d(catoms.getX(), catoms.getY(), catoms.getZ());

			catoms.next();
			i++;
		}
		gl.glEnd();
		gl.glDisable(GL2.GL_BLEND);

		gl.glEnable(GL2.GL_LIGHTING);
	}

	private void generateTraceGlobalCylinderDlist()
	{
		// The constant colour is compiled first, so uniform mode keeps it for every segment.
		gl.glNewList(traceGlobalCylinderDlist, GL2.GL_COMPILE);

		gl.glColor3bv(constantColor, 0);
		float wax = 0.0f, way = 0.0f, waz = 0.0f;

		int i = -1;

		catoms.reset();
		while (catoms.hasNext()) {
			// The first atom only seeds the start point. Color index i + 1 then refers to the
			// second atom of each segment.
			if (i == -1) {
				wax = catoms.getX();
				way = catoms.getY();
				waz = catoms.getZ();
			} else {
				
				if (traceColorType == RAINBOW_MODE) {
					setRainbowColor(i + 1);
				} else {
					if (traceColorType != 2) {
						setColor(catoms.current(), traceColorType);
					}
				}

				// Segments 4 units or longer are skipped and leave a gap; for example, consecutive
				// atoms 3.8 apart get a cylinder, but atoms 6.5 apart do not.
				if (Math.sqrt(Math.pow(waz - catoms.getZ(), 2)
				  + Math.pow(way - catoms.getY(), 2)
				  + Math.pow(wax - catoms.getX(), 2)) < 4.0)
				{
					// drawCylinder maps the unit cylinder onto the segment through
					// glTransformYEToV.
					drawCylinder(wax, way, waz,
					  catoms.getX(), catoms.getY(), catoms.getZ(), traceOneCylinderDlist);
				}
				wax = catoms.getX();
				way = catoms.getY();
				waz = catoms.getZ();
			}
			catoms.next();
			i++;
		}

		gl.glEndList();
	}

	private void generateTraceJointDlist()
	{
		gl.glNewList(traceJointDlist, GL2.GL_COMPILE);
		gl.glColor3bv(constantColor, 0);

		int i = 0;
		catoms.reset();
		while (catoms.hasNext()) {
		
			if (traceColorType == RAINBOW_MODE) {
				setRainbowColor(i);
			} else {
				if (traceColorType != 2) {
					setColor(catoms.current(), traceColorType);
				}
			}

			// Each joint is the unit sphere list moved to its atom; push and pop keep the
			// translations from adding up.
			gl.glPushMatrix();
			gl.glTranslated(catoms.getX(), catoms.getY(), catoms.getZ());
			gl.glCallList(traceOneJointDlist);
			gl.glPopMatrix();

			catoms.next();
			i++;
		}
		gl.glEndList();
	}

	private void generateTraceElementLists()
	{
		// Shapes are requested from Renderer by precision and radius, then compiled into this
		// visualizer's own unit list ids, so lists that call those ids pick up the new shape.
		traceJoint = Renderer.spheres.getSphere(traceJointPrecision,
		  traceJointRadius);
		traceJoint.generateRendererDisplayList(traceOneJointDlist, gl);
		
		traceCylinder = Renderer.cylinders.getCylinder(
		  traceCylinderSlicePrecision, traceCylinderStackPrecision, 
		  traceCylinderRadius);
		traceCylinder.generateRendererDisplayList(traceOneCylinderDlist, gl);
	}

//--------------------------------------------------------------------
//	TUBE METHODS:
//--------------------------------------------------------------------
	private void drawWireTube()
	{
		gl.glDisable(GL2.GL_LIGHTING);

		gl.glEnable(GL2.GL_BLEND);
		gl.glLineWidth(3.0f);

		gl.glColor3bv(constantColor, 0);
		gl.glBegin(GL2.GL_LINE_STRIP);

		// Walks every spline sample, one vertex each.
		for (int i = 0; i < curvePoints.length; i++) {
			
			// True only when i is a multiple of cprec, that is, at a C-alpha: with cprec 10, i =
			// 20 compares 2 with 2.0, while i = 25 compares 2 with 2.5. Samples in between keep
			// the colour set at the last C-alpha.
			if (i/cprec == (float)i/cprec) {
				if (tubeColorType == RAINBOW_MODE) {
					setRainbowColor(i/cprec);
				} else {
					if (tubeColorType != 2) {
						setColor(calphaIndices[i/cprec], tubeColorType);
					}
				}
			}
			gl.glVertex3d(GeomCalc.getX(curvePoints[i]), 
			  GeomCalc.getY(curvePoints[i]), GeomCalc.getZ(curvePoints[i]));

		}
		gl.glEnd();
		// Restores line width 1 for later drawing.
		gl.glLineWidth(1.0f);
		gl.glDisable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_LIGHTING);
	}

	private void generateTubeDisplayList()
	{
		// The new side count is passed only after a quality change; setPrecision discards the
		// cached geometry when the count differs.
		if (needRecreateTube) {
			tubeVisualizer.setPrecision(tubePrecision);
			needRecreateTube = false;
		}

		tubeVisualizer.setTubeColorType(tubeColorType);
		tubeVisualizer.generateTubeList(tubeDisplayList);
	}

	private void generateCartoonOtherDisplayList()
	{
		// Same pattern as the tube: precision after a quality change, colour type on every build,
		// then a recompile.
		if (needRecreateCartoon) {
			cartoonOtherVisualizer.setPrecision(cartoonPrecision);
			needRecreateCartoon = false;
		}

		cartoonOtherVisualizer.setTubeColorType(cartoonColorType);
		cartoonOtherVisualizer.generateTubeList(cartoonOtherList);
	}

	private void generateCartoonElementLists() {

		//generate one section of the plank, stretch is in the necessary methods
		plankBox = new Box((float)plankWidth, (float)plankThickness, 1);
		plankBox.create();
		gl.glNewList(plankOneBoxDlist, GL2.GL_COMPILE);
		// Inside a display list, glDrawArrays reads the arrays at compile time, so the box data is
		// copied into the list.
		gl.glVertexPointer(3, GL2.GL_FLOAT, 0, plankBox.getVertices().position(0));
		gl.glNormalPointer(GL2.GL_FLOAT, 0, plankBox.getNormals().position(0));
		gl.glDrawArrays(GL2.GL_TRIANGLES, 0, plankBox.getVertexCount());
		gl.glEndList();
	}

	private void generatePipe()
	{
		// A one-stack cylinder of pipeRadius that generatePipeDisplayList stretches along z; the
		// two disks cap its ends.
		pipeCylinder = Renderer.cylinders.getCylinder(pipePrecision, 1,
		  pipeRadius);
		pipeCylinder.generateRendererDisplayList(pipeOneCylinderList, gl);
		pipeUpperDisk = new Disk(pipeRadius, pipePrecision, true);
		pipeUpperDisk.create();
		pipeLowerDisk = new Disk(pipeRadius, pipePrecision, false);
		pipeLowerDisk.create();
		pipeUpperDisk.generateRendererDisplayList(pipeUpperDiskDlist,
		  gl);
		pipeLowerDisk.generateRendererDisplayList(pipeLowerDiskDlist,
		  gl);
	}

	private void generateHelixDisplayList()
	{
		if (needRecreateHelix) {
			helixVisualizer.setPrecision(helixPrecision);
			needRecreateHelix = false;
		}

		// The colour type comes from cartoonColorType, as for the other cartoon lists.
		helixVisualizer.setTubeColorType(cartoonColorType);
		helixVisualizer.generateTubeList(helixList);
	}

	private void generatePipeDisplayList() {

		gl.glNewList(pipeDlist, GL2.GL_COMPILE);

		// Sets one colour for the whole list in helix-type, chain and uniform modes; the
		// per-residue modes set colours per slice further down.
		if (cartoonColorType == 5) {
			gl.glColor3bv(Colors.getSecondaryTypeColor(2), 0);
		} else if (cartoonColorType == 4) {
			gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
		} else if (cartoonColorType == 2) {
			gl.glColor3bv(constantColor, 0);
		}

		MacroMolecule.Protein.HelixIterator hit = protein.getHelixIterator();
		int i = 0;
		while (hit.hasNext()) {

			int cnt = 0;
			int wax = -1;
			int way = -1;

			MacroMolecule.Protein.CAlphaAtomIterator cait = hit.next().getCAlphaAtomIterator();
			int count = cait.getCount();
			cait.reset();
			while (cait.hasNext()) {
				// The pipe runs from the second C-alpha of the helix (cnt 1) to its last one (cnt
				// count - 1).
				if (cnt == 1) {
					wax = GeomCalc.newVector(cait.getX(),
					  cait.getY(), cait.getZ());
				}
				if (cnt == count - 1) {
					way = GeomCalc.newVector(cait.getX(),
					  cait.getY(), cait.getZ());
				}
				cait.next();
				cnt++;
			}

			// per-residue coloring modes are drawn section by section
			if (cartoonColorType != 3 && 
			  cartoonColorType != RAINBOW_MODE &&
			  cartoonColorType != B_FACTOR_MODE) {

				// A single unit cylinder stretched from wax to way, with a disk at each end.
				gl.glPushMatrix();
				glTransformYEToV(wax, way);
				gl.glCallList(pipeOneCylinderList);
				gl.glPopMatrix();
				
				drawPipeDisk(wax, way, true);
				drawPipeDisk(wax, way, false);
			} else {

				// Per-slice pipe made of count equal slices along the axis. For example, axis
				// length 15 and count 10 give heightPart 1.5, with slice n starting 1.5 times n
				// from wax.
				int diff = GeomCalc.sub(way, wax);
				GeomCalc.normalize(diff);
				// Angle from +z to the axis; rotating about (-y, x, 0), the cross product of +z
				// with the axis, turns the cylinder's z axis onto it.
				double ang = Math.acos(GeomCalc.getZ(diff)) * 180 / Math.PI;

				double heightPart = GeomCalc.distance(wax, way)/count;
				int n = 0;

				// cpy_way is a separate copy of the end point that the caps use.
				int cpy_way = GeomCalc.newVector(way);
				cait.reset();
				while (cait.hasNext()) {
				
					if (cartoonColorType == RAINBOW_MODE) {
						setRainbowColor(cait);
						// Caps are drawn with the first and last slices, so they take those
						// slices' colours.
						if (n == 0) {
							drawPipeDisk(wax, cpy_way, false);
						} else if (n == cait.getCount() - 1) {
							drawPipeDisk(wax, cpy_way, true);
						}
					} else {
						setColor(cait.current(),
						  cartoonColorType);
						if (n == 0) {
							drawPipeDisk(wax, cpy_way, false);
						} else if (n == cait.getCount() - 1) {
							drawPipeDisk(wax, cpy_way, true);
						}
					}

					gl.glPushMatrix();
					gl.glTranslated(GeomCalc.getX(wax), GeomCalc.getY(wax),
					  GeomCalc.getZ(wax));
					gl.glRotated(ang, -GeomCalc.getY(diff), GeomCalc.getX(diff), 0);
					gl.glTranslated(0, 0, n*heightPart);
					gl.glScaled(1, 1, heightPart);
					gl.glCallList(pipeOneCylinderList);
					gl.glPopMatrix();
					GeomCalc.setVector(way, wax);
					cait.next();
					n++;
				}
				GeomCalc.deleteVector(cpy_way);
				GeomCalc.deleteVector(diff);
			}

			GeomCalc.deleteVector(wax);
			GeomCalc.deleteVector(way);
			i++;
		}
		gl.glEndList();

	}

	private void generatePlankDisplayList() {

		gl.glNewList(plankDlist, GL2.GL_COMPILE);

		// Sets one colour for the whole list in sheet-type, chain and uniform modes; the
		// per-residue modes colour each slice below.
		if (cartoonColorType == 5) {
			gl.glColor3bv(Colors.getSecondaryTypeColor(3), 0);
		} else if (cartoonColorType == 4) {
			gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
		} else if (cartoonColorType == 2) {
			gl.glColor3bv(constantColor, 0);
		}

		MacroMolecule.Protein.SheetIterator sit = protein.getSheetIterator();
		int i = 0;
		while (sit.hasNext()) {

			int cnt = 0;
			int wax = -1;
			int way = -1;

			MacroMolecule.Protein.CAlphaAtomIterator cait = sit.next().getCAlphaAtomIterator();
			int count = cait.getCount();
			cait.reset();
			while (cait.hasNext()) {
				// Unlike the pipe, the plank starts at the first C-alpha of the sheet.
				if (cnt == 0) {
					wax = GeomCalc.newVector(cait.getX(),
					  cait.getY(), cait.getZ());
				}
				if (cnt == count - 1) {
					way = GeomCalc.newVector(cait.getX(),
					  cait.getY(), cait.getZ());
				}
				cait.next();
				cnt++;
			}
			
			if (cartoonColorType != 3 && 
			  cartoonColorType != RAINBOW_MODE &&
			  cartoonColorType != B_FACTOR_MODE) {

				gl.glPushMatrix();
				glTransformYEToV(wax, way);
				gl.glTranslated(-plankWidth/2, -plankThickness/2, 0);
				gl.glCallList(plankOneBoxDlist);
				gl.glPopMatrix();
			} else {
				int diff = GeomCalc.sub(way, wax);
				GeomCalc.normalize(diff);
				double ang = Math.acos(GeomCalc.getZ(diff)) * 180 / Math.PI;

				// Same slicing as the pipe: count slices, each distance / count long, coloured one
				// per C-alpha.
				double heightPart = GeomCalc.distance(wax, way)/count;
				int n = 0;
				cait.reset();
				while (cait.hasNext()) {
				
					if (cartoonColorType == RAINBOW_MODE) {
						setRainbowColor(cait);
					} else {
						setColor(cait.current(),
						  cartoonColorType);
					}

					gl.glPushMatrix();
					gl.glTranslated(GeomCalc.getX(wax), GeomCalc.getY(wax),
					  GeomCalc.getZ(wax));
					gl.glRotated(ang, -GeomCalc.getY(diff), GeomCalc.getX(diff), 0);
					gl.glTranslated(0, 0, n*heightPart);
					gl.glScaled(1, 1, heightPart);
					gl.glTranslated(-plankWidth/2, -plankThickness/2, 0);
					gl.glCallList(plankOneBoxDlist);
					gl.glPopMatrix();

					GeomCalc.setVector(way, wax);
					cait.next();
					n++;
				}
				GeomCalc.deleteVector(diff);
			}
			GeomCalc.deleteVector(wax);
			GeomCalc.deleteVector(way);
			i++;
		}
		gl.glEndList();
	}

	private void drawPipeDisk(int wax, int way, boolean up) {
		// The lower disk sits at wax and the upper one at way; both are turned to face along wax
		// to way with the same rotation as the pipe.
		int diff = GeomCalc.sub(way, wax);
		GeomCalc.normalize(diff);
		double ang = Math.acos(GeomCalc.getZ(diff)) * 180 / Math.PI;
		
		if (!up) {
			gl.glPushMatrix();
			gl.glTranslated(GeomCalc.getX(wax), GeomCalc.getY(wax),
			  GeomCalc.getZ(wax));
			gl.glRotated(ang, -GeomCalc.getY(diff), GeomCalc.getX(diff), 0);
			gl.glCallList(pipeLowerDiskDlist);
			gl.glPopMatrix();
		} else {
			// The upper disk is drawn with clockwise front faces, and counter-clockwise is
			// restored afterward so later geometry keeps the default winding.
			gl.glFrontFace(GL2.GL_CW);

			gl.glPushMatrix();
			gl.glTranslated(GeomCalc.getX(way), GeomCalc.getY(way),
			  GeomCalc.getZ(way));
			gl.glRotated(ang, -GeomCalc.getY(diff), GeomCalc.getX(diff), 0);
			
			gl.glCallList(pipeUpperDiskDlist);
			
			gl.glPopMatrix();
			gl.glFrontFace(GL2.GL_CCW);

		}

		GeomCalc.deleteVector(diff);
	}

//--------------------------------------------------------------------
//	GL SPITSEG:
//--------------------------------------------------------------------

	private void drawCylinder(float fx, float fy, float fz, 
	  float sx, float sy, float sz, int dlist)
	{
		int wax, way;

		// Temporary handles for the two end points, freed before returning; dlist is the unit
		// shape drawn between them.
		wax = GeomCalc.newVector(fx, fy, fz);
		way = GeomCalc.newVector(sx, sy, sz);
		gl.glPushMatrix();

		glTransformYEToV(wax, way);
		gl.glCallList(dlist);

		gl.glPopMatrix();
		
		GeomCalc.deleteVector(wax);
		GeomCalc.deleteVector(way);
	}

	private void glTransformYEToV(int wax, int way) {
		// Maps the unit z segment from (0,0,0) to (0,0,1) onto the segment from wax to way. GL
		// applies the calls in reverse order: z is scaled by the length, then rotated, then moved
		// to wax.
		double heightPart = GeomCalc.distance(wax, way);

		int diff = GeomCalc.sub(way, wax);
		GeomCalc.normalize(diff);

		double ang = Math.acos(GeomCalc.getZ(diff)) * 180 / Math.PI;

		gl.glTranslated(GeomCalc.getX(wax), GeomCalc.getY(wax), GeomCalc.getZ(wax));
		// For example, axis (1,0,0) gives acos(0) = 90 degrees about (0,1,0), which turns +z into
		// +x.
		gl.glRotated(ang, -GeomCalc.getY(diff), GeomCalc.getX(diff), 0);
		gl.glScaled(1, 1, heightPart);

		GeomCalc.deleteVector(diff);
	}

	// color types: 4 chain, 3 residue, 5 secondary structure type, B_FACTOR_MODE b-factor
	private void setColor(int index, final int colorType)
	{
		// Any other colour type sets nothing and leaves the current colour, which is how uniform
		// mode (2) keeps its list-wide colour; index is an atom index into props.
		if (colorType == 4) {
			gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
		} else if (colorType == 3) {
			gl.glColor3bv(Colors.getResidueByteColor(props.getResidueTypeId(index)),0);
		} else if (colorType == 5) { 
			gl.glColor3bv(Colors.getSecondaryTypeColor(props.getSecondaryStructureType(index)),0);
		} else if (colorType == B_FACTOR_MODE) {
			gl.glColor3bv(bfactorPalette.getByteColor(props.getBFactor(index)), 0);
		}
	}

	private void setRainbowColor(float index)
	{
		// Fractional indices are allowed, for example 2.5 for halfway between the third and fourth
		// C-alpha; startIndex is added first.
		gl.glColor3bv(rainbowPalette.getByteColor(startIndex + index), 0);
	}

	private void setRainbowColor(MacroMolecule.Protein.CAlphaAtomIterator cit)
	{
		// Finds the iterator's current residue by scanning catoms from the start, so each call can
		// cost a full pass, and a missing match leaves the colour unchanged. It resets catoms, so
		// it must not run inside another walk over catoms.
		int cnt = 0;
		catoms.reset();
		while (catoms.hasNext()) {
			if (cit.sameResidue(cit.current(), catoms.current())) {
				setRainbowColor(cnt);
				return;
			}
			catoms.next();
			cnt++;
		}
	}

//--------------------------------------------------------------------
//	INNER CLASSES:
//--------------------------------------------------------------------

	public class HelixTubeVisualizer extends TubeVisualizer {
	
		HelixTubeVisualizer() {
			super();
			// Helix tubes use helixRadius (1) instead of the default 0.25; computeBasePoints reads
			// the radius.
			radius = (float)helixRadius;
		}

		protected boolean generableSection(int index,
		  int halfOfCprec1, int halfOfCprec2) {
			// Keeps curve index i when its C-alpha, and the C-alphas halfOfCprec1 behind and
			// halfOfCprec2 ahead, are all type 2; checks past either end count as passing. For
			// example, with cprec 10 and types 1,2,2,2,1: i = 20 passes (atoms 1, 2, 3), while i =
			// 12 fails because 12 - 10 = 2 falls on atom 0.
			return calphaAtomTypes[index/cprec] == 2 &&
			  (index - halfOfCprec1 < 0 ||
			  calphaAtomTypes[(index - halfOfCprec1)/cprec] == 2) &&
			  (index + halfOfCprec2 > (calphaAtomTypes.length - 1)*cprec ||
			  calphaAtomTypes[(index + halfOfCprec2)/cprec] == 2);
		}

		protected boolean generableCoordinate(int index)
		{
			// The smaller look-ahead admits rings slightly past the last drawn section, so the
			// ring i + 1 that drawTheTube reads has coordinates and normals.
			return index >= 0 && index < curvePoints.length &&
			  generableSection(index, cprec, cprec - 2);
		}

		protected boolean generableNormal(int index)
		{
			return index >= 0 && index < curvePoints.length &&
			  generableSection(index, cprec, cprec-1);
		}

		protected void drawTheTube() {

			// The base class draws the strips but calls this class's generableSection, so only
			// helix sections get strips; the caps are added after.
			super.drawTheTube();
			for (int i = cprec; i < tubePoints.length - cprec; i++) {
				if (generableSection(i, cprec, cprec)) {
					
					if (colorType == RAINBOW_MODE) {
						setRainbowColor(i/cprec);
					} else if (colorType == 3 
					  || colorType == 5
					  || colorType == B_FACTOR_MODE) {
						setColor(calphaIndices[i/cprec], colorType);
					}

					// A fan closes the start of a run whose previous section is not drawn; it is
					// centred on curve point i, with ring i as its rim.
					if (!generableSection(i-1, cprec, cprec)) {

						gl.glBegin(GL2.GL_TRIANGLE_FAN);
						int cpy_way = GeomCalc.sub(curvePoints[i-1], 
						  curvePoints[i]);
						gl.glNormal3fv(GeomCalc.getFloatVector(cpy_way), 0);
						gl.glVertex3fv(GeomCalc.getFloatVector(curvePoints[i]), 0);
						for (int j = 0; j < tubeSides; j++) {
							gl.glVertex3fv(tubePoints[i][j], 0);
							gl.glVertex3fv(tubePoints[i][(j+1)%tubeSides], 0);
						}
						GeomCalc.deleteVector(cpy_way);
						gl.glEnd();
					}
					
					// Closes the end of a run, centred on point i + 1 with ring i + 1 as its rim;
					// i + 2 stays in range because i stops cprec samples before the end.
					if (!generableSection(i+1, cprec, cprec)) {
						gl.glBegin(GL2.GL_TRIANGLE_FAN);
						int cpy_way = GeomCalc.sub(curvePoints[i+1], curvePoints[i+2]);
						gl.glNormal3fv(GeomCalc.getFloatVector(cpy_way), 0);
						gl.glVertex3fv(GeomCalc.getFloatVector(curvePoints[i+1]), 0);
						for (int j = 0; j < tubeSides; j++) {
							gl.glVertex3fv(tubePoints[i+1][j], 0);
							gl.glVertex3fv(tubePoints[i+1][(j+1)%tubeSides], 0);
						}			
						GeomCalc.deleteVector(cpy_way);
						gl.glEnd();
					}
					
				}

			}
		}

	}

	public class CartoonOtherVisualizer extends TubeVisualizer {
	
		public CartoonOtherVisualizer()
		{
			super();
		}

		// everything except coil and sheet sections
		protected boolean generableSection(int index,
		  int halfOfCprec1, int halfOfCprec2)
		{
			// A section is dropped if it lies in a helix run with cprec of room on both sides, or
			// at a sheet C-alpha whose next C-alpha is also sheet. For example, with cprec 10 and
			// types 1,3,3,1, i = 10 is dropped (atoms 1 and 2 are sheet) but i = 20 is kept (atom
			// 3 is coil), so the tube meets the plank spanning atoms 1 to 2.
			return !isGivenSection(index, halfOfCprec1, halfOfCprec2, 2)
			&& !isGivenSection(index, 0, halfOfCprec2, 3);
		}

		private boolean isGivenSection(int index, int halfOfCprec1,
		  int halfOfCprec2, int type)
		{
			// index / cprec maps a curve sample to its C-alpha; checks that fall beyond either end
			// of the curve count as matching.
			return calphaAtomTypes[index/cprec] == type
			  && (index - halfOfCprec1 < 0
			  || calphaAtomTypes[(index - halfOfCprec1)/cprec] == type)
			  && (index + halfOfCprec2 > (calphaAtomTypes.length - 1)*cprec
			  || calphaAtomTypes[(index + halfOfCprec2)/cprec] == type);
		}

		protected void drawTheTube() {

			// Unlike the base class, this loop starts at 0 and runs to the second-to-last ring, so
			// the chain ends are included; the strip code itself is the same.
			for (int i = 0; i < tubePoints.length - 1; i++) {

				if (generableSection(i, cprec, cprec))
				{
					
					if (colorType == RAINBOW_MODE) {
						setRainbowColor(i/cprec);
					} else {
						if (colorType == 3 
						  || colorType == 5
						  || colorType == B_FACTOR_MODE) {
							setColor(calphaIndices[i/cprec], colorType);
						}
					}
					
					gl.glBegin(GL2.GL_TRIANGLE_STRIP);
					int nI = nearestIndex[i];

					if (reverseStrip[i]) {
						for (int j = 0; j < tubeSides; j++) {

							gl.glNormal3f(-tubeNormals[i+1][(j+nI)%tubeSides][0],
							  -tubeNormals[i+1][(j+nI)%tubeSides][1],
							  -tubeNormals[i+1][(j+nI)%tubeSides][2]);
							gl.glVertex3fv(tubePoints[i+1][(j+nI)%tubeSides], 0);

							gl.glNormal3f(-tubeNormals[i][j][0],
							  -tubeNormals[i][j][1], -tubeNormals[i][j][2]);
							gl.glVertex3fv(tubePoints[i][j], 0);
						}

						gl.glNormal3f(-tubeNormals[i+1][nI][0],
						  -tubeNormals[i+1][nI][1], -tubeNormals[i+1][nI][2]);
						gl.glVertex3fv(tubePoints[i+1][nI], 0);

						gl.glNormal3f(-tubeNormals[i][0][0],
						  -tubeNormals[i][0][1], -tubeNormals[i][0][2]);
						gl.glVertex3fv(tubePoints[i][0], 0);
					} else {
						for (int j = 0; j < tubeSides; j++) {
							gl.glNormal3fv(tubeNormals[i][j], 0);
							gl.glVertex3fv(tubePoints[i][j], 0);

							gl.glNormal3fv(tubeNormals[i+1][(j+nI)%tubeSides], 0);
							gl.glVertex3fv(tubePoints[i+1][(j+nI)%tubeSides], 0);
						}

						gl.glNormal3fv(tubeNormals[i][0], 0);
						gl.glVertex3fv(tubePoints[i][0], 0);

						gl.glNormal3fv(tubeNormals[i+1][nI], 0);
						gl.glVertex3fv(tubePoints[i+1][nI], 0);
					}

					gl.glEnd();

				}
			}
		}
	}

	public class TubeVisualizer
	{
		/**
		 * Per ring i (one per spline sample) and side j: the vertex and the accumulated normal,
		 * each a float triple.
		 */
		float[][][] tubePoints;
		float[][][] tubeNormals;

		/**
		 * Per ring: whether the strip to the next ring is flipped, and which side of the next ring
		 * lines up with side 0 of this one.
		 */
		boolean[] reverseStrip;
		int[] nearestIndex;

		protected float radius = 0.25f;
		protected int tubeSides = 8;
	
		protected int[] basePoints;

		/**
		 * Copies the outer cartoon colour type at construction; later changes arrive through
		 * setTubeColorType.
		 */
		protected int colorType = cartoonColorType;
		protected byte[] tubeColor = constantColor;

		/**
		 * False until the geometry is computed; setPrecision clears it when the side count
		 * changes.
		 */
		protected boolean tubeInitialized = false;

		TubeVisualizer() {
		
		}

		protected void finalize() throws Throwable
		{
			// Frees the base circle handles, which exist once geometry has been computed.
			for (int i = 0; i < basePoints.length; i++) {
				GeomCalc.deleteVector(basePoints[i]);
			}
			tubePoints = null;
			tubeNormals = null;
			reverseStrip = null;
			nearestIndex = null;
			basePoints = null;
		}

		public void setTubeColor(byte[] bs)
		{
			tubeColor = bs;
		}

		public void setTubeColorType(int type)
		{
			colorType = type;
		}
		
		public void generateTubeList(int dList)
		{
			
			// New arrays on each recompute matter because computeTubeNormals adds into
			// tubeNormals; reused arrays would add the new normals onto the old ones.
			if (!tubeInitialized) {
				tubePoints = new float[curvePoints.length][tubeSides][3];
				tubeNormals = new float[curvePoints.length][tubeSides][3];

				reverseStrip = new boolean[curvePoints.length];
				nearestIndex = new int[curvePoints.length];

				// Order matters: the coordinates use the base circle, and the normals and nearest
				// indices use the coordinates.
				computeBasePoints();
				computeTubeCoordinates();
				computeTubeNormals();
				
				tubeInitialized = true;
			}
			
			gl.glNewList(dList, GL2.GL_COMPILE);

			// Culling is off inside the list so both faces of the tube show, and it is switched
			// back on before the list ends.
			gl.glDisable(GL2.GL_CULL_FACE);
			// Chain and uniform colours are set once for the whole list from the outer
			// cartoonColorType; per-section modes set colours in drawTheTube.
			if (cartoonColorType == 4) {
				gl.glColor3bv(Colors.getChainColor(chainNumber),0);
			} else if (cartoonColorType == 2) {
				gl.glColor3bv(constantColor, 0);
			}

			drawTheTube();

			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEndList();

		}

		public void setPrecision(int ps)
		{

			// Changing the side count drops the cached geometry, and the base points are rebuilt
			// on the next generateTubeList.
			if (tubeSides == ps) {
				return;
			} else {
				tubeSides = ps;
				tubeInitialized = false;
			}
		}

		protected boolean generableSection(int index, int halfOfCprec1, int halfOfCprec2)
		{
			// The base tube keeps every section; subclasses narrow this.
			return true;
		}

		protected boolean generableCoordinate(int index)
		{
			return true;
		}

		protected boolean generableNormal(int index) {
			// Normals only need the ring index to be in range.
			return index >= 0 && index < curvePoints.length;
		}

		protected void computeTubeCoordinates()
		{
	
			// Scratch handles are reset to the base circle for each ring, because the matrix
			// product overwrites them.
			int[] tmpTubePoints = new int[tubeSides];
			for (int j = 0; j < tubeSides; j++) {
				tmpTubePoints[j] = GeomCalc.newVector();
			}
			float[] transformMatrix = new float[16];

			// Uses the GL matrix stack as a calculator. It must be the modelview stack, since the
			// result is read back as GL_MODELVIEW_MATRIX, and the pushes and pops restore it
			// afterward.
			gl.glPushMatrix();
			gl.glLoadIdentity();

			for (int i = 0; i < curvePoints.length; i++) {
		
				if (generableCoordinate(i)) {
					fillWithBasePoints(tmpTubePoints);
					
					gl.glPushMatrix();
					gl.glLoadIdentity();

					// The last sample has no next point, so its ring is oriented along the
					// previous segment and moved forward by that segment to sit on the last point.
					if (i == curvePoints.length - 1) {
						gl.glTranslated(
						  GeomCalc.getX(curvePoints[i]) - GeomCalc.getX(curvePoints[i-1]),
						  GeomCalc.getY(curvePoints[i]) - GeomCalc.getY(curvePoints[i-1]),
						  GeomCalc.getZ(curvePoints[i]) - GeomCalc.getZ(curvePoints[i-1]));
						glTransformYEToV(curvePoints[i-1], curvePoints[i]);
					} else {
						glTransformYEToV(curvePoints[i], curvePoints[i+1]);
					}

					// The circle lies at z = 0, so scaling z by the segment length leaves its
					// radius unchanged; only the rotation and the move to the curve point take
					// effect.
					gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, transformMatrix, 0);
					for (int k = 0; k < tubeSides; k++) {
						GeomCalc.multVectorWithMatrix(tmpTubePoints[k], transformMatrix);
						tubePoints[i][k] = GeomCalc.getFloatVector(tmpTubePoints[k]);
					}

					gl.glPopMatrix();

				}
			}
			gl.glPopMatrix();

			for (int j = 0; j < tubeSides; j++) {
				GeomCalc.deleteVector(tmpTubePoints[j]);
			}

		}

		protected void computeTubeNormals()
		{
			int a = 0, b = 0, c = 0;
			int i = 0, j = 0;
			try {
				a = GeomCalc.newVector();
				b = GeomCalc.newVector();
				c = GeomCalc.newVector();
				for (i = 0; i < curvePoints.length; i++) {

					if (generableNormal(i)) {
						// tmplen is the number of face normals summed for each vertex.
						int start = 1, tmplen = 1;
						// The last ring has no ring after it: it only gets the faces toward ring i - 1.
						if (i < curvePoints.length - 1) {

						// Finds which side of ring i + 1 is nearest to side 0 of ring i; the
						// strips join side j to side j plus that offset, so joined vertices are
						// the nearest pairs.
						nearestIndex[i] = getNearestIndex(i, tubePoints);
 
						int a1 = GeomCalc.newVector(
						  tubePoints[i][1][0] - tubePoints[i][0][0],
						  tubePoints[i][1][1] - tubePoints[i][0][1],
						  tubePoints[i][1][2] - tubePoints[i][0][2]);
 
						int a2 = GeomCalc.newVector(
						  tubePoints[i+1][nearestIndex[i]][0] - tubePoints[i][0][0],
						  tubePoints[i+1][nearestIndex[i]][1] - tubePoints[i][0][1],
						  tubePoints[i+1][nearestIndex[i]][2] - tubePoints[i][0][2] );

						// A negative dot product between the ring edge (side 0 to side 1) and the
						// diagonal to the next ring marks the strip as flipped; drawTheTube then
						// swaps the vertex order and negates the normals.
						reverseStrip[i] = GeomCalc.dot(a1, a2) < 0;
 
						GeomCalc.deleteVector(a1);
						GeomCalc.deleteVector(a2);
						}
						// Rings at the ends of a computed run touch only one strip, so three face
						// normals are averaged instead of six.
						boolean bela = !generableNormal(i-1);
						boolean jobb = !generableNormal(i+1);
 
						tmplen = bela ? 3 : (jobb ? 3 : 6);

						for (j = 0; j < tubeSides; j++) {

							// Adds the normals of the three triangles shared with the strip toward
							// ring i - 1, choosing vertices by that strip's offset and flip.
							if (!bela) {
								
								if (reverseStrip[i-1]) {
									GeomCalc.setVector(a, tubePoints[i][(j+1)%tubeSides]);
									GeomCalc.setVector(b, tubePoints[i][j]);
									GeomCalc.setVector(c, tubePoints[i-1][index(j-nearestIndex[i-1])]);
									computeNormal(b, a, c, tubeNormals[i][j]);
									GeomCalc.setVector(a, tubePoints[i-1][index(j-nearestIndex[i-1]-1)]);
									computeNormal(a, b, c, tubeNormals[i][j]);
									GeomCalc.setVector(c, tubePoints[i][index(j-1)]);
									computeNormal(c, b, a, tubeNormals[i][j]);
									
								} else {
									GeomCalc.setVector(a, tubePoints[i][(j+1)%tubeSides]);
									GeomCalc.setVector(b, tubePoints[i][j]);
									GeomCalc.setVector(c, tubePoints[i-1][index(j-nearestIndex[i-1]+1)]);
									computeNormal(b, a, c, tubeNormals[i][j]);
									GeomCalc.setVector(a, tubePoints[i-1][index(j-nearestIndex[i-1])]);
									computeNormal(a, b, c, tubeNormals[i][j]);
									GeomCalc.setVector(c, tubePoints[i][index(j-1)]);
									computeNormal(c, b, a, tubeNormals[i][j]);
									
								}
							}
						
							// Does the same for the three triangles toward ring i + 1.
							if (!jobb) {
							
								if (reverseStrip[i]) {
									GeomCalc.setVector(a, tubePoints[i][(j+1)%tubeSides]);
									GeomCalc.setVector(b, tubePoints[i][j]);
									GeomCalc.setVector(c, tubePoints[i+1][(j+nearestIndex[i]+1)%tubeSides]);
									computeNormal(b, c, a, tubeNormals[i][j]);
									GeomCalc.setVector(a, tubePoints[i+1][(j+nearestIndex[i])%tubeSides]);
									computeNormal(b, a, c, tubeNormals[i][j]);
									GeomCalc.setVector(c, tubePoints[i][index(j-1)]);
									computeNormal(b, c, a, tubeNormals[i][j]);
								} else {
									GeomCalc.setVector(a,tubePoints[i][(j+1)%tubeSides]);
									GeomCalc.setVector(b,tubePoints[i][j]);
									GeomCalc.setVector(c,tubePoints[i+1][(j+nearestIndex[i])%tubeSides]);
									computeNormal(b, c, a, tubeNormals[i][j]);
									GeomCalc.setVector(a,tubePoints[i+1][index(j+nearestIndex[i]-1)]);
									computeNormal(b, a, c, tubeNormals[i][j]);
									GeomCalc.setVector(c, tubePoints[i][index(j-1)]);
									computeNormal(b, c, a, tubeNormals[i][j]);
								}

							}

							// The sum is averaged but not normalised, so its length depends on the
							// triangle sizes.
							tubeNormals[i][j][0] /= tmplen;
							tubeNormals[i][j][1] /= tmplen;
							tubeNormals[i][j][2] /= tmplen;
						}
					}
				}

				GeomCalc.deleteVector(a);
				GeomCalc.deleteVector(b);
				GeomCalc.deleteVector(c);
			} catch (Exception e) {
				System.out.println("i: " + i + " j: " + j);
				e.printStackTrace();
			}
		}

		protected void computeBasePoints()
		{
			// Old handles are freed before a new circle replaces them.
			if (basePoints != null) {
				for (int i = 0; i < basePoints.length; i++) {
					GeomCalc.deleteVector(basePoints[i]);
				}
			}
			basePoints = new int[tubeSides];
			// Sides are evenly spaced with y negated; for example, 8 sides give 45-degree steps
			// and put point 2 at (0, -radius, 0).
			double angs = 2 * Math.PI
			  / (double) tubeSides;
			for (int i = 0; i < tubeSides; i++) {
				basePoints[i] = GeomCalc.newVector(radius
				  * (float)Math.cos((double) i * angs),
				  -radius
				  * (float)Math.sin((double) i * angs),
				  0.f);
			}
		}

		protected void fillWithBasePoints(int[] arr)
		{
			for (int k = 0; k < tubeSides; k++) {
				GeomCalc.setVector(arr[k], basePoints[k]);
			}
		}

		private int getNearestIndex(int ind, float[][][] arr)
		{
			// Linear search over ring ind + 1 in which ties keep the lower side index; ring ind +
			// 1 must exist.
			double min = GeomCalc.distance(arr[ind][0], arr[ind + 1][0]);
			int ret = 0;
			for (int i = 1; i < tubeSides; i++) {
				double tmp = GeomCalc.distance(arr[ind][0], arr[ind + 1][i]);
				if (tmp < min) {
					min = tmp;
					ret = i;
				}
			}
			return ret;
		}

		private int index(int i)
		{
			// Wraps a side index into 0 to tubeSides - 1 for inputs from -tubeSides upward; for
			// example, with 8 sides index(-3) = 5 and index(9) = 1.
			return i < 0 ? i + tubeSides : (i > tubeSides-1 ?
			  i % tubeSides : i);
		}

		private void computeNormal(int a, int b, int c, float[] nor)
		{
			// Adds cross(c - b, a - b) to nor without normalising, so the argument order fixes the
			// sign; callers order the points for each triangle.
			int d = GeomCalc.sub(a, b);
			int e = GeomCalc.sub(c, b);
			int tmp = GeomCalc.cross(e, d);
			nor[0] += GeomCalc.getX(tmp);
			nor[1] += GeomCalc.getY(tmp);
			nor[2] += GeomCalc.getZ(tmp);
			GeomCalc.deleteVector(d);
			GeomCalc.deleteVector(e);
			GeomCalc.deleteVector(tmp);
		}

		protected void drawTheTube() {

			// Skips cprec samples at each end. For example, 5 C-alphas with cprec 10 give 41
			// rings, and the strips for i = 10 to 30 join rings 10 to 31.
			for (int i = cprec; i < tubePoints.length - cprec; i++) {

				if (generableSection(i, cprec, cprec)) {
				
					if (colorType == RAINBOW_MODE) {
						// The rainbow index is fractional along the curve; for example, i = 25
						// gives 2.5.
						setRainbowColor(i/cprec + (float)(i%cprec)/cprec);
					} else {
						if (colorType == 3 
						  || colorType == 5
						  || colorType == B_FACTOR_MODE) {
							setColor(calphaIndices[i/cprec], colorType);
						}
					}

					gl.glBegin(GL2.GL_TRIANGLE_STRIP);
					int nI = nearestIndex[i];

					// Flipped strips emit ring i + 1 first and negate the normals, so their
					// winding and lighting match the unflipped strips.
					if (reverseStrip[i]) {
						for (int j = 0; j < tubeSides; j++) {

							gl.glNormal3f(-tubeNormals[i+1][(j+nI)%tubeSides][0],
							  -tubeNormals[i+1][(j+nI)%tubeSides][1],
							  -tubeNormals[i+1][(j+nI)%tubeSides][2]);
							gl.glVertex3fv(tubePoints[i+1][(j+nI)%tubeSides], 0);

							gl.glNormal3f(-tubeNormals[i][j][0],
							  -tubeNormals[i][j][1], -tubeNormals[i][j][2]);
							gl.glVertex3fv(tubePoints[i][j], 0);
						}

						gl.glNormal3f(-tubeNormals[i+1][nI][0],
						  -tubeNormals[i+1][nI][1], -tubeNormals[i+1][nI][2]);
						gl.glVertex3fv(tubePoints[i+1][nI], 0);

						gl.glNormal3f(-tubeNormals[i][0][0],
						  -tubeNormals[i][0][1], -tubeNormals[i][0][2]);
						gl.glVertex3fv(tubePoints[i][0], 0);
					} else {
						for (int j = 0; j < tubeSides; j++) {
							gl.glNormal3fv(tubeNormals[i][j], 0);
							gl.glVertex3fv(tubePoints[i][j], 0);

							gl.glNormal3fv(tubeNormals[i+1][(j+nI)%tubeSides], 0);
							gl.glVertex3fv(tubePoints[i+1][(j+nI)%tubeSides], 0);
						}

						// Repeats the first pair to close the strip around the tube.
						gl.glNormal3fv(tubeNormals[i][0], 0);
						gl.glVertex3fv(tubePoints[i][0], 0);

						gl.glNormal3fv(tubeNormals[i+1][nI], 0);
						gl.glVertex3fv(tubePoints[i+1][nI], 0);
					}

					gl.glEnd();
				}
			}

		}

		//NOTE THAT IT IS TURNED OFF...
		protected void drawTangents()
		{

			// Draws a white line from each sample to the point whose coordinates are the tangent's
			// components; lighting is switched off and restored after.
			gl.glColor3bv(Colors.white, 0);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glBegin(GL2.GL_LINES);
			for (int i = 0; i < curvePoints.length; i++) {
				
				float x = GeomCalc.getX(curveTangents[i]);
				float y = GeomCalc.getY(curveTangents[i]);
				float z = GeomCalc.getZ(curveTangents[i]);

				gl.glVertex3fv(GeomCalc.getFloatVector(curvePoints[i]), 0);
				gl.glVertex3f(x, y, z);

			}
			gl.glEnd();
			gl.glEnable(GL2.GL_LIGHTING);
		}

	}

//--------------------------------------------------------------------
//	CardinalSpline INNER CLASS:
//--------------------------------------------------------------------
	/**
	* Class to perform cardinal spline approximation with given 
	* cardinal parameter (tensionParameter)
	*/
	public class CardinalSpline
	{

		/**
		 * Control points are the caller's array itself, here the trimmed C-alpha handles, which
		 * the outer onRemove frees.
		 */
		private int[] controlPoints;

		private int[] curvePoints;
		private int[] tangentPoints;
		private int[] binormals;

		/**
		 * Tension 0.75 and 10 samples per gap; both must be set before getCurve to take effect.
		 */
		private float tension = 0.75f;

		private int curvePrecision = 10;

		public CardinalSpline(int[] cont)
		{
			controlPoints = cont;
		}

		protected void onRemove() {
			// Frees only the binormals; curve points and tangents are handed out and freed by the
			// outer class.
			for (int i = 0; i < binormals.length; i++) {
				GeomCalc.deleteVector(binormals[i]);
			}
		}

		public int[] getCurve()
		{
			// Needs at least two control points, since with one the index curvePoints.length - 2
			// below is -1. For example, 4 control points at precision 10 give 31 samples.
			curvePoints = new int[(controlPoints.length - 1) * curvePrecision + 1];
			tangentPoints = new int[curvePoints.length];
			binormals = new int[curvePoints.length];
			for (int i = 0; i < controlPoints.length - 1; i++) {
				computeCurvePoints(i);
			}
			// The last sample is a copy of the last control point, because each span's loop stops
			// at t = 0.9.
			curvePoints[curvePoints.length - 1] = GeomCalc.newVector(
				controlPoints[controlPoints.length - 1]);
			// Its tangent is the difference of the last two samples, since no span follows it; no
			// binormal is computed for it.
			tangentPoints[curvePoints.length - 1] = GeomCalc.sub(
			  curvePoints[curvePoints.length - 2], 
			  curvePoints[curvePoints.length - 1]);
			return curvePoints;
		}

		public int[] getTangents()
		{
			return tangentPoints;
		}

		public int getPrecision()
		{
			return curvePrecision;
		}

		public void setPrecicion(int cp)
		{
			curvePrecision = cp;
		}

		public void setTensionParameter(float tp)
		{
			tension = tp;
		}
		
		private void computeCurvePoints(int indexOfControlPoint)
		{
			// End spans repeat the end control point as the missing neighbour: with 4 points, span
			// 0 uses P0, P0, P1, P2 and span 2 uses P1, P2, P3, P3.
			int cpPt0 = indexOfControlPoint == 0 ? controlPoints[0] :
			controlPoints[indexOfControlPoint - 1];
		
			int cpPt1 = controlPoints[indexOfControlPoint];
			int cpPt2 = controlPoints[indexOfControlPoint + 1];
			int cpPt3 = indexOfControlPoint == controlPoints.length - 2 ? 
			controlPoints[indexOfControlPoint + 1] : controlPoints[indexOfControlPoint + 2];

			for (int i = 0; i < curvePrecision; i++) {
				// For precision 10, t runs 0, 0.1, up to 0.9; t = 1 is the next span's t = 0.
				float t = (float)i / (float)curvePrecision;
				computeCurvePoint(indexOfControlPoint * curvePrecision + i, 
				  t, cpPt0, cpPt1, cpPt2, cpPt3);
				computeTangent(indexOfControlPoint * curvePrecision + i,
				  t, cpPt0, cpPt1, cpPt2, cpPt3);
			}
		}

		private void computeCurvePoint(int indexOfCurvePoint, float t,
			  int controlPt0, int controlPt1, int controlPt2, int controlPt3)
		{
			float x, y, z;

			float t2 = t * t, t3 = t * t * t;

			// Cardinal basis weights: at t = 0 they are 0, 1, 0, 0 and at t = 1 they are 0, 0, 1,
			// 0, so the curve passes through P1 and P2. For example, t = 0.5 with tension 0.75
			// gives -0.09375, 0.59375, 0.59375, -0.09375.
			float c1 = -tension * t3 + 2.f * tension * t2 - tension * t;
			float c2 = (2.f - tension) * t3 + (tension - 3.f) * t2 + 1.f;
			float c3 = (tension - 2.f) * t3 + (3.f - 2.f * tension) * t2 + tension * t;
			float c4 = tension * t3 - tension * t2;

			x = c1 * GeomCalc.getX(controlPt0) + c2 * GeomCalc.getX(controlPt1) +
			  c3 * GeomCalc.getX(controlPt2) + c4 * GeomCalc.getX(controlPt3);
			y = c1 * GeomCalc.getY(controlPt0) + c2 * GeomCalc.getY(controlPt1) +
			  c3 * GeomCalc.getY(controlPt2) + c4 * GeomCalc.getY(controlPt3);
			z = c1 * GeomCalc.getZ(controlPt0) + c2 * GeomCalc.getZ(controlPt1) +
			  c3 * GeomCalc.getZ(controlPt2) + c4 * GeomCalc.getZ(controlPt3);

			// The t terms cancel, so the weights sum to 1 for every t and the division only
			// absorbs float rounding.
			float cSum = c1 + c2 + c3 + c4;
			curvePoints[indexOfCurvePoint] = GeomCalc.newVector(
			  x / cSum, y / cSum, z / cSum);
		}

		private void computeTangent(int iCP, float t,
			  int controlPt0, int controlPt1, int controlPt2, int controlPt3)
		{			
			float x, y, z;

			float t2 = t * t;

			// Derivatives of the point weights in t; at t = 0 they reduce to -tension on P0 and
			// tension on P2, so the tangent there is tension times (P2 - P0) before halving.
			float c1 = 3.f * -tension * t2 + 2.f * 2.f * tension * t - tension;
			float c2 = 3.f * (2.f - tension) * t2 + 2.f * (tension - 3.f) * t;
			float c3 = 3.f * (tension - 2.f) * t2 + 2.f * (3.f - 2.f * tension) * t +
			  tension;
			float c4 = 3.f * tension * t2 - 2.f * tension * t;

			x = c1 * GeomCalc.getX(controlPt0) + c2 * GeomCalc.getX(controlPt1) +
			  c3 * GeomCalc.getX(controlPt2) + c4 * GeomCalc.getX(controlPt3);
			y = c1 * GeomCalc.getY(controlPt0) + c2 * GeomCalc.getY(controlPt1) +
			  c3 * GeomCalc.getY(controlPt2) + c4 * GeomCalc.getY(controlPt3);
			z = c1 * GeomCalc.getZ(controlPt0) + c2 * GeomCalc.getZ(controlPt1) +
			  c3 * GeomCalc.getZ(controlPt2) + c4 * GeomCalc.getZ(controlPt3);

			tangentPoints[iCP] = GeomCalc.newVector(x, y, z);
			// Halved; for example, 0.375 times (P2 - P0) at t = 0 with tension 0.75.
			GeomCalc.scale(tangentPoints[iCP], 0.5f);

			int tt = GeomCalc.sub(controlPt2, controlPt1);
			// The binormal is the tangent crossed with the span direction P2 - P1, scaled to a
			// tenth.
			binormals[iCP] = GeomCalc.cross(tangentPoints[iCP], tt);
			GeomCalc.scale(binormals[iCP], 0.1f);
			GeomCalc.deleteVector(tt);
		}
	}
}
