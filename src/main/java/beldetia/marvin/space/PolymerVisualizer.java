package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule.Polymer;

/**
 * The visualizer of a polymer chain; the chain number picks its color in chain coloring.
 */
public class PolymerVisualizer extends MacroMoleculeComponent.MoleculeVisualizer {
    private final int chainNumber;

    PolymerVisualizer(MacroMoleculeComponent owner, Polymer p, int chainNumber) {
        owner.super(p);
        this.chainNumber = chainNumber;
    }

    public Polymer getPolymer() {
        return (Polymer) component;
    }

    public int getChainNumber() {
        return chainNumber;
    }
}
