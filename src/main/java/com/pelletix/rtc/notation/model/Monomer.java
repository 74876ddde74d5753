package com.pelletix.rtc.notation.model;

/**
 * One registered monomer: its polymer type, id (the symbol used in notations), name and structure.
 */
public class Monomer {
    private final String polymerType;
    private final String id;
    private final String name;
    private final String smiles;

    public Monomer(String polymerType, String id, String name, String smiles) {
        this.polymerType = polymerType;
        this.id = id;
        this.name = name;
        this.smiles = smiles;
    }

    public String getPolymerType() {
        return polymerType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSmiles() {
        return smiles;
    }
}
