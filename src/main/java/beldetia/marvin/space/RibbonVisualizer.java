package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule.NucleicAcid;
import beldetia.marvin.modules.MacroMolecule.Protein;

/**
 * The secondary structure drawing of one chain, driven by the draw types of
 * {@link SecondaryStructureComponent}. A nucleic acid is drawn along its backbone atoms, as
 * a chain without helices and sheets.
 */
public class RibbonVisualizer extends SecondaryStructureVisualizer {
    private int colorType = 5;
    private float helixWidth = (float) (2 * DEFAULT_HELIX_RADIUS), helixDepth, helixShift, helixArrowWidth;
    private float sheetWidth = (float) DEFAULT_PLANK_WIDTH, sheetDepth = (float) DEFAULT_PLANK_THICKNESS;
    private float sheetArrowWidth, coilWidth, coilDepth;
    private boolean helixArrow, sheetArrow, coilUniform;
    private int threads;

    public RibbonVisualizer(Protein protein, SecondaryStructureComponent ssc) {
        super(protein, ssc);
    }

    public RibbonVisualizer(NucleicAcid na, SecondaryStructureComponent ssc) {
        super(na.getBackboneTrace(), ssc);
    }

    /**
     * 1 wire trace, 2 shaded trace, 3 tube, 4 pipes and planks, 5 wire tube (ribbon lines),
     * 6 shaded tube (ribbon), 7 and 8 cartoon (helix tubes, sheet planks, coil tube).
     */
    public void setDrawType(int type) {
        setDrawProperty("Trace", "Off");
        setDrawProperty("Tube", "Off");
        setDrawProperty("Cartoon", "Off");
        switch (type) {
            case 1: setDrawProperty("Trace", "Wire"); break;
            case 2: setDrawProperty("Trace", "Shaded"); break;
            case 3: case 6: setDrawProperty("Tube", "Shaded"); break;
            case 4: setDrawProperty("Cartoon", "PipeAndPlank"); break;
            case 5: setDrawProperty("Tube", "Wire"); break;
            default: setDrawProperty("Cartoon", "Shaded"); break;
        }
    }

    public void setColorType(int mode) {
        colorType = mode;
        super.setColorType(mode);
    }

    /** Rebuilds the display lists, e.g. after the color tables changed. */
    public void refresh() {
        setColorType(colorType);
    }

    /** The helix tube of the cartoon is as wide as the helix. */
    public void setHelixWidth(float w) {
        helixWidth = w;
        helixRadius = w / 2;
        helixVisualizer.radius = w / 2;
        helixVisualizer.tubeInitialized = false;
        refresh();
    }

    /** The coil tube of the cartoon is as wide as the coil. */
    public void setCoilWidth(float w) {
        coilWidth = w;
        cartoonRadius = w / 2;
        cartoonOtherVisualizer.radius = w / 2;
        cartoonOtherVisualizer.tubeInitialized = false;
        refresh();
    }

    // The planks, pipes and tubes have no depth, shift, arrows or threads: these are kept.
    public void setHelixDepth(float d) { helixDepth = d; }
    public void setHelixShift(float s) { helixShift = s; }
    public void setHelixArrow(boolean b) { helixArrow = b; }
    public void setHelixArrowWidth(float w) { helixArrowWidth = w; }
    public void setSheetWidth(float w) { sheetWidth = w; }
    public void setSheetDepth(float d) { sheetDepth = d; }
    public void setSheetArrow(boolean b) { sheetArrow = b; }
    public void setSheetArrowWidth(float w) { sheetArrowWidth = w; }
    public void setCoilDepth(float d) { coilDepth = d; }
    public void setCoilUniform(boolean b) { coilUniform = b; }
    public void setThreads(int n) { threads = n; }
}
