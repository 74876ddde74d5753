/*
 * Wraps a macromolecule for the 3D scene by building one visualizer per component, in the
 * macromolecule's order. Polymers get a PolymerVisualizer numbered by polymer order, and other
 * components get a plain MoleculeVisualizer. The constructor feeds each visualizer's box into the
 * component's box and derives two palettes: one over the C-alpha indices of the proteins, one over
 * the B-factor range of all atoms. draw compiles the visible non-polymer components into one
 * display list and replays it, and any visualizer's setVisible marks that list stale through the
 * shared listDirty flag. onRemoveGraphicComponent frees the lists so the next draw builds them
 * again.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MacroMolecule.Component;
import beldetia.marvin.modules.MacroMolecule.Polymer;
import beldetia.marvin.modules.MacroMolecule.Protein;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.util.Palette;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.jogamp.opengl.GL2;

/**
 * A macromolecule in the scene: one visualizer per component. The ligands and the water are
 * drawn in ball and stick form; the polymer chains are drawn by a
 * {@link SecondaryStructureComponent} built on this component.
 */
public class MacroMoleculeComponent extends GraphicComponent {
    private final MacroMolecule mm;
    private final List<MoleculeVisualizer> visualizers = new ArrayList<MoleculeVisualizer>();
    private final Palette rainbowPalette;
    private final Palette bfactorPalette;
    /**
     * Zero while no display lists exist; otherwise the first of three consecutive ids: the scene
     * list, then the sphere at list + 1 and the cylinder at list + 2.
     */
    private int list = 0;
    private boolean listDirty = false;

    public MacroMoleculeComponent(MacroMolecule mm) {
        this.mm = mm;
        // chain counts polymers only, so the first polymer is chain 0 even when ligands or water
        // come before it.
        int chain = 0, calphas = 0;
        float bmin = Float.MAX_VALUE, bmax = -Float.MAX_VALUE;
        for (MacroMolecule.ComponentIterator it = mm.getIterator(); it.hasNext();) {
            Component c = it.next();
            MoleculeVisualizer mv;
            if (c instanceof Polymer) {
                mv = new PolymerVisualizer(this, (Polymer) c, chain++);
                if (c instanceof Protein) {
                    calphas += ((Protein) c).getCAlphaAtomIterator().getCount();
                }
            } else {
                mv = new MoleculeVisualizer(c);
            }
            visualizers.add(mv);
            boundingBox.setWithCondition(mv.getBoundingBox());
        }
        for (int i = 0; i < mm.getAtomCount(); i++) {
            bmin = Math.min(bmin, mm.getBFactor(i));
            bmax = Math.max(bmax, mm.getBFactor(i));
        }
        boundingBox.ready();
        // The rainbow spans index 0 to calphas - 1, e.g. 0..149 for 150 C-alphas; Math.max keeps
        // the top at least 1 when there are fewer than two.
        rainbowPalette = Palette.getPalette("Rainbow", 0, Math.max(1, calphas - 1));
        bfactorPalette = Palette.getPalette("Blue to Red", bmin, bmax);
    }

    public MacroMolecule getMacroMolecule() {
        return mm;
    }

    /** The visualizers of the components, in the macromolecule's order. */
    public Iterator getComponentIterator() {
        return visualizers.iterator();
    }

    /** Spans the C-alpha atoms of all protein chains. */
    public Palette getRainbowPalette() {
        return rainbowPalette;
    }

    /** Spans the B-factors of all atoms. */
    public Palette getBFactorPalette() {
        return bfactorPalette;
    }

    public void draw() {
        if (!visible || gl == null) {
            return;
        }
        if (list == 0) {
            // A fresh scene list is empty, so listDirty is set below to compile it at once; sphere
            // detail grows with quality, e.g. 4 + 2 * 2 = 8 at renderingQuality 2.
            list = gl.glGenLists(3);
            Renderer.spheres.getSphere(4 + 2 * renderingQuality, 0.3).generateRendererDisplayList(list + 1, gl);
            Renderer.cylinders.getCylinder(4 + 2 * renderingQuality, 1, 0.12).generateRendererDisplayList(list + 2, gl);
            listDirty = true;
        }
        if (listDirty) {
            listDirty = false;
            gl.glNewList(list, GL2.GL_COMPILE);
            for (MoleculeVisualizer mv : visualizers) {
                // Polymers are left to the secondary structure drawing, and hidden components are
                // left out of the list, which is why a visibility change must recompile it.
                if (!(mv instanceof PolymerVisualizer) && mv.isVisible()) {
                    mv.drawAtoms(gl, list + 1, list + 2);
                }
            }
            gl.glEndList();
        }
        gl.glCallList(list);
    }

    public void onRemoveGraphicComponent() {
        if (gl != null && list != 0) {
            gl.glDeleteLists(list, 3);
        }
        // Reset to zero so the next draw allocates and compiles again, even when no GL context was
        // there to delete the lists.
        list = 0;
    }

    /** The drawing of one component of the macromolecule. */
    public class MoleculeVisualizer {
        protected final Component component;
        private final BoundingBox box = new BoundingBox();
        private boolean visible = true;

        MoleculeVisualizer(Component c) {
            component = c;
            MacroMolecule.AtomIterator it = c.getAtomIterator();
            for (it.reset(); it.hasNext(); it.next()) {
                box.setWithCondition(it.getX(), it.getY(), it.getZ());
            }
            box.ready();
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean b) {
            visible = b;
            // Only marks the outer component's list stale; the change shows on its next draw.
            listDirty = true;
        }

        public BoundingBox getBoundingBox() {
            return box;
        }

        /** Draws this component's atoms and bonds. */
        void drawAtoms(GL2 gl, int sphere, int cylinder) {
            int n = component.getAtomCount();
            float[][] xyz = new float[n][];
            byte[][] colors = new byte[n][];
            // Maps the macromolecule's atom index to the atom's place in this component's arrays,
            // because bonds name atoms by the macromolecule's index while drawBallAndStick expects
            // positions in xyz.
            Map<Integer, Integer> local = new HashMap<Integer, Integer>();
            MacroMolecule.AtomIterator it = component.getAtomIterator();
            for (it.reset(); it.hasNext(); it.next()) {
                int k = local.size();
                local.put(it.current(), k);
                xyz[k] = new float[] {it.getX(), it.getY(), it.getZ()};
                colors[k] = Colors.getAtomColor(MolAtom.numOf(mm.getElement(it.current())));
            }
            MacroMolecule.BondIterator bi = component.getBondIterator(true);
            int[][] b = new int[bi.getCount()][];
            for (int k = 0; bi.hasNext(); k++) {
                int[] bond = bi.next();
                // A bond end that the atom iterator did not yield gives null from local, and the
                // unboxing then throws a NullPointerException.
                b[k] = new int[] {local.get(bond[0]), local.get(bond[1])};
            }
            MoleculeComponent.drawBallAndStick(gl, xyz, colors, b, sphere, cylinder);
        }
    }
}
