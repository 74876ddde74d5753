package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*
  * Each of the reactant, product and agent subgraphs consists of disjoint
  * molecule components. Reactions without agents have empty agent lists.
  */
public class RxnMolecule extends Molecule {

	private static final long serialVersionUID = -2863036104564183121L;

	/**
	 * The position in this array is the arrow type value, e.g. 3 is EQUILIBRIUM.
	 */
	private static final String[] ARROW_TYPE_NAMES = new String[] { "DEFAULT",
			"RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM" };

/**
 * Half the default distance between the reactant and product centers for a reaction without
 * components.
 */
private static final double ODIST = 7.7; 

    public static final int TYPE_COUNT = 3;
	public static final int REACTANTS = 0;
	public static final int PRODUCTS = 1;
	public static final int AGENTS = 2;
	/**
	 * RGROUPED lies above the two type bits, so it can be or'ed with a type; TYPE_MASK recovers
	 * the type.
	 */
	public static final int RGROUPED = 4;
	public static final int TYPE_MASK = 3;
	/*
	 * Only allocated for nonempty reaction graphs. The list of a component
	 * type without components may be null. The lists are indexed by the
	 * REACTANTS, PRODUCTS and AGENTS constants.
	 */
        private transient List[] strucVectors = null;
        /**
         * Maps each arrow object to the RxnMolecule of its step; null for a single-step reaction.
         */
        private transient Hashtable msLogic = null;

        private transient DPoint3 reactantsEdgePoint = new DPoint3(0, 0, 0); // end of reactants half-arrow,
	private transient DPoint3 productsEdgePoint = new DPoint3(0, 0, 0); // end of products half-arrow
        /**
         * The grinvCC value when the edge points and componentCenters were last computed; -1
         * forces recomputation.
         */
        private transient long reactionEdgePointsGrinvCC = -1;
        /**
	 * grinvCC at the time when the reaction completeness was last checked
	 */
        private transient long reactionCompleteGrinvCC = -1;
        private transient boolean reactionComplete = false;

	/**
	 * Indexed as [type][index]. It is null after any regrouping and filled by
	 * recalcComponentCenters.
	 */
	private transient DPoint3[][] componentCenters = null; // for speeding up
        private transient int arrowType = 0;

        private transient MPolyline itsArrow;
	
	/**
	 * Counts components, not atoms: a reaction holding an empty component is not empty.
	 */
	public boolean isEmpty()
	{
		for (int type = 0; type < TYPE_COUNT; type++)
			if (getComponentCount (type) != 0)
				return false;
		
		return true;
	}

    /**
	 * Answers <code>false</code>.
	 * 
	 * @return <code>false</code>
	 */
    public boolean isAtom() {
        return false;
    }

    /**
	 * Answers <code>false</code>.
	 * 
	 * @return <code>false</code>
	 */
    public boolean isBond() {
        return false;
    }

    /**
	 * Answers <code>true</code>.
	 * 
	 * @return <code>true</code>
	 */
    public boolean isReaction() {
        return true;
    }
    
    /**
     * A reaction cannot become a component of another reaction; addComponent rejects it.
     */
    public boolean canBeReactionComponent ()
    {
    	return  false;
    }

    /**
	 * Answers a reaction formula.
	 * 
	 * @return a reaction formula which is the components' formulae tied by '+'
	 *         and '->'
	 */
    public String getFormula() {
	// Example: two reactants, one agent and one product give R1+R2->A->P; without agents the
	// result is R1+R2->P.
	StringBuffer b = new StringBuffer();
	appendFormula(b, REACTANTS);
	b.append("->");
	if (getComponentCount(AGENTS) != 0) {
	    appendFormula(b, AGENTS);
	    b.append("->");
	}
	appendFormula(b, PRODUCTS);
	return b.toString();
    }

    
    /**
     * Answers the sum of the reaction reactants formula masses.
     * <p>
     * <em>Caution:</em> products and agents are not included.
     * 
     * @return the sum of the reaction reactants formula masses
     */
    public double getMass()
    {
    	double m = 0.0; 
    	for (int i = 0; i < getReactantCount (); i++)
    		m += getReactant (i).getMass ();
    	
    	return m;
    }
    

    /**
	 * Appends formulae of graphs of specified type separated by
	 * <code>'+'</code> to the specified buffer.
	 * 
	 * @param b
	 *            the string buffer.
	 * @param type
	 *            graph type.
	 */
    private void appendFormula(StringBuffer b, int type) {
		for (int i = 0; i < getComponentCount (type); i++) {
			if (i > 0) b.append ('+');
			b.append (getComponent (type, i).getFormula ());
		}
	}

    /**
	 * Tries to obtain reaction representing the specified graph. If the
     * specified graph is instance of Molecule then its simplified form instance of
     * RxnMolecule, or its simplified form's (RgMolecule&apos;s) 
     * root instance of RxnMolecule,
     * is returned, otherwise null instead. 
	 * 
	 * @param graph
	 *            the graph to be analyzed
     * @return reaction represented by the specified graph or null
     * 
     */
    public static RxnMolecule getReaction(CGraph graph) {
		// Null for anything that is not a Molecule, or whose simplified form is not a reaction.
		if (graph instanceof Molecule) {
			Molecule mol = ((Molecule) graph).getSimplifiedMolecule();
			if (mol instanceof RgMolecule)
				mol = ((RgMolecule)mol).getRoot();
			if (mol instanceof RxnMolecule)
				return (RxnMolecule) mol;
		}
		return null;
    }

    /**
	 * Returns the number of reactants.
	 * 
	 * @return Number of reactants.
	 */
    public int getReactantCount() {
		return getComponentCount(REACTANTS);
    }

    /**
	 * Returns the number of products.
	 * 
	 * @return Number of products.
	 */
    public int getProductCount() {
		return getComponentCount(PRODUCTS);
    }

    /**
	 * Returns the number of agents.
	 * 
	 * @return Number of agents.
	 */
    public int getAgentCount() {
		return getComponentCount(AGENTS);
    }

