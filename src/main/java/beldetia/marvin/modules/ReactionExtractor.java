package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Regroups the components of a reaction by its arrows. Loaded by RxnMolecule through
 * MarvinModule and driven by the verbs "init" (the reaction), "setPieceToAdd" (a graph to add),
 * "setArrowPosition" (the two arrow ends), "setArrowType" (an Integer), "setDocument" (the
 * document whose lines are the arrows) and "extractReaction".
 * <p>
 * With one arrow every component becomes a reactant, agent or product by its position along
 * the arrow. With several arrows each arrow makes a reaction step holding the fragments nearest
 * to it; a fragment between two arrows belongs to both steps.
 */
public class ReactionExtractor extends MarvinModule implements CallbackIface {

    /** A fragment belongs to every arrow not farther than this times its nearest arrow. */
    private static final double NEAR_FACTOR = 1.5;

    private RxnMolecule rxn;
    private CGraph piece;
    private DPoint3[] arrowPosition;
    private Integer arrowType;
    private MDocument document;

    public Object callback(String verb, Object arg) {
        if ("init".equals(verb)) {
            rxn = (RxnMolecule) arg;
            piece = null;
            arrowPosition = null;
            arrowType = null;
            document = null;
        } else if ("setPieceToAdd".equals(verb)) {
            piece = (CGraph) arg;
        } else if ("setArrowPosition".equals(verb)) {
            arrowPosition = (DPoint3[]) arg;
        } else if ("setArrowType".equals(verb)) {
            arrowType = (Integer) arg;
        } else if ("setDocument".equals(verb)) {
            document = (MDocument) arg;
        } else if ("extractReaction".equals(verb)) {
            extractReaction();
            return rxn;
        }
        return null;
    }

    private void extractReaction() {
        if (rxn == null)
            return;
        int type = (arrowType != null) ? arrowType.intValue() : rxn.getReactionArrowType();
        List arrows = findArrows();
        List frags = new ArrayList(rxn.getAllFragments());
        if (piece != null && !piece.isEmpty()) {
            Molecule pm = new Molecule();
            pm.fuse(piece);
            CGraph[] pf = pm.findFrags(Molecule.class);
            for (int i = 0; i < pf.length; i++)
                frags.add(pf[i]);
        }
        for (int t = 0; t < RxnMolecule.TYPE_COUNT; t++)
            while (rxn.getComponentCount(t) > 0)
                rxn.removeComponent(t, rxn.getComponentCount(t) - 1);
        rxn.setMSLogic(null);

        if (arrows.size() <= 1) {
            if (arrows.size() == 1)
                rxn.setReactionArrow((MPolyline) arrows.get(0));
            rxn.setReactionArrowType(type);
            for (int i = 0; i < frags.size(); i++)
                rxn.addComponent((Molecule) frags.get(i), RxnMolecule.REACTANTS, true);
            rxn.rebuildStructures();
            return;
        }

        Hashtable steps = new Hashtable();
        RxnMolecule[] step = new RxnMolecule[arrows.size()];
        for (int a = 0; a < step.length; a++) {
            step[a] = new RxnMolecule();
            step[a].setReactionArrow((MPolyline) arrows.get(a));
            step[a].setReactionArrowType(type);
            steps.put(arrows.get(a), step[a]);
        }
        for (int i = 0; i < frags.size(); i++) {
            Molecule f = (Molecule) frags.get(i);
            DPoint3 c = f.calcCenter();
            double[] d = new double[step.length];
            double min = Double.MAX_VALUE;
            for (int a = 0; a < step.length; a++) {
                d[a] = distanceFromArrow(c, ends((MPolyline) arrows.get(a)));
                min = Math.min(min, d[a]);
            }
            for (int a = 0; a < step.length; a++) {
                if (d[a] <= NEAR_FACTOR * min + 1e-9) {
                    DPoint3[] e = ends((MPolyline) arrows.get(a));
                    step[a].addComponent(f, RxnMolecule.determineType(c.x, c.y, c.z, e), true);
                }
            }
        }
        rxn.setMSLogic(steps);
        rxn.updateComponentRoles();
    }

    /**
     * The arrows: the lines of the document (electron flow arrows excepted), then the given
     * arrow position if no document line has those ends; without either, the reaction's own
     * arrow.
     */
    private List findArrows() {
        List arrows = new ArrayList();
        if (document != null) {
            for (int i = 0; i < document.getObjectCount(); i++) {
                MObject o = document.getObject(i);
                if (o instanceof MPolyline && !(o instanceof MEFlow)
                    && ((MPolyline) o).getPointCount() == 2)
                    arrows.add(o);
            }
        }
        if (arrowPosition != null) {
            boolean found = false;
            for (int i = 0; i < arrows.size() && !found; i++) {
                DPoint3[] e = ends((MPolyline) arrows.get(i));
                found = e[0].distance(arrowPosition[0]) < 1e-6
                    && e[1].distance(arrowPosition[1]) < 1e-6;
            }
            if (!found)
                arrows.add(new MPolyline(new MPoint(arrowPosition[0]),
                    new MPoint(arrowPosition[1])));
        }
        if (arrows.isEmpty()) {
            MObject own = rxn.getReactionArrow(false);
            if (own != null)
                arrows.add(own);
        }
        return arrows;
    }

    private static DPoint3[] ends(MPolyline l) {
        return new DPoint3[] {l.getPoint(0).getLocation(), l.getPoint(1).getLocation()};
    }

    /** Distance of the point from the arrow segment. */
    private static double distanceFromArrow(DPoint3 p, DPoint3[] e) {
        double u = RxnMolecule.determineArrowDistance(p.x, p.y, p.z, e);
        u = Math.max(0, Math.min(1, u));
        DPoint3 q = new DPoint3(e[0].x + u * (e[1].x - e[0].x), e[0].y + u * (e[1].y - e[0].y),
            e[0].z + u * (e[1].z - e[0].z));
        return q.distance(p);
    }
}