    /**
	 * Returns the number of components of specified type.
	 * <p>
	 * Note that named constants <code>REACTANTS</code>,
         * <code>PRODUCTS</code>, and <code>AGENTS</code> define the reaction component types.
         * 
         * @param type of the components which number is required.
	 * @return Number of components of specified type.
	 */
    public int getComponentCount(final int type)
    {
    	if (strucVectors != null) // lists of types without components may be null
    	{
    		// The mask drops RGROUPED, so a type or'ed with it counts the same list.
    		List struc = strucVectors [type & TYPE_MASK];
    		if (struc != null)
    			return struc.size ();
    	}
    	
    	return 0;
    }

    
    /**
	 * Returns the reactant with the specified index.
     * 
     * @param i reactant's index.
     * @return i<sup>th</sup> reactant.
	 */
    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }

    /**
	 * Returns the product with the specified index.
	 * 
	 * @param i
	 *            product's index.
	 * @return i<sup>th</sup> product.
	 */
    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    /**
	 * Returns the agent with the specified index.
	 * 
	 * @param i
	 *            agent's index.
	 * @return i<sup>th</sup> agent.
	 */
    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }

    /**
     * Returns the identifier (a long number) of the component which is the specified molecule. 
     * This is a useful way to retrieve the type and index of the component.
     * @param molecule
     * 		The molecule the component identifier is requested of.
     * @return
     * The component identifier, or -1 if the molecule is not a component.
     */
    public long getComponentID(Molecule molecule)
    {
    	// Molecules are compared by identity. The id packs the index into the high 32 bits and the
    	// type into the low 32 bits. The first match in reactant, product, agent order wins.
    	for (int type = 0; type < TYPE_COUNT; type++)
    		for (int index = 0; index < getComponentCount (type); index++)
    			if (molecule == getComponent (type, index))
    				return ((long) index << 32) | type;
    	
    	return -1;
    }

    /**
     * Returns the identifier (a long number) of the component containing the specified atom. 
     * This is a useful way to retrieve the type and index of the component that contains the atom.
     * @param atom
     * 		The atom the containing component is requested of.
     * @return
     * The component identifier, or -1 if no component contains the atom.
     */
    public long getComponentID (MolAtom atom)
    {
    	for (int type = 0; type < TYPE_COUNT; type++)
    		for (int index = 0; index < getComponentCount (type); index++)
    			if (getComponent (type, index).contains (atom))
    				return ((long) index << 32) | type;
    	
    	return -1;
    }

    /**
     * Returns the identifier (a long number) of the component containing the specified bond. 
     * This is a useful way to retrieve the type and index of the component that contains the bond.
     * @param bond
     * 		The bond the containing component is requested of.
     * @return
     * The component identifier, or -1 if no component contains the bond.
     */
    public long getComponentID (MolBond bond)
    {
    	for (int type = 0; type < TYPE_COUNT; type++)
    		for (int index = 0; index < getComponentCount (type); index++)
    			if (getComponent (type, index).contains (bond))
    				return ((long) index << 32) | type;
    	
    	return -1;
    }
    
    /**
     * The type sits in the low two bits of an id from getComponentID; -1 (not a component) passes
     * through unchanged.
     */
    public int getComponentType (final long id)
    {
		return (id != -1) ? (int) (id & TYPE_MASK) : -1;
    }

    /**
     * The int cast keeps the low 32 bits, that is, the type together with any flag bits.
     * getComponent(long) passes this on as the type.
     */
    public int getComponentFlags (final long id)
    {
		return (id != -1) ? (int) (id & 0xFFFFFFFF) : -1;
	}
	
	/**
	 * The index is in the high 32 bits. Example: product 2 has id (2L << 32) | 1 = 8589934593,
	 * which gives index 2 and type 1.
	 */
	public int getComponentIndex (final long id)
	{
		return (id != -1)
			? (int) ((id >> 32) & 0xFFFFFFFF)
			: -1;
    }

    /** 
     * Retrieves the component corresponding to the specified component identifier.
     * @param id
     * 		The component identifier.
     * @return
     * The specified component.
     */
    public Molecule getComponent (final long id)
    {
		return getComponent (getComponentFlags (id), getComponentIndex (id));
    }

    /**
	 * Gets the component of the specified type and index. If the type is
	 * or'ed with <code>RGROUPED</code> and the parent is an R-group molecule
	 * with R-groups, the component is returned with the R-groups added.
	 * 
	 * @param type
     *            one of <code>REACTANTS</code>, <code>PRODUCTS</code>,
     *            <code>AGENTS</code> optionally or'ed with <code>RGROUPED</code>
     *            to specify the particular component type to be retrieved from
     *            <code>RxnMolecule</code>.
     * @param index
     *            component's index.
     * @return component of specified type and index.
     */
    public Molecule getComponent(final int type, final int index) {
		// The list for the type must be non-null, so the index must stay below
		// getComponentCount(type). Without RGROUPED the stored component itself is returned, not a
		// copy.
		final Molecule comp =
			(Molecule)strucVectors[type & TYPE_MASK].get(index);
		
		if ((type & RGROUPED) != 0) {
			final CGraph parent = getParent();
			
			if (parent instanceof RgMolecule && ((RgMolecule)parent).getRgroupCount() > 0) {
				//an RgMolecule's member instantiated on backbone
				final Molecule tmp = (Molecule)comp.newInstance();
				comp.clonelesscopy(tmp);
				final Molecule res = ((RgMolecule)parent).addRgroupsTo(tmp);
				res.setInputFormat(comp.getInputFormat());
				return res;
			}
		}
		return comp;
    }
    
    public DPoint3 getCenter ( final int type, final int index ) {
    	// Centers are cached with the edge points and refreshed once grinvCC moves. A copy is
    	// returned so callers cannot alter the cache.
    	if ( componentCenters == null || grinvCC != reactionEdgePointsGrinvCC )
    		 recalcReactionEdgePoints ();
    	      return new DPoint3 ( componentCenters[type & TYPE_MASK ][index]);
    }



    public void revalidateCoordDependentProps() {
	super.revalidateCoordDependentProps();
	for (int type = 0; type < TYPE_COUNT; type++)
	    for (int i = 0; i < getComponentCount(type); i++)
		      getComponent(type, i).revalidateCoordDependentProps();
    }
    
    /**
     * Returns copies of the arrow ends. Without an arrow, the ends come from the computed edge
     * points and the arrow is created and kept. An empty reaction without an arrow gives null.
     */
    private DPoint3[] getReactionArrow0()
    {
        DPoint3[] rctarrow = new DPoint3[2];
        if (itsArrow != null) {
            rctarrow[0] = new DPoint3(itsArrow.getPoint(0).getLocation());
            rctarrow[1] = new DPoint3(itsArrow.getPoint(1).getLocation());
            return rctarrow;
        }
        else if (isEmpty()) {
            return null;
        }
        rctarrow[0] = getReactantsEdge();
        rctarrow[1] = getProductsEdge();
        itsArrow = new MPolyline(new MPoint(rctarrow[0]), new MPoint(rctarrow[1]));
        return rctarrow;
    }
	
    /**
     * Sets the reaction arrow end points. The arrow identifies the category
     * of components: reactants lie before the arrow start, agents along the
     * arrow and products beyond its end.
     */
    private void setReactionArrow0(DPoint3[] arrow)
    {
        // An existing polyline is reused, so holders of it see the new points. Components are not
        // regrouped.
        if (itsArrow == null) {
            itsArrow = new MPolyline(new MPoint(arrow[0]), new MPoint(arrow[1]));
        }
        else {
            MPoint tempArray[] = new MPoint[2];
            tempArray[0] = new MPoint(arrow[0]);
            tempArray[1] = new MPoint(arrow[1]);
            itsArrow.setPoints(tempArray);
        }   
    }
    
    /**
     * Always replaces the polyline with a new one built from the edge points, which are recomputed
     * first if grinvCC has moved.
     */
    public void setReactionArrow0 ()
    {
        itsArrow = new MPolyline(new MPoint (getReactantsEdge ()),
                new MPoint (getProductsEdge ()));   
    }

    /**
	 * Collects all structures from all lists, fixes their
	 * type and recopies them to the lists according to their position
	 * relative to the actual reaction arrow. Also increments grinvCC.
	 */
    private void rebuildStructures0() {
	// Components are regrouped only when an arrow exists and lists are present; otherwise grinvCC
	// is left unchanged.
	if (itsArrow != null) {
	    if (parentGraph != null) {
		parentGraph.grinvCC ++; //the contents of this object will
		// surely change
	    }

	    if (strucVectors != null) {
		// All components are gathered in reactant, product, agent order, and the lists are then
		// rebuilt from scratch by position along the arrow.
		int rcnum = getReactantCount();
		int prnum = getProductCount();
		int agnum = getAgentCount();
		int eosz = rcnum + prnum; /* size of the reactant and (!) product
		 * list */
		int sz = eosz + agnum;
		List eosv = new ArrayList(sz); //<MoleculeGraph>

		/* Saving old elements */

		for (int i = 0; i < sz; i++) {
		    if (i < rcnum) {
			eosv.add(strucVectors[REACTANTS].get(i));
		    }
		    else if (i < eosz) {
			eosv.add(strucVectors[PRODUCTS].get(i - rcnum));
		    }
		    else {
			eosv.add(strucVectors[AGENTS].get(i - eosz));
		    }

		} /* for i in components */


		strucVectors[REACTANTS] = new ArrayList();
		strucVectors[PRODUCTS] = new ArrayList();
		strucVectors[AGENTS] = new ArrayList();
		
		double[][] distancies = new double[3][];
		
		// Each row has room for every component, so indexing by the current list size cannot
		// overflow, whatever the split.
		distancies[REACTANTS] = new double[sz];
		distancies[PRODUCTS] = new double[sz];
		distancies[AGENTS] = new double[sz];
		
		for (int i = 0; i < sz; i++) {
		    Molecule emol = (Molecule)eosv.get(i);
		    DPoint3 epnt = emol.calcCenter();
			double distance =	determineArrowDistance (epnt.x, epnt.y, epnt.z, new DPoint3[] {
				(DPoint3)itsArrow.getPoint(0).getLocation(),
				(DPoint3)itsArrow.getPoint(1).getLocation()
			});
			int type;
		    // Same thresholds as determineType: up to 0 reactant, below 1 agent, otherwise
		    // product.
		    if (distance <= 0.0) { // before the arrow start
		    	type = REACTANTS;
			}
			else if (distance < 1.0) {
			    type = AGENTS;
			}
			else {
			    type = PRODUCTS;
			}
		    // The distance is stored at the component's list position, which keeps
		    // distancies[type] parallel to strucVectors[type] for sorting.
		    distancies[type][strucVectors[type].size()] = distance;
		    strucVectors[type].add(emol);
		} // for i in components

		
		// Empty lists are set back to null, keeping the rule that a type without components may
		// have a null list. The other lists are sorted by distance along the arrow.
		for (int j = 0; j < 3; j++) {
			if (strucVectors[j].isEmpty()) {	
				strucVectors[j] = null;
			}
			else {
				sortStructures(strucVectors[j], distancies[j]);
			}				
		}
		
		componentCenters = null; //no valid data available from now on
		grinvCC++; // the reaction object and all its contents have changed
	    }
	} /* if reaction arrow present */

    }
    
    private void rebuildStructures0 (DPoint3[] arrow, int arrowType)
    {
        setReactionArrow0 (arrow);
        setReactionArrowType (arrowType);

        rebuildStructures0 ();
    }
    
    /**
     * Returns the arrow type.
     * @return arrow type. 
     */
    public int getReactionArrowType ()
    {
    	return arrowType;
    }
 
	/**
	 * Returns the arrow type name.
	 * @return arrow type name.
	 */
    public String getReactionArrowTypeName() {
	// arrowType indexes ARROW_TYPE_NAMES directly, so only 0 to 3 have a name.
	// setReactionArrowType(int) stores any value.
	return ARROW_TYPE_NAMES[arrowType];
    }

    /**
	 * Sets the arrow type.
	 * @param arrowType arrow type
	 */
    public void setReactionArrowType(int arrowType) {
        this.arrowType = arrowType;
    }

    /**
	 * Sets the arrow type.
	 * @param name arrow type name
	 * @throws IllegalArgumentException if the type name is not found.
	 */
    public void setReactionArrowType(String name) {
	  // Matching ignores case; for example "equilibrium" sets type 3.
	  for (int i = 0; i < ARROW_TYPE_NAMES.length; i++) {
	if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(name)) {
		arrowType = i;
		return;
		}
	  }
	  throw new IllegalArgumentException("Invalid arrow type name: " + name);
    }

    /**
	 * Returns the stored reaction arrow end coordinates array. If reaction has
	 * no arrow and is empty, then null is returned.
	 * 
	 * @return the separator reaction arrow end coordinates array or null
	 */
    public DPoint3[] getReactionArrow() {
    	
        return getReactionArrow0();
    }
    public MObject getReactionArrow(boolean b) {
        
    	// With b true a missing arrow is created first; with b false the field is returned as it
    	// is, possibly null.
    	return b? getItsArrow(): itsArrow;
    }
    
    /**
     * Sets (or changes) the reaction arrow coordinates. The arrow type
     * remains unchanged and the components are not regrouped.
	 * @param arrow
	 *            start and end point coordinates
	 */
    public void setReactionArrow(DPoint3[] arrow) {
    	
        setReactionArrow0(arrow);
    }
    
    /**
     * Sets reaction arrow coordinates according to reactants and products space,
     * from the reactants edge point to the products edge point.
     * Arrow style is left untouched.
     */
    public void setReactionArrow ()
    {
    	setReactionArrow0 ();
    }
    
    /**
	 * Sets reaction arrow to the specified MPolyline object.
     * <p>
     * Caution: components are not regrouped after modifying referenced 
     * <code>mp</code> MPolyline object or changing the arrow to <code>mp</code>.
     * 
     * @param mp the polyline to be used as arrow
     */
    public void setReactionArrow (MPolyline mp) 
    {
    	// mp is kept by reference; null makes the arrow be recomputed from the components.
    	itsArrow = mp;
    	if ( itsArrow == null)
    		setReactionArrow0 (); //Recalculate arrow coords automatically 
    }
    
	/**
	 * Removes the reaction arrow.
	 */
    public void removeReactionArrow() {
        itsArrow = null;
    }
    
    public void setMSLogic(Hashtable msLogic) {
        this.msLogic = msLogic;
    }
    
    public Hashtable getMSLogic() {
        return msLogic;
    }
    public void recalcReactionArrow() {
        // Raising grinvCC marks the cached edge points as stale, so the arrow is rebuilt from the
        // current atom positions.
        grinvCC++;
        setReactionArrow0();
    }
    
    protected void postClean() {
        contractExpandedSgroups();
        recalcReactionArrow();
    }
    
    /**
     * Regroups the components through the ReactionExtractor module.
     * 
     * @param morelink graph to be added, or null
     */
    private void rebuildStructures ( CGraph morelink )
    {
        // Regrouping is done by the module loaded by name. If it cannot be loaded, only the caches
        // below are dropped. When this reaction has no document, the super graph's document is
        // used, so superGraph must then be a MoleculeGraph.
        CallbackIface iface = (CallbackIface)MarvinModule.load("ReactionExtractor", null);
        if ( iface != null ) {
            iface.callback("init", this);
            MDocument document = theDocument;
            if ( theDocument == null )
                document = ((MoleculeGraph)superGraph).getDocument();
        
            if ( morelink != null ) iface.callback("setPieceToAdd", morelink);
            iface.callback("setDocument", document);
            iface.callback("extractReaction", null);
        }

        componentCenters = null; //no valid data available from now on
		grinvCC++; // the reaction object and all its contents have changed
    }
    
    
    public void rebuildStructures () {
        if ( isSingleStepReaction() )
            rebuildStructures0();
        else
            rebuildStructures( null );
    }
    
    public void rebuildStructures ( DPoint3[] da, int at) {
        CallbackIface iface = (CallbackIface)MarvinModule.load("ReactionExtractor", null);
        if ( iface != null ) {
            iface.callback("init", this);
            MDocument document = theDocument;
            if ( theDocument == null )
                document = ((MoleculeGraph)superGraph).getDocument();
        
        
            iface.callback("setArrowPosition", da);
            iface.callback("setArrowType", new Integer( at ));
            iface.callback("setDocument", document);
            iface.callback("extractReaction", null);

        }

        componentCenters = null; //no valid data available from now on
		grinvCC++; // the reaction object and all its contents have changed
    }


    /**
	 * Searches all structures to find one containing <code>n</code>.
	 * 
	 * @param n
	 *            node to be found
	 * @return the containing structure acting as MoleculeGraph (its subgraph)
	 *         or null if no such structure was found
	 */
    private Molecule whichComponentContains(CNode n, int whichType) {
	if (n == null)
	    return null;

	Molecule g;			// to avoid repetitions 


	for (int i = getComponentCount(whichType) - 1; i >= 0; i--) {
	    g = getComponent(whichType, i);


	    if (g.contains(n))
		return g;
	}

	return null;
    }
    
    private Molecule whichComponentContains (CNode n)
    {
        if ( isSingleStepReaction() ) {
            if (n == null || strucVectors == null)
                return null;
            Molecule g; // molecule ( fragment or selection containing n )
            for (int j = 0; j < strucVectors.length; j++) {
                g = whichComponentContains(n, j);
                if (g != null) {
                    return g;

                }
            }

            return null;
        }
        else {
            Molecule g = null;
            ArrayList allmol = getAllFragments();
            Iterator iter = allmol.iterator();
            while ( iter.hasNext() && g == null) {
                Molecule mol = (Molecule)iter.next();
                if (mol.contains( n )) {
                    g= mol;
                }
            }
            return g;
        }
    }

    /**
	 * Searches all structures to find one containing <code>n</code>, or
	 * where <code>n</code> is about to be entered.
	 * 
	 * @param n
	 *            node to be found
	 * @return the containing structure acting as MoleculeGraph, or null if no
	 *         such structure was found
	 */
    private Molecule whichComponentShouldContain(CNode n, int whichType) {
	if (n == null)
	    return null;

	Molecule g;
	int i;			

	g = whichComponentContains(n, whichType);
	if (g != null)
	    return g;

	// A node not yet in any component goes to the component of one of its neighbours, so a new
	// atom bonded to existing atoms joins their molecule.
	for (i = n.getEdgeCount() - 1; i >= 0; i--) {
	    if ((g = whichComponentContains(n.getLigand(i), whichType)) != null)
		return g;
	}

	return null;
    }


    /**
	 * Searches all structures to find one containing <code>n</code>, or
	 * where <code>n</code> is about to be entered.
	 * 
	 * @param n
	 *            node to be found
	 * @return containing structure acting as MoleculeGraph or null if no such
	 *         structure was found
	 */
    private Molecule whichComponentShouldContain (CNode n)
    {
		if (n == null || strucVectors == null)
			return null;
		
		Molecule g;
	    for (int j = 0; j < strucVectors.length; j++) {
	    	g = whichComponentShouldContain (n, j);
			if (g != null)
				return g;
		}
		
		return null;
    }

    /**
     * Returns the component that any node of gr, or a neighbour of one, already belongs to; the
     * first node found decides.
     */
    private Molecule whichComponentShouldContain (final CGraph gr, final int whichType)
    {
		if (gr != null) {
			Molecule g;
				
			for(int i = 0; i < gr.getNodeCount(); ++i) {
				if((g = whichComponentShouldContain (gr.getNode(i), whichType)) != null) {
					return g;
				}
			}
		}
		return null;
     }

    private Molecule whichComponentShouldContain (final CGraph gr)
    {
		if (gr == null || strucVectors == null)
			return null;
		
		Molecule g;
	    for (int j = 0; j < strucVectors.length; j++) {
	    	g = whichComponentShouldContain (gr, j);
			if (g != null)
				return g;
		}
		
		return null;
    }
    
    /**
	 * Returns the average location of all atoms in the specified components
     * array (at the moment).
     * 
     * @param whichArr index of <code>REACTANTS</code>, <code>PRODUCTS</code> or
     * <code>AGENTS</code> component array.
     * @return reactant|product|agent array center or null.
	 */
    private DPoint3 calcCenter(int whichArr) {
	// A plain average over all atoms of every component of the type, not weighted per component.
	if (strucVectors == null) {
	    return null;
	}
	List one = strucVectors[whichArr];

	if (one == null || one.size() == 0) {
	    return null;
	}
	else {
	    DPoint3 rccenter = new DPoint3(0, 0, 0);
	    Molecule em;
	    int m = 0;

	    for (int j = one.size() - 1; j >= 0; j--)
	        for (int i = (em = (Molecule)one.get(j)).getAtomCount() - 1;
			i >= 0;
			i--)
		{
		    MolAtom at = em.getAtom(i);

		    rccenter.x += at.getX();
		    rccenter.y += at.getY();
		    rccenter.z += at.getZ();
		    ++m;
		}

	    rccenter.x /= m;
	    rccenter.y /= m;
	    rccenter.z /= m;

	    return rccenter;
	}
    }

    /**
     * The extent (maximum minus minimum) of x or y over all atoms of the type; 0 when there are
     * none.
     */
    private double calcSize(int whichArr, boolean doX) 
    {
	if (strucVectors == null) {
	    return 0.0f;
	}

	double min = 0.0, max = 0.0;
	List one = strucVectors[whichArr];

	if (one == null)
	    return 0.0f;
	
	int m = 0;
	for (int j = one.size() - 1; j >= 0; j--)
		    for (int i = ((Molecule)one.get(j)).getAtomCount() - 1;
		i >= 0;
		                                        i--) {
		    MolAtom at = ((Molecule)one.get(j)).getAtom(i);

		    double coor;

		    if (doX)
			coor = at.getX();
		    else
			coor = at.getY();

		    if (m == 0) { // first atom
			m++;
			min = max = coor;
		    }
		    if (coor > max)
			max = coor;

		    if (coor < min)
			min = coor;
		}

	return (max - min);
    }
    
    private double calcXSize(int whichArr) { return calcSize(whichArr, true); }
    private double calcYSize(int whichArr) { return calcSize(whichArr, false); }

    /**
     * Values for a type without components: reactants sit at 0 and products at 1 along the line.
     * Agents span 0 to 1, giving 1 for the maximum (sg 1) and 0 for the minimum.
     */
    private double defval(int whichArr, double sg) {
	double rval = 0;

	if (whichArr == PRODUCTS)
	    rval = 1;
	else if (whichArr == AGENTS && sg == 1)
	    rval = 1;

	return rval;
    }

    /*
     * Returns the largest of the sg-signed projections of the component
     * atoms onto the from-to direction (in units of its length), multiplied by sg.
     */
    private double calcUMaxOrMin(DPoint3 from, DPoint3 to, int whichArr, double sg) {
	// With no components of this type, defval supplies the value instead.
	if (strucVectors == null
		|| (strucVectors[whichArr] == null)
		|| (strucVectors[whichArr].size() == 0)) {
	    return defval(whichArr, sg);
	}

	// With sg 1 the result is the largest projection of any atom. With sg -1 the largest negated
	// projection is negated back, which gives the smallest. Example: projections 0.1 and 0.3 give
	// 0.3 for sg 1 and 0.1 for sg -1.
	double carrx = (to.x - from.x);
	double carry = (to.y - from.y);
	double carrz = (to.z - from.z);
	double ilen = carrx * carrx + carry * carry + carrz * carrz;
	double rmax = 0D, cval;

	// A zero-length center line returns 0 before the division below could divide by zero.
	if (ilen == 0)
	    return 0;

	// The direction is divided by the squared length, as in determineArrowDistance, so projections
	// are in units of the center distance.
	carrx /= ilen;
	carry /= ilen;
	carrz /= ilen;

	Molecule em;
	int m = 0;

	for (int j = strucVectors[whichArr].size() - 1; j >= 0; j--)
	    for (int i = (em = (Molecule)strucVectors[whichArr].get(j)).getAtomCount() - 1;
		i >= 0;
		i--) {
		MolAtom at = em.getAtom(i);

		cval = sg * (carrx * (at.getX() - from.x) + carry * (at.getY() - from.y) + carrz * (at.getZ() - from.z));
		if (m == 0 || cval > rmax)
		    rmax = cval;
		m++;
	    }

	return rmax * sg;
    }

    /**
     * Places both arrow ends on the line from the reactant center to the product center. The
     * results are cached in the edge point fields and stamped with grinvCC, so getReactantsEdge
     * and getProductsEdge recompute only after a change.
     */
    private void recalcReactionEdgePoints()
    {
		double ru = 0.0, ty = 0.0;
		double tu = 1.0;
		DPoint3 reactrcenter = calcCenter(REACTANTS);
		DPoint3 prodrcenter = calcCenter(PRODUCTS);
		DPoint3 agenrcenter = calcCenter(AGENTS);
		double pv, mv;
		
		// With no components the centers go to -ODIST and ODIST on the x axis. The calcUMaxOrMin
		// defaults then give ru 0.25 and ty 0.75, so the arrow runs from -3.85 to 3.85.
		if (reactrcenter == null && prodrcenter == null) {
			if (agenrcenter == null) {
				reactrcenter = new DPoint3(- ODIST, 0.0, .0);
				prodrcenter = new DPoint3(ODIST, 0.0, .0);
			}
			else {
				// only agents are present
				pv = calcXSize (AGENTS);
				// With only agents, the missing centers are put 0.7 of the agents' width to each
				// side, both moved by -0.7 of their height in y.
				mv = calcYSize (AGENTS);
				reactrcenter = new DPoint3 (agenrcenter.x - 0.7 * pv, agenrcenter.y - 0.7 * mv, agenrcenter.z);
				prodrcenter = new DPoint3 (agenrcenter.x + 0.7 * pv, agenrcenter.y - 0.7 * mv, agenrcenter.z);
			}
		} // ends if NULL no reactants and products
		else {
			// A missing side is mirrored: the reactant center goes 2*pv before the products, where
			// pv is the product width or the agent-to-product offset. Example: products centered
			// at x = 10 with width 4 put the reactants at x = 2. Missing products mirror this
			// after the reactants.
			if (reactrcenter == null) {
				if ( agenrcenter == null) {
					pv = calcXSize (PRODUCTS);
				}
				else {
					pv = prodrcenter.x - agenrcenter.x;				 
				}
				reactrcenter = new DPoint3 (prodrcenter.x - 2 * pv, prodrcenter.y, prodrcenter.z);
			}
			else if (prodrcenter == null) {
				if (agenrcenter == null) {
					pv = calcXSize (REACTANTS);
				}
				else {
					pv = agenrcenter.x - reactrcenter.x;				 
				}
				prodrcenter = new DPoint3(reactrcenter.x + 2 * pv, reactrcenter.y, reactrcenter.z);
			} // ends if NULL reactants or products
		}
		// pv is the farthest reactant atom along the line and mv the nearest product atom; ru and
		// ty are the nearest and farthest agent atoms. All are in units of the center-to-center
		// distance.
		pv = calcUMaxOrMin(reactrcenter, prodrcenter, REACTANTS, 1);
		mv = calcUMaxOrMin(reactrcenter, prodrcenter, PRODUCTS, -1);
		ru = calcUMaxOrMin(reactrcenter, prodrcenter, AGENTS, -1);
		ty = calcUMaxOrMin(reactrcenter, prodrcenter, AGENTS, 1);
		// Overlapping reactants and products are swapped so that pv is never past mv.
		if (mv < pv) {
			double t = pv;
			
			pv = mv;
			mv = t;
		}
		
		// With agents, each arrow end lies midway between the reactants' edge and the agents' near
		// side, and between the agents' far side and the products' edge.
		if (agenrcenter != null) {
			ru = 0.5 * (pv + ru);
			ty = 0.5 * (mv + ty);
		}
		else { // just products and reactants
			// Without agents the gap is split into quarters. Example: pv 0.3 and mv 0.7 give ru
			// 0.4 and ty 0.6.
			ru = 0.75 * pv + 0.25 * mv;
			ty = 0.25 * pv + 0.75 * mv;
		}
		reactantsEdgePoint.x = reactrcenter.x + (prodrcenter.x - reactrcenter.x) * ru;
		reactantsEdgePoint.y = reactrcenter.y + (prodrcenter.y - reactrcenter.y) * ru;
		reactantsEdgePoint.z = reactrcenter.z + (prodrcenter.z - reactrcenter.z) * ru;
		productsEdgePoint.x = reactrcenter.x + (prodrcenter.x - reactrcenter.x) * ty;
		productsEdgePoint.y = reactrcenter.y + (prodrcenter.y - reactrcenter.y) * ty;
		productsEdgePoint.z = reactrcenter.z + (prodrcenter.z - reactrcenter.z) * ty;
		// Component centers are rebuilt together with the edge points, so getCenter relies on the
		// same grinvCC stamp.
		recalcComponentCenters();
		reactionEdgePointsGrinvCC = grinvCC;
    }


    /**
     * One row per type, sized to its current count; types without components get zero-length rows.
     */
    private void recalcComponentCenters()
    {
    	componentCenters = new DPoint3[3][];
    	
    	DPoint3[] points;
    	
    	for (int i = 0; i < componentCenters.length; i++) {
    		points = new DPoint3[getComponentCount (i)];
    		componentCenters[i] = points;
    	
    		for (int j = 0; j < points.length; j++) 
    			points[j] = getComponent (i, j).calcCenter ();
    	}
    }
    
    
    private DPoint3 getReactantsEdge() {
		if (grinvCC != reactionEdgePointsGrinvCC) {
		    recalcReactionEdgePoints(); 
		}
		
	 	return new DPoint3(reactantsEdgePoint);
    }
    
    private DPoint3 getProductsEdge() {
		if (grinvCC != reactionEdgePointsGrinvCC) {
	    	recalcReactionEdgePoints();
		}
		
		return new DPoint3(productsEdgePoint);
    }


    /**
     * Projects the point onto the arrow in units of arrow length: 0 at the start, 1 at the end,
     * negative before the start. Dividing the direction by its squared length, not its length,
     * gives that scale. Example: arrow (0,0,0)->(2,0,0) and point x = 3 give 3*2/4 = 1.5. A
     * zero-length arrow puts every point at 0.
     */
    public static double determineArrowDistance(
			double x, double y, 
			double z, DPoint3[] arrow)
	{
		double ux = (double)arrow[1].x - (double)arrow[0].x;
		double uy = (double)arrow[1].y - (double)arrow[0].y;
		double uz = (double)arrow[1].z - (double)arrow[0].z;
		double ilen = ux * ux + uy * uy + uz * uz;
	
		if(ilen == 0.0) {
			return 0.0;
		}
	
		ux = ux / ilen;
		uy = uy / ilen;
		uz = uz / ilen;
	
		double dist = ux * (x - arrow[0].x) + uy * (y - arrow[0].y) +
					  uz * (z - arrow[0].z);
	
		return dist;
	}
		
	public static int determineType (
		double x, double y, double z, 
		DPoint3[] arrow)
	{
		double dist = determineArrowDistance (x, y, z, arrow);

		// Boundaries: exactly 0 counts as a reactant and exactly 1 as a product; agents lie
		// strictly between.
		return (dist <= 0.0)
			? REACTANTS
			: (dist < 1.0)
			? AGENTS
			: PRODUCTS;
	}
	
	
		
	/**
	 * Needs an arrow or a nonempty reaction, since getReactionArrow otherwise returns null.
	 */
	public int determineType (double x, double y, double z)
	{
		return determineType (x, y, z, getReactionArrow ());
	}
	

	/**
	 * List membership wins; only a molecule in no list is classified by the position of its
	 * center.
	 */
	private int determineType (Molecule mol)
	{
		List mols;
		if (strucVectors != null)
			for (int j = 0; j < strucVectors.length; j++)
				if ((mols = strucVectors [j]) != null)
					for (int i = mols.size () - 1; i >= 0; i--)
						if (mols.get (i) == mol)
							return j;
		
		DPoint3 p = mol.calcCenter ();
		return determineType (p.x, p.y, p.z);
	}

	
    /**
     * The type comes from mol's center measured against the given arrow, not the stored one.
     */
    private void addComponent(final Molecule mol,
				final DPoint3[] arrow)
		throws IllegalArgumentException
	{
    	DPoint3 p = mol.calcCenter ();
        addComponent (mol, determineType (p.x, p.y, p.z, arrow));
    }
    
    /**
     * Adds the component to the reaction.
     * <p>
     * <em>Caution:</em> if an existing component shares atoms with the new one,
     * the new molecule is fused into it. To add it as a separate component, use
     * {@link #addComponent(Molecule, int, boolean)} with the third parameter set to true. 
     * @param mol
     * 		The new reaction component molecule to be added.
     * @param type
     * 		The component type, that is the intended role of the molecule in the reaction.
     * @throws IllegalArgumentException if the molecule cannot be a reaction component.
     */    
    public void addComponent (Molecule mol, int type) throws IllegalArgumentException
    {
    	addComponent (mol, type, false);
    }

    public void addComponent(Molecule mol, int type, final boolean duptest)
		throws IllegalArgumentException
	{
		// Molecules that refuse to be components are rejected. An RxnMolecule always refuses, so
		// reactions are never nested.
		if (!mol.canBeReactionComponent ())
			throw new IllegalArgumentException
				("Addition of " + mol + " to a reaction is illegal.");
		
	
		mol.superGraph = superGraph;
	    mol.parentGraph = this;
	    mol.setLocation(getLocation());
	
	    // Lists are created lazily, only for the type being added.
	    if (strucVectors == null)
	    	strucVectors = new ArrayList [TYPE_COUNT];
	    List compvec = strucVectors[type];
	
	    if (compvec == null)
	    	compvec = strucVectors[type] = new ArrayList ();
	    
	    {
	    	Molecule wholemol = null;
	    	
		    // A same-type component holding one of mol's atoms, or a neighbour of one, means mol
		    // overlaps existing structure. mol's atoms and bonds are then taken out of every other
		    // component, so one atom never sits in two components, for example a reactant entered
		    // again as a product. With duptest the overlap is still cleared, but mol is kept as a
		    // separate component.
		    if ((wholemol = whichComponentShouldContain (mol, type)) != null) {
		    	// avoid fusing into the existing molecule
				if(duptest) wholemol = null;
		    
		    	//Remove duplication e.g. reactant entered as product
		    	List othervec;
		    	for (int j = 0; j < strucVectors.length; j++)
		    		if ((othervec = strucVectors [j]) != null)
		    			for (int i = othervec.size () - 1; i >= 0; i--) {
		    				
		    				CGraph gr = (CGraph)othervec.get(i);
		    				if(gr != wholemol) {
		    					for(int ei = mol.getEdgeCount()-1; ei >= 0; --ei) {
		    						gr.removeEdge(mol.getEdge(ei), 0);
		    					}
		    					for(int ni = mol.getNodeCount()-1; ni >= 0; --ni) {
		    						gr.removeNode(mol.getNode(ni), 0);
		    					}
		    					// The removal calls may have changed the list, so an emptied
		    					// component is dropped only if it is still at position i.
		    					if(gr.isEmpty() && i < othervec.size() && gr==othervec.get(i)) {
		    						othervec.remove(i);
		    					}
		    				}
		    			}
		    }
	    
		    // A standalone mol is made the owner of its nodes and edges, with local indices,
		    // before it is listed.
		    if(wholemol == null) {
				for(int i = mol.getNodeCount() - 1; i >= 0; --i) {
		    		final CNode nd = mol.getNode(i);
		    		nd.parentGraph = mol;
		    		nd.index = i;	
		    	}
				
		    	for(int i = mol.getEdgeCount() - 1; i >= 0; --i) {
		    		final CEdge ed = mol.getEdge(i);
		    		ed.setParent(mol);
		    		ed.setIndex(i);
		    	}
		    	compvec.add(mol);
		    }
		    else wholemol.fuse(mol);
	    }
	
	    // Both paths end by registering S-groups and resetting the connection table, since atoms
	    // have changed owner.
	    addSgroupsOf(mol);
		resetCtab();
	}

    /** 
     * Removes a component from the reaction and returns a reference to the removed component. 
     * @param type 
     * 		The component type that identifies the group the component belongs to.
     * @param index
     * 		The index of the component that should be removed.
     * @return
     * The component that is removed.
     */
    public Molecule removeComponent (int type, int index) 
	{
    	// c is taken out of its list and unparented before its atoms leave this graph; the caller
    	// gets the same instance back.
    	Molecule c = getComponent (type, index);
    	strucVectors [type & TYPE_MASK].remove (index);
    	c.parentGraph = null;
    	for (int i = c.getAtomCount() - 1; i >= 0; i--)
    		removeNode (c.getAtom (i));
    	return c;
    }

    public void clearForImport (String env)
    {
	super.clearForImport(env);
	
	if (strucVectors != null)
	    for (int i = 0; i < strucVectors.length; i++)
		/*
		 * strucVectors[i] == null is possible
		 */
		if (strucVectors[i] != null)
		    strucVectors[i].clear();

	// Caches return to their initial state, and the -1 stamps force recomputation on next use. The
	// lists are emptied but kept.
	reactantsEdgePoint.x = reactantsEdgePoint.y = reactantsEdgePoint.z = 0;
	productsEdgePoint.x =  productsEdgePoint.y =  productsEdgePoint.z = 0;
    componentCenters = null;
	reactionEdgePointsGrinvCC = -1;
	reactionCompleteGrinvCC = -1;
    itsArrow = null;
    arrowType = 0;
    }

    /**
     * Provides the reaction data dimension to be set to the specified dimension.
     * <p>
     * Caution: this function recursively sets the dimension for all reaction components
     * in their actual state (that is all molecule dimensions are tied).
     * <p>
     * See also {@link Molecule#setDim(int dim)}
     * 
     * @param dim
     *				the new data dimension to be set.
     */
    public void setDim ( int dim )
    {
    // & binds tighter than |, so the low two bits of flags are replaced by those of dim. Example:
    // flags 0b1101 and dim 2 give 0b1110. Every component gets the same dimension.
    flags = flags & ~3 | dim & 3;
    for(int j = 0; j < TYPE_COUNT; ++j) {
        for(int i = 0; i < getComponentCount(j); ++i) {
    	    getComponent(j, i).setDim(dim);
    	}
        }
    }

    public void setAbsStereo(boolean as)
	{
		super.setAbsStereo(as);
	    for(int j = 0; j < TYPE_COUNT; ++j) {
    	    for(int i = 0; i < getComponentCount(j); ++i) {
    	    	getComponent(j, i).setAbsStereo(as);
    	    }
        }	
	} 
    
    
    
    // overridden class methods

    public Vector getNodeVector() {
        return getGraphUnion().getNodeVector();
    }

    public Vector getEdgeVector() {
        return getGraphUnion().getEdgeVector();
    }

    public int getNodeCount() {
        return getGraphUnion().getNodeCount();
    }

    public CNode getNode(int i) {
        return getGraphUnion().getNode(i);
    }

    /**
     * The index runs across all components in reactant, product, agent order. Example: with
     * reactants of 5 and 3 atoms, index 6 is node 1 of the second reactant.
     */
    public void setNode(int i, CNode N) {
        int rest = i;

        for (int t = 0; t < TYPE_COUNT; t++) {
            int ncount = getComponentCount(t);
            for (int c = 0; c < ncount; c++) {
                Molecule tmol = getComponent(t, c);
                int ncc = tmol.getNodeCount();
                if (rest < ncc) {
                    tmol.setNode(rest, N);
                    return;
                }
                rest -= ncc;
            }
        } // for t < TYPE_COUNT
        throw new ArrayIndexOutOfBoundsException("Invalid node index "+i);
    }


    public int[][] getCtab() {
        return getGraphUnion().getCtab();
    }

    public int[][] getBtab() {
        return getGraphUnion().getBtab();
    }

    public int[][] createCHtab() {
        return getGraphUnion().createCHtab();
    }

    public int[][] createBHtab() {
        return getGraphUnion().createBHtab();
    }

    public int getGrinv(int[] gr) {
        return getGraphUnion().getGrinv(gr);
    }
    protected int[] getGrinv() {
        return getGraphUnion().getGrinv();
    }

    public boolean contains(CNode N) {
	for (int j = 0; j < TYPE_COUNT; j++) {
	    int k = getComponentCount(j);
	    for (int i = 0; i < k; i++) {
		if (getComponent(j, i).contains(N))
		    return true;
	    }
	}

	return false;
    }

    public boolean contains(CEdge E) {
	for (int j = 0; j < TYPE_COUNT; j++) {
	    int k = getComponentCount(j);
	    for (int i = 0; i < k; i++) {
		if (getComponent(j, i).contains(E))
		    return true;
	    }
	}

	return false;
    }
    
    public boolean hasAtomSet()
    {
    	for (int j = 0; j < TYPE_COUNT; j++)
    		for (int i = 0; i < getComponentCount (j); i++)
    			if (getComponent (j, i).hasAtomSet ())
    				return true;
    	
    	return false;
    }
        
    public boolean hasBondSet()
    {
    	for (int j = 0; j < TYPE_COUNT; j++)
    		for (int i = 0; i < getComponentCount (j); i++)
    			if (getComponent (j, i).hasBondSet ())
    				return true;
    	
    	return false;
    }
    

    /**
     * The inverse of that global numbering: the node counts of earlier components plus the local
     * index. A node whose parent is not a component gives -1.
     */
    public int indexOf(CNode n) {
	int base = 0;
	CGraph parent = n.getParent();

	for (int t1 = 0; t1 < TYPE_COUNT; t1++) {
	    int k = getComponentCount(t1);

	    for (int i = 0; i < k; i++) {
		Molecule m = getComponent(t1, i);

		if (m == parent) {
		    int which = m.indexOf(n);

		    if (which >= 0)
			which += base;

		    return which;
		}
		else {
		    base += m.getNodeCount();
		}

	    } // for i < k
		
	} // for t1 < TYPE_COUNT

	return -1;
    }

    public int indexOf(CEdge e) {
	int base = 0;
	CGraph parent = e.getParent();

	for (int t1 = 0; t1 < TYPE_COUNT; t1++) {
	    int k = getComponentCount(t1);

	    for (int i = 0; i < k; i++) {
		Molecule m = getComponent(t1, i);

		if (m == parent) {
		    int which = m.indexOf(e);

		    if (which >= 0)
			which += base;

		    return which;
		}
		else {
		    base += m.getEdgeCount();
		}

	    } // for i < k
		
	} // for t1 < TYPE_COUNT

	return -1;
    }

    public void add(CNode N) {
	Molecule tmol = whichComponentShouldContain(N);

	if (tmol == null) {
	    // N must be a MolAtom. A node with no neighbour in any component starts a new component,
	    // typed by its position along the arrow.
	    tmol = new Molecule(this, 32, 32);
	    MolAtom atom = (MolAtom)N;
	    
	    addComponent(tmol, determineType(atom.getX(), atom.getY(), atom.getZ()));
	}

	tmol.add(N);
    }

    public int getEdgeCount() {
	return getGraphUnion().getEdgeCount();
    }

    public CEdge getEdge(int i) {
	return getGraphUnion().getEdge(i);
    }

    /**
     * The edge index spans components in reactant, product, agent order, as in setNode.
     */
    public void setEdge(int i, CEdge E) {
        int rest = i;

        for (int t = 0; t < TYPE_COUNT; t++) {
            int ncount = getComponentCount(t);
            for (int c = 0; c < ncount; c++) {
                Molecule tmol = getComponent(t, c);
                int ncc = tmol.getEdgeCount();
                if (rest < ncc) {
                    tmol.setEdge(rest, E);
                    return;
                }
                rest -= ncc;
            }
        } // for t < TYPE_COUNT
        throw new ArrayIndexOutOfBoundsException("Invalid edge index "+i);
    }

    public void replaceEdge(CEdge e, CEdge nwe) {
	for (int j = 0; j < TYPE_COUNT; j++) {
	    int k = getComponentCount(j);

	    for (int i = 0; i < k; i++) {
		getComponent(j, i).replaceEdge(e, nwe);
	    }

	}
    }

    public void add(CEdge E) {
	MolAtom na1, na2;
	Molecule smol;
	CGraph emol;

	na1 = (MolAtom)E.getNode1();
	na2 = (MolAtom)E.getNode2();

	smol = whichComponentContains(na1);
	emol = whichComponentContains(na2);

	// A bond joining two components fuses them: emol is merged into smol and dropped from
	// whichever list held it.
	if (smol != null && emol != null && smol != emol) { // fusioning
	    smol.fuse0(emol);
	    smol.add(E);
	    if (strucVectors != null) {
		for (int j = 0; j < strucVectors.length; j++) {
		    if (strucVectors[j] != null)
			strucVectors[j].remove(emol);
		}
	    }
	}
	else {
	    CGraph cmol = smol != null ? smol : emol;
	    // If neither end belongs to a component, the bond is not added.
	    if (cmol != null) { //smol == emol != null
		cmol.add(E);
	    }
	}
    }

	/**
	 * When a product or a reactant node is deleted, the containing
	 * components list must be checked too.
	 * 
	 * @param N
	 *            the deleted node
	 * @param type
         *            removal flags
	 */
    public void removeNode(CNode N, int type) {
	/*
	 * Which arm is the removed node in?
	 */
	if (strucVectors == null) {
	    return;
	}

	// Components are walked from the end, so removing the current one does not shift those still
	// to be visited.
	for (int i = 0; i < strucVectors.length; i++) {
	    List tvec = strucVectors[i];

	    if (tvec != null) {
		for(int j=tvec.size()-1; j>=0; --j){
		    MoleculeGraph mol = (MoleculeGraph)tvec.get(j);
		    
		    mol.removeNode(N, type);
		    // If the component is no longer at j, the list changed during removal and the walk
		    // stops there.
		    if(j<tvec.size() && mol==tvec.get(j)) {
			// With removal flag 0x20, a component that has no atoms but still has properties is
			// kept.
			if((type&0x20)!=0) {
			    // check for property as well
			    if(mol.getNodeCount()==0 && mol.properties().size()==0)
				tvec.remove(j);
			}
			else if(mol.isEmpty()) {
			    tvec.remove(j);
			}
			resetCtab();
		    }
		    else {
			resetCtab();
			return;
		    }
		}
	    } // if tvec != null
	} // for all list types
    }

    /**
	 * Removes the node with the specified index from its component.
	 * 
	 * @param ndx
	 *            index spanning across all subcomponents
	 * @param type
	 *            removal flags
	 */
    public void removeNode(int ndx, int type) {
	/*
	 * Which arm is the removed node in?
	 */
	int rest = ndx;

	// Uses the same global numbering as setNode.
	for (int tg = 0; tg < TYPE_COUNT; tg++) {
	    int ncount = getComponentCount(tg);
	    List tvec = (strucVectors != null) ? strucVectors[tg] : null;
	    for (int c = 0; c < ncount; c++) {
		Molecule tmol = getComponent (tg, c);
		int nc = tmol.getNodeCount();

		if (rest < nc) {
		    tmol.removeNode(rest, type);
		    if (c<tvec.size() && tmol == tvec.get(c)) {
			if((type&0x20)!=0) {
			    // check for property as well
			    if(tmol.getNodeCount()==0 && tmol.properties().size()==0)
				tvec.remove(c);
			}
			else if(tmol.isEmpty()) {
			    tvec.remove(c);
			}
		    }
		    resetCtab();
		    return;
		}
		rest -= nc;
	    }
	}
	throw new ArrayIndexOutOfBoundsException("Invalid node index "+ndx);
    }

    protected void removeEdge(CEdge E, int type) {
	if (strucVectors == null)
	    return;

	for (int i = 0; i < strucVectors.length; i++) {
	    List tvec = strucVectors[i];

	    if (tvec != null) {
		for(int j=0; j<tvec.size(); ++j){
		    ((CGraph)tvec.get(j)).removeEdge(E, type);
		    resetCtab();
		}
	    } // if tvec != null
	} // for all list types
    }

    /**
     * Uses the same global numbering as setEdge; unlike removeNode(int), components left empty are
     * kept.
     */
    protected void removeEdge(int ndx, int type) {
	/*
	 * Which arm is the removed edge in?
	 */
	int rest = ndx;

	for (int tg = 0; tg < TYPE_COUNT; tg++) {
	    int ncount = getComponentCount(tg);
	    for (int c = 0; c < ncount; c++) {
		Molecule tmol = getComponent(tg, c);
		int nc = tmol.getEdgeCount();

		if (rest < nc) {
		    tmol.removeEdge(rest, type);
		    resetCtab();
		    return;
		}
		rest -= nc;
	    }
	}
	throw new ArrayIndexOutOfBoundsException("Invalid edge index "+ndx);
    }

    public void removeAllEdges() {
	if (strucVectors == null)
	    return;

	for (int i = 0; i < strucVectors.length; i++) {
	    List tvec = strucVectors[i];

	    if (tvec != null) {
		for(int j=0; j<tvec.size(); ++j){
		    ((CGraph)tvec.get(j)).removeAllEdges();
		}
	    } // if tvec != null
	} // for all list types
    }

    public void removeAll() {
	super.removeAll();
    if (strucVectors != null) {
	for (int i = 0; i < strucVectors.length; i++) {
	    List tvec = strucVectors[i];

	    if (tvec != null) {
		for(int j=0; j<tvec.size(); ++j){
		    ((CGraph)tvec.get(j)).removeAll();
		}
		tvec.clear();
	    } // if tvec != null
	} // for all list types
    }
        
        if ( !isSingleStepReaction() ) {
            ArrayList allrs = getReactionSteps();
            for ( int i =0; i < allrs.size(); i++ ) {
                RxnMolecule rm = (RxnMolecule)allrs.get(i);
                rm.removeAll();
            }
            msLogic.clear();
            msLogic = null;
        }
    }

    protected boolean isRealNodeParent() {
	return false;
    }

    public void regenEdges() {
    if (strucVectors == null)
	    return;

	for (int i = 0; i < strucVectors.length; i++) {
	    List tvec = strucVectors[i];

	    if (tvec != null) {
		for(int j=0; j<tvec.size(); ++j){
		    ((CGraph)tvec.get(j)).regenEdges();
		}
	    } // if tvec != null
	} // for all list types
    }

    public void sortEdgesAccordingTo(CEdge[] na) {
    if (strucVectors == null)
	    return;

	for (int i = 0; i < strucVectors.length; i++) {
	    List tvec = strucVectors[i];

	    if (tvec != null) {
		for(int j=0; j<tvec.size(); ++j){
		    ((CGraph)tvec.get(j)).sortEdgesAccordingTo(na);
		}
	    } // if tvec != null
	} // for all list types
    }

    public void setLocation(DPoint3 p) {
	super.setLocation(p);

	if(strucVectors == null)
	    return;

	for (int i = 0; i < strucVectors.length; i++) {
	    List tvec = strucVectors[i];

	    if (tvec != null) {
		for(int j=0; j<tvec.size(); ++j){
		    Molecule mol = (Molecule)tvec.get(j);
		    mol.setLocation (p);
		}
	    } // if tvec != null
	} // for all list types
    }

    /**
	 * Node a will remain, node b will be deleted and all links changing their
	 * endpoint accordingly.
	 */
    public void mergeNodes(final CNode a, final CNode b) {
        int rtype = -1;
        Molecule mol = whichComponentContains( a );
        if ( mol == null ) mol= whichComponentContains( b );
	    // One of a and b must already belong to a component.
	    mol.mergeNodes(a, b);

        if ( isSingleStepReaction() ) {
            if (a != b) {
                removeNode(b);
                /*
                 * Fix the new structure in atoms
                 */
                rtype = determineType(mol);
                // All bonds are captured before fixComponent moves a's fragment into a new
                // component. Bonds touching that component that did not move with it are added
                // back.
                SelectionMolecule sel = new SelectionMolecule();
                fillSelectionMolecule(sel);

                MolAtom atom1;
                MolAtom atom2;
                MolBond bond;
                fixComponent(a, rtype);
                mol = whichComponentContains(a);
                for (int i = 0; i < sel.getBondCount(); i++) {
                    bond = sel.getBond(i);
                    atom1 = bond.getAtom1();
                    atom2 = bond.getAtom2();
                    if ((mol.contains(atom1) || mol.contains(atom2)) && !mol.contains(bond)) {
                        mol.add(bond);
                    }
                }
                // The list for rtype is then re-sorted by position along the arrow.
                fixOrder(rtype);
            }
        } else
            updateComponentRoles();

    }

    public void fuse(CGraph gr, boolean union) {
        fuse0(((MoleculeGraph)gr).getGraphUnion(), union);
    }

    protected void fuse0(CGraph g, boolean union) {
	// An empty graph changes nothing.
	if (g.isEmpty())
	    return;

	if(g instanceof MoleculeGraph) {
	    updateDim ((MoleculeGraph)g);
	}

	int rtype = -1;
	// g joins the component that already holds, or neighbours, one of its nodes; otherwise it
	// becomes a new component typed by its center.
	Molecule tmol = whichComponentShouldContain(g);
	
	if (tmol == null) { 

            if ( isSingleStepReaction() ) {

                    tmol = new Molecule(this, g.getNodeCount(), g.getEdgeCount());
                DPoint3 p = ((MoleculeGraph)g).calcCenter ();
                    rtype = determineType (p.x, p.y, p.z);
                    
                tmol.fuse0(g, union);
                    
                if (strucVectors == null)
                    strucVectors = new ArrayList [TYPE_COUNT];
                List compvec = strucVectors[rtype];
                
                if (compvec == null)
                    compvec = strucVectors[rtype] = new ArrayList ();
                compvec.add(tmol);
    				// grinvCC is raised here because this path adds to the list directly, without
    				// addComponent.
    				grinvCC++;
            } else {
                rebuildStructures( g );
    }
	}
	else {
	    tmol.fuse0(g, union);

        rtype = determineType (tmol);
        // The fragment holding the fused component's first node is re-added under the type found
        // above.
        fixComponent(tmol.getNode(0), rtype);
    }

        if ( isSingleStepReaction() ) fixOrder(rtype);


	if(g instanceof Molecule) {
	    addSgroupsOf((Molecule)g);
	}
    }
    
    public void setSgroupParent (MolAtom atom, Sgroup sg, boolean keepOtherGroups)
    {
    	Molecule cont = whichComponentContains (atom);
    	if (cont == null)
    		throw new IllegalArgumentException
    			("Neither reactants, nor products or agents contain atom " + atom);
    	
    	cont.setSgroupParent (atom, sg, keepOtherGroups);
    }

    public void clonecopy(CGraph graph) {
	if(graph instanceof RxnMolecule)
	{
	    RxnMolecule copy = (RxnMolecule)graph;
        // The superclass copies no S-groups here; they are cloned per component below through
        // addSgroupClones.
        super.clonecopyWithoutSgroups(copy);
        copy.removeAllSgroups();
        copy.reactantsEdgePoint = new DPoint3( reactantsEdgePoint );
        copy.productsEdgePoint = new DPoint3( productsEdgePoint );
            copy.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
        copy.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
        // Centers are left to be recomputed from the copy's own components.
        copy.componentCenters = null;

        if ( !isSingleStepReaction() ) {
            copy.msLogic = new Hashtable();
            // Each fragment is cloned once, and steps refer to the clones by the fragment's
            // position. A fragment shared by two steps therefore stays shared in the copy.
            ArrayList allmol = getAllFragments();
            ArrayList allcl = new ArrayList();
            for ( int i = 0; i < allmol.size(); i++ ) {
                Molecule m = (Molecule)allmol.get(i);
                allcl.add( m.clone() );
            }
            Enumeration arrows = msLogic.keys();
            while ( arrows.hasMoreElements() ) {
                Object ork = arrows.nextElement();
                RxnMolecule rm2 = (RxnMolecule)msLogic.get( ork );
                RxnMolecule rn = new RxnMolecule();
                for ( int j = 0; j < allmol.size(); j++ ) {
                    Molecule m = (Molecule)allmol.get(j);
                    int type = rm2.getComponentType( rm2.getComponentID( m ) );
                    if ( type >= 0 )
                        rn.addComponent( (Molecule)allcl.get( allmol.indexOf( m) ), type );
                }
                
                MObject obj;
                if ( rm2.itsArrow == null) {
                    rn.setReactionArrow0();
                    obj = rn.itsArrow ;
                } else {
                    rn.itsArrow = (MPolyline)rm2.itsArrow.clone();
                    obj = rn.itsArrow ;
                }
                rn.setReactionArrowType( rm2.getReactionArrowType() );

                copy.msLogic.put( obj, rn );
            }
            copy.updateComponentRoles();
        } else { /* single step reaction */
            copy.msLogic = null;
            if ( itsArrow == null)
                copy.itsArrow = null;
            else
                copy.itsArrow = (MPolyline) itsArrow.clone();
            copy.arrowType = arrowType;
        }
        if ( isSingleStepReaction() ) {
        // A reaction without lists copies as one without lists.
        if(strucVectors==null) {
        	copy.strucVectors = null;
        	return;
        }
        copy.strucVectors = new ArrayList [TYPE_COUNT];
	    for(int i=0; i<strucVectors.length; ++i) {
		List curr = strucVectors[i];
		if(curr==null) {
			copy.strucVectors[i]=null;
		    continue;
		}
		List cpy = copy.strucVectors[i];
		if(cpy==null)
		    copy.strucVectors[i] = cpy = new ArrayList ();
		else cpy.clear();
		
		for(int j=0; j<curr.size(); ++j) {
		    Molecule orig = (Molecule)curr.get(j),
	                     clone = orig.cloneMolecule();
	    // Each cloned component is owned by the copy, not by this reaction.
	    clone.superGraph = copy.superGraph;
		    clone.parentGraph = copy;
		    cpy.add(clone);
		    copy.addSgroupClones(this, orig, clone);
		}
	    }
	}
	}
	else super.clonecopy(graph);
    }

    public ArrayList getAllFragments() {
        ArrayList entities = new ArrayList ();
        // Order is products, then reactants, then agents. A molecule listed under two types
        // appears once.
        if ( isSingleStepReaction() ) {
            for (int i = 0; i < getProductCount(); i++) {
                Molecule frag = getProduct(i);

                if (!entities.contains(frag)) {
                    entities.add(frag);
                }
            }
            for (int i = 0; i < getReactantCount(); i++) {
                Molecule frag = getReactant(i);

                if (!entities.contains(frag)) {
                    entities.add(frag);
                }
            }
            for (int i = 0; i < getAgentCount(); i++) {
                Molecule frag = getAgent(i);

                if (!entities.contains(frag)) {
                    entities.add(frag);
                }
            }
        } else {
            Iterator iter = getReactionSteps().iterator();
            while ( iter.hasNext() ) {
                Object  rsteps = iter.next();
                RxnMolecule mol =( RxnMolecule ) rsteps;
                Iterator frags = mol.getAllFragments().iterator();
                while ( frags.hasNext() ) {
                    Object o = frags.next();
                    if (!entities.contains(o)) {
                        entities.add(o);
                    }
                }
            }
        }

        return entities; 
    }

    public void clonelesscopy(CGraph graph) {
        super.clonelesscopy( graph );
	if(graph instanceof RxnMolecule)
	{
	    RxnMolecule copy = (RxnMolecule)graph;
	    copy.reactantsEdgePoint = new DPoint3( reactantsEdgePoint );
	    copy.productsEdgePoint = new DPoint3( productsEdgePoint );
	    copy.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            copy.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            copy.componentCenters = null;
            
            copy.arrowType = arrowType;
            
	    if(strucVectors==null) {
		copy.strucVectors = null;
		return;
	    }

            // Existing lists of the copy are reused and cleared; a null source list makes the
            // copy's list null too.
            if ( copy.strucVectors == null )
                copy.strucVectors = new ArrayList [TYPE_COUNT];

	    for(int i=0; i<strucVectors.length; ++i) {
		List curr = strucVectors[i];
		if(curr==null) {
		    copy.strucVectors[i]=null;
		    continue;
		}
		List cpy = copy.strucVectors[i];
		if(cpy==null)
		    copy.strucVectors[i] = cpy = new ArrayList ();
		else cpy.clear();
		
		for(int j=0; j<curr.size(); ++j) {
		    CGraph gsrc = (CGraph)curr.get(j),
		    gdst = gsrc.newInstance();
		    gsrc.clonelesscopy(gdst);
		    gdst.superGraph = copy.superGraph;
		    gdst.parentGraph = copy;
		    cpy.add(gdst);
		}
	    }
	}
    }
    
	public Molecule cloneMolecule()
	{
			RxnMolecule molcopy = new RxnMolecule();
			clonecopy (molcopy);
			return molcopy;			
	}
	
    public CGraph newInstance() {
        RxnMolecule rm = new RxnMolecule();
        makeItSimilar(rm);
        return rm;
    }
    
    protected void makeItSimilar(CGraph model) {
        super.makeItSimilar(model);
        if (model instanceof RxnMolecule) {
            RxnMolecule mras = (RxnMolecule) model;
            DPoint3[] arrow = getReactionArrow();
            if (arrow != null)
                mras.setReactionArrow(arrow);
        }
    }
    
    /**
     * Moves the connected fragment containing node out of its component into a new component of
     * the given type. Returns false if no component holds node.
     */
    private boolean fixComponent (CNode node, int type) 
    {
    	Molecule comp = whichComponentContains (node);
    	if (comp != null) { 
    		
    		Molecule part = new Molecule ();
    		part.setDim (getDim ());
    		comp.findFrag (comp.indexOf (node), part);
    		  
            for(int i=part.getNodeCount()-1; i>=0; --i) {
                // Flag 32 (0x20) keeps components that still carry properties, so those properties
                // can be moved below.
                removeNode(part.getNode(i), 32);

            }
            for(int i=part.getEdgeCount()-1; i>=0; --i) {
                removeEdge(part.getEdge(i), 32);

            }

            /* Components left without atoms and bonds are dropped; their
             * properties are moved to the new part.
             */
            for(int j=0; j<strucVectors.length; ++j) {
                List tvec = strucVectors[j];
                if (tvec != null) {
                    for(int i=tvec.size()-1; i>=0; --i) {
                        MoleculeGraph mol = (MoleculeGraph)tvec.get(i);
                        if ( mol.getAtomCount() == 0 && mol.getBondCount() == 0 ) {
                            MPropertyContainer mpc = mol.properties();
                            for ( int k = 0; k < mpc.size(); k++ ) {
                                String key = mpc.getKey(k);
                                // Keys already present on part are overwritten by later
                                // components.
                                part.properties().set(key, mpc.get(key));
                            }
                            tvec.remove(i);
                        }
                    }
                }
            }

            reparentSgroups(part);

            if ( isSingleStepReaction() ) {
                addComponent(part, type);
            } else {
                replaceEmptyComponent( part, type );
            }
    		return true;
    	}
        return false;
    }
    
    private void replaceEmptyComponent( Molecule comp, int type ) {
        Molecule tmol = null;
        ArrayList emptyents = getAllFragments();
        //empty molecule selection.
        Iterator iter = emptyents.iterator();
        while ( iter.hasNext() && tmol == null ) {
            Molecule mol = (Molecule)iter.next();
            if ( mol.getNodeCount() == 0 && mol.getEdgeCount() == 0 )
                tmol = mol;
        }
        if ( isSingleStepReaction() ) {
            long id = getComponentID( tmol );
            int ind = getComponentIndex( id );
            removeComponent( type, ind );
            addComponent( comp, type);

        } else if ( tmol != null ) {
            iter = getReactionSteps().iterator();
            while ( iter.hasNext() ) {
                RxnMolecule mol = (RxnMolecule)iter.next();
                long id = mol.getComponentID( tmol );
                if ( id >= 0 ) {
                    int type2 = mol.getComponentType( id );
                    mol.replaceEmptyComponent( comp, type2 );
                }
            }
            updateComponentRoles();
        }
    }

    public void splitDisconnectedComponent(long compID)
    {
        splitDisconnectedComponent (getComponentType (compID), getComponentIndex (compID));
    }
    
    public void splitDisconnectedComponent (int type, int index)
    {       
        if (isSingleStepReaction()) {       
            if (strucVectors == null || strucVectors[type] == null)
                return;

            CGraph comp = getComponent (type, index);
            // Only a component with more than one disconnected fragment is split. Each fragment
            // becomes a component of the same type, and the list is re-sorted.
            if (comp.getFragCount () > 1) {
        removeComponent (type, index);
                CGraph[] part = comp.findFrags (comp.getClass ());
                for (int i = 0; i < part.length; i++) {
                    addComponent ((Molecule)part[i], type);
                }

                fixOrder (type);
            }
        } else {
            ArrayList  reactions = getReactionSteps();
            ArrayList  mols = new ArrayList ();
            CGraph comp = getComponent( type, index );
            Iterator iter = reactions.iterator();
            while ( iter.hasNext() ) {
                RxnMolecule m = (RxnMolecule)iter.next();
                if ( m.contains( comp ) )
                    mols.add( m );
            }
            if ( comp.getFragCount () > 1 ) {

                CGraph[] part = comp.findFrags (comp.getClass ());

                iter = mols.iterator();
                while ( iter.hasNext() ) {
                    RxnMolecule rm = (RxnMolecule) iter.next();
                    long cid = rm.getComponentID( (Molecule)comp );
                    int ctype = rm.getComponentType( cid );
                    int cix = rm.getComponentIndex( cid );
                    rm.removeComponent( ctype, cix );
                    for (int i = 0; i < part.length; i++) {
                        rm.addComponent ((Molecule)part[i], ctype);
                    }
                    rm.fixOrder (ctype);
                }
            }
            updateComponentRoles();
        }
	}

        /**
         * Re-sorts one type by the position of each center along the current arrow.
         * getReactionArrow0 creates the arrow if none exists.
         */
        private void fixOrder (int type)
        {
            if (strucVectors == null || strucVectors[type] == null)
                return;
            DPoint3 p;
            
            DPoint3[] arrow = getReactionArrow0();
            List compvec = strucVectors[type];
            int sz = compvec.size();
            
            double[] distances = new double[sz];
                
            for (int k = 0; k < sz; k++) {
                Molecule mol =  (Molecule)compvec.get (k);
                p = mol.calcCenter();
                
                distances[k] = determineArrowDistance (p.x, p.y, p.z, arrow);                   
            }
                
            sortStructures(compvec, distances); 
        }
    
    /**
     * Insertion sort by ascending key. keyvals moves along with vec so the two stay parallel. An
     * item is placed right after the nearest earlier key strictly smaller than its own, so equal
     * keys end up in reverse input order: keys 1,1,1 on a,b,c give c,b,a.
     */
    private static void sortStructures(List vec, double[] keyvals) {
	int sz = vec.size();
	Object tmp;
	double kval;
	
	for(int i=1; i<sz; ++i) {
	    tmp = vec.get(i);
	    kval = keyvals[i];
	    int ntpos = 0;
	    for(int j=i-1; j>=0; --j) {
		if(kval>keyvals[j]) {
		    ntpos = j+1;
		    break;
		}
	    }
	    for(int j=i; j>ntpos; --j) {
		vec.set(j, vec.get(j-1));
		keyvals[j] = keyvals[j-1];
	    }
	    vec.set(ntpos, tmp);
	    keyvals[ntpos] = kval;
	}
    }

    public void transform(CTransform3D t, boolean both) {
	super.transform(t, both);

	for(int m=0; m<TYPE_COUNT; ++m) {
	    for(int n=0; n<getComponentCount(m); ++n) {
		getComponent(m, n).transform(t, both);
	    }
	}
        // The arrow and the cached edge points are transformed too, so their grinvCC stamp stays
        // valid; only the component centers are dropped.
        transformReactionArrow(t);
    } 
    
    protected void transformReactionArrow(CTransform3D t){
        t.transform(reactantsEdgePoint);
        t.transform(productsEdgePoint);
        componentCenters = null;
        
        if ( itsArrow!= null) {
             itsArrow.transform( t, 0, null);
        }
    }

    private void addMolecule( Molecule mol, DPoint3[] arrow) {
	// Each connected fragment becomes a component typed by its center against arrow. The arrow is
	// then set, and all components are regrouped and sorted along it.
	CGraph[] frags = mol.findFrags(mol.getClass());

	for(int i=0; i<frags.length; ++i)
	    addComponent((Molecule)frags[i], arrow);

        rebuildStructures0( arrow, arrowType );
    }

    private void addMolecule( Molecule mol) {
        addMolecule( mol, getReactionArrow() );
    }

    public static RxnMolecule createReaction(Molecule mol,
					     DPoint3[] arrow,
                         int arrowType) 
    {
	RxnMolecule rk = new RxnMolecule();

    // The arrow and type are set before the fragments are added.
    rk.setReactionArrow0( arrow );
    rk.setReactionArrowType( arrowType );

	rk.addMolecule(mol, arrow);
	
	return rk;
    }

    public static RxnMolecule createReaction(MoleculeGraph mol, DPoint3[] arrow) {
	RxnMolecule rk = new RxnMolecule();
	// The arrow type stays 0 (DEFAULT); the arrow itself is set inside addMolecule.
	rk.addMolecule((Molecule)mol, arrow);
	return rk;
    }
    
    // Graphunion begins
    
    public MoleculeGraph getGraphUnion() {
	return getGraphUnionAsSelection();
    }
    
    protected final int getSubGraphCount() {
	int rv = 0;
	for(int k=0; k<TYPE_COUNT; ++k)
	    for(int i=0; i<getComponentCount(k); ++i)
		rv+=getComponent(k, i).getSubGraphCount();
	return rv;
    }
    
    /**
     * strt advances by each component's subgraph count, so holder is filled in reactant, product,
     * agent order up to getSubGraphCount entries.
     */
    protected final void getSubGraphs(MoleculeGraph[] holder, int strt) {
	for(int k=0; k<TYPE_COUNT; ++k)
	    for(int i=0; i<getComponentCount(k); ++i) {
		Molecule gch = getComponent(k, i);
		gch.getSubGraphs(holder, strt);
		strt+=gch.getSubGraphCount();
            }
    }
    
    // Graphunion ends

    protected void fillSelectionMolecule(SelectionMolecule sel) {
	for(int k=0; k<TYPE_COUNT; ++k)
	    for(int i=0; i<getComponentCount(k); ++i)
		getComponent(k, i).fillSelectionMolecule(sel);
    }
    
    public int getStructureCount(int type) { return getComponentCount(type); }
    public Molecule getStructure(int type, int i) { return getComponent(type, i); }
    public void addStructure(Molecule m, int type) 
    	{ addComponent(m, type); }
    
    public void addStructure (Molecule m, int type, boolean duptest)
	{
		addComponent (m, type, duptest);
	}
    
    public Molecule removeStructure(int type, int i)
    	{ return removeComponent(type, i); }
                            
	public String toString()
	{
		// Appends the counts as [reactants>agents>products], e.g. [2>1>1], or [2>>1] without
		// agents.
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append('[');
		sb.append(getStructureCount(REACTANTS));
		sb.append('>');
		int nag = getStructureCount(AGENTS);
		if(nag!=0)
			sb.append(nag);
		sb.append('>');
		sb.append(getStructureCount(PRODUCTS));
		sb.append(']');
		return sb.toString();
	}

	public void implicitizeHydrogens (int mask, MolAtom[] aa)
    	{
    		Molecule mol;
    		for (int i = 0; i < getReactantCount (); i++) {
    			mol = getReactant (i);
    			mol.implicitizeHydrogens (mask, aa);
    		}

    		for(int i = 0; i < getProductCount(); ++i) {
    			mol = getProduct (i);
    			mol.implicitizeHydrogens (mask, aa);
    		}
    		for(int i = 0; i < getAgentCount(); ++i) {
    			mol = getAgent (i);
    			mol.implicitizeHydrogens (mask, aa);
    		}
    	} 
    
	public boolean isIncompleteReaction ()
	{
		// The answer is cached and recomputed only after grinvCC changes.
		if (grinvCC != reactionCompleteGrinvCC) 
		{
			// check conservation laws: reactants count negative, products positive
                        
			MoleculeGraph refgr = (MoleculeGraph)getParent();
			// Without a parent, a temporary graph does the summing.
			if (refgr == null)                                 
				refgr = new MoleculeGraph(null,0,0);             
                        
			int[] cons = new int[130];
                        
			for (int i = 0; i < 2; i++) {             
				// sig is -1 for reactants (i = 0) and +1 for products (i = 1); agents are not
				// counted.
				int sig = 2 * i - 1;                   
				for(int j=0, ncomp = getComponentCount(i); j < ncomp; ++j) { 

					Molecule mol = getComponent(i, j); 
                                
					for(int k=mol.getAtomCount()-1; k>=0; --k) {    
						refgr.sumConservedQuantities(mol.getAtom(k), cons, sig);
					}
				}
			}
                        
			cons[0]+=cons[2];
			cons[3]+=cons[2];
			cons[2]=0;
                        
			// The reaction is complete only when every summed quantity balances to zero.
			reactionComplete = true;
			for(int i=0; i<cons.length; ++i) {
				if(cons[i]!=0) {
					reactionComplete = false;
					break;
				}
			}
			reactionCompleteGrinvCC = grinvCC;
	   }
        return !reactionComplete;
    }


    public MObject getItsArrow() {
        if ( itsArrow == null )
            setReactionArrow0();
        return itsArrow;
    }

    public MPropertyContainer getArrowAsProperty() {
        MPropertyContainer mpc = new MPropertyContainer();
        mpc.set( "arrowType", new MIntegerProp(arrowType) );

        MPolyline ma= (MPolyline)getItsArrow();
        // Only x and y of the ends are stored; z is dropped. The arrow is created if it is
        // missing.
        MPoint[] array = ma.getPoints();

        DPoint3 dp = array[0].getLocation();
        mpc.set( "x1", new MDoubleProp(dp.x) );
        mpc.set( "y1", new MDoubleProp(dp.y) );
            

        dp = array[1].getLocation();
        mpc.set( "x2", new MDoubleProp(dp.x) );
        mpc.set( "y2", new MDoubleProp(dp.y) );

        return mpc;
    }

    public void setReactionArrowEndPoints ( DPoint3[] ep ) {
        if (itsArrow == null) {
            itsArrow = new MPolyline(new MPoint(ep[0]), new MPoint(ep[1]));
        }
        else {
            MPoint tempArray[] = new MPoint[2];
            tempArray[0] = new MPoint(ep[0]);
            tempArray[1] = new MPoint(ep[1]);
            itsArrow.setPoints(tempArray);
        }
    }

    
    public void removeEmptyComponents () {
        if ( strucVectors != null ) {
            for (int j=0; j < TYPE_COUNT;j++) {
                List tvec = strucVectors[j];
                // Empty components are collected first and removed afterwards, so the list is not
                // changed while it is being scanned. Each is found again by identity.
                ArrayList remomols= new ArrayList();
                if (tvec != null) {
                    for(int i=0; i<tvec.size(); ++i){
                        Molecule tmp = (Molecule)tvec.get(i);
                        if ( tmp.getNodeCount() == 0  )
                            remomols.add( tmp );
                    }
                }
                
                Iterator it = remomols.iterator();
                while ( it.hasNext() ) {
                    Molecule m = (Molecule)it.next();
                    long id = getComponentID( m );
                    removeComponent( getComponentFlags( id ), getComponentIndex( id ) );
                }
            }
        }
    }
    
    protected void checkSgroupConsistency() {
	for(int i=0; i<TYPE_COUNT; ++i)
	    for(int j=0, j_=getComponentCount(i); j<j_; ++j)
		getComponent(i, j).checkSgroupConsistency();
    }
    
    /**
     * Stream layout, which readObject must read in the same order. It starts with version byte 1,
     * then for each type a count followed by the components (a null list is written as 0). Next
     * come both edge points and their grinvCC stamp, then an arrow flag byte and, if it is 1, both
     * ends as x, y, z. It ends with the completeness byte, its stamp and the arrow type.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(1); // version
       
        if(strucVectors==null) {
            for(int j=0; j<TYPE_COUNT; ++j)
                oos.writeInt(0); //empty
        } else {
            for(int j=0; j<TYPE_COUNT; ++j) {
                List vecj = strucVectors[j];
                if (vecj == null)
                    oos.writeInt(0);
                else {
                    oos.writeInt(vecj.size());
                    for(int i=0; i<vecj.size(); ++i) {
                        oos.writeObject(vecj.get(i));
                    }
                }
            }
        }
        oos.writeDouble(reactantsEdgePoint.x);
        oos.writeDouble(reactantsEdgePoint.y);
        oos.writeDouble(reactantsEdgePoint.z);
        oos.writeDouble(productsEdgePoint.x);
        oos.writeDouble(productsEdgePoint.y);
        oos.writeDouble(productsEdgePoint.z);
        oos.writeLong(reactionEdgePointsGrinvCC);
        
        if (itsArrow == null)
            oos.writeByte(0);
        else {
            oos.writeByte(1);
            for (int i = 0; i < 2; i++) { 
                oos.writeDouble(itsArrow.getPoint(i).getLocation().x );
                oos.writeDouble(itsArrow.getPoint(i).getLocation().y );
                oos.writeDouble(itsArrow.getPoint(i).getLocation().z );
            }
        }
        oos.writeByte( reactionComplete ? 1 : 0 );
        oos.writeLong( reactionCompleteGrinvCC );

        oos.writeInt( arrowType );
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
	    // version 0 streams lack the completeness and arrow type fields

        int version = ois.readByte();
        // Versions 0 and 1 are read; any newer version is refused.
        if(version>1) {
            throw new IOException("Cannot deserialize reaction with future version ("+version+")");
        }
        
        for(int j=0; j<TYPE_COUNT; ++j) {
            int num = ois.readInt();
            // A zero count leaves the list null, so a reaction without components again has null
            // strucVectors.
            if(num!=0) {
                if (strucVectors == null)
                    strucVectors = new ArrayList [3];
                strucVectors[j] = new ArrayList();
                for(int k=0; k<num; ++k)
                    strucVectors[j].add(ois.readObject());
            }
        }
        double x, y, z;
        x = ois.readDouble();
        y = ois.readDouble();
        z = ois.readDouble();
        // Fresh points are assigned because initializers of transient fields do not run during
        // deserialization.
        reactantsEdgePoint = new DPoint3(x, y, z);
        
        x = ois.readDouble();
        y = ois.readDouble();
        z = ois.readDouble();
        productsEdgePoint = new DPoint3(x, y, z);
        
        reactionEdgePointsGrinvCC=ois.readLong();

        int bflags = ois.readByte();
        if ((bflags & 1) == 1) { 
            DPoint3 p1;
            DPoint3[] arrow = new DPoint3[2];

            for (int i = 0; i < 2; i++) { 
                x = ois.readDouble();
                y = ois.readDouble();
                z = ois.readDouble();
                p1 = new DPoint3(x, y, z);
                arrow[i] = p1;
            }
            setReactionArrow( arrow );
        }
        // For version 0 streams nothing follows the arrow, and arrowType stays 0.
        if ( version > 0 ) {
            reactionComplete = ( ois.readByte() & 1 ) != 0;
            reactionCompleteGrinvCC = ois.readLong();
            int type = ois.readInt();
            setReactionArrowType( type );
        }
    }

    
    /**
     * Returns true if this reaction consists of a single reaction step.
     */
    public boolean isSingleStepReaction() {
        return msLogic == null;
    }
    
    /**
     * Updates the component classes in a single-step reaction
     * based on their role in the reaction steps. E.g. if a component
     * is reactant in a reaction step and it is product in other one
     * then the component has to be agent in this RxnMolecule.
     */
    public void updateComponentRoles() {
        // A step component not yet present here is added with its step role. One already present
        // with a different role is moved to AGENTS.
        if ( !isSingleStepReaction() ) {
            Enumeration enumeration = msLogic.keys();
            while ( enumeration.hasMoreElements() ) {
                Object arrow = enumeration.nextElement();
                RxnMolecule rs = (RxnMolecule)msLogic.get( arrow );

                for ( int type = 0; type < 3; type++ ) {
                    int count = rs.getComponentCount( type );
                    for ( int i = 0; i < count; i++ ) {
                        Molecule m = rs.getComponent( type, i );
                        long cid = getComponentID( m );
                        if ( cid < 0 ) {
                            addComponent( m, type );
                        } else {
                            int ntype = getComponentType( cid );
                            if ( ntype != type ) {
                                int index = getComponentIndex( cid );
                                removeComponent( ntype, index );
                                addComponent( m, AGENTS );
                            }
                        }
                    }
                }
            }
            simplifyMsLogic();
        }
    }
    
    private void simplifyMsLogic(){
        // With a single step left, its arrow and type become this reaction's and the step map is
        // dropped.
        if ( msLogic.size() == 1 ) {
            RxnMolecule rs = (RxnMolecule)msLogic.values().toArray()[0];
            setReactionArrow(rs.itsArrow );
            setReactionArrowType( rs.getReactionArrowType() );
            msLogic.clear();
            msLogic = null;
        }
    }
    
    
    /**
     * Returns all reaction steps in a list.
     * The items of the list are RxnMolecule objects. If this is a
     * single-step reaction the result is null.
     * @return ArrayList of the reaction steps
     */
    public ArrayList getReactionSteps() {
        // A single-step reaction gives null, not an empty list.
        ArrayList reactionSteps = null;
        if ( !isSingleStepReaction() ) {
            reactionSteps = new ArrayList();
            Enumeration elements = msLogic.elements();
            while ( elements.hasMoreElements() ) {
                reactionSteps.add( elements.nextElement() );
            }
        }
        return reactionSteps;
    }
    
    /**
     * Returns all MObjects in a list which have to be handled as
     * reaction signs.
     */
    public ArrayList getReactionArrowList() {
        ArrayList reactionArrowList = new ArrayList();
        if ( isSingleStepReaction() ) {
            MObject arrow= (MObject)getReactionArrow( false );
            if ( arrow != null ) reactionArrowList.add( arrow );
        } else if ( !isSingleStepReaction() ) {
            Enumeration enumeration = msLogic.keys();
            while ( enumeration.hasMoreElements() ) {
                reactionArrowList.add( enumeration.nextElement() );
            }
        }
        return reactionArrowList;
    }
    
    /** Creates a Molecule holding the nodes and edges of all components;
     *  the component lists of this reaction are cleared. */
    public Molecule simplifyToMolecule() {
        Molecule ret = new Molecule();
        if ( strucVectors == null )
            return ret;
        
        for ( int i =0; i < strucVectors.length; i++ ) {
            if ( strucVectors[i] != null ) {
                for ( int j = 0; j < strucVectors[i].size(); j++ ) {
                    Molecule tmp = (Molecule)strucVectors[i].get( j );
                    for ( int k = tmp.getEdgeCount()-1; k >=0; k-- ) {
                        CEdge edge = tmp.getEdge(k);
                        ret.add( edge );
                    }
                    for ( int k = tmp.getNodeCount()-1; k >=0; k-- ) {
                        CNode node = tmp.getNode(k);
                        ret.add( node );
                    }
                }
                strucVectors[i] = null;
            }
        }
        return ret;
    }
    
    public void clearObjects() {
        if ( isSingleStepReaction() ) {
            itsArrow= null;
        } else {
           itsArrow = null;
           msLogic = null;
        }
    }
    
    public void removeObject( MObject obj ) {
        if ( isSingleStepReaction() ) {
            if ( obj == itsArrow ) itsArrow = null;
        } else {
	    msLogic.remove( obj );
            simplifyMsLogic(); 
        }
    }

    
}
