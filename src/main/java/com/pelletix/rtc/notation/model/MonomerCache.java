/*
 * Keeps monomers in a two-level sorted map, polymer type to id to monomer, so types and ids come
 * out in alphabetical order. Readers get unmodifiable views, so every change goes through
 * addMonomer.
 */
package com.pelletix.rtc.notation.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Monomers by polymer type and id.
 */
public class MonomerCache {
    /**
     * An inner map is created only when a monomer of that type is added, so every listed type has
     * at least one monomer.
     */
    private final Map<String, Map<String, Monomer>> monomerDB = new TreeMap<String, Map<String, Monomer>>();

    /** Adds a monomer, replacing one of the same polymer type and id. */
    public void addMonomer(Monomer monomer) {
        Map<String, Monomer> monomers = monomerDB.get(monomer.getPolymerType());
        if (monomers == null) {
            monomers = new TreeMap<String, Monomer>();
            monomerDB.put(monomer.getPolymerType(), monomers);
        }
        monomers.put(monomer.getId(), monomer);
    }

    public Set<String> getPolymerTypes() {
        return Collections.unmodifiableSet(monomerDB.keySet());
    }

    public Map<String, Monomer> getMonomers(String polymerType) {
        Map<String, Monomer> monomers = monomerDB.get(polymerType);
        // A type the cache does not know gives an empty map, so getMonomer returns null instead of
        // throwing.
        return monomers == null ? Collections.<String, Monomer>emptyMap() : Collections.unmodifiableMap(monomers);
    }

    public Monomer getMonomer(String polymerType, String id) {
        return getMonomers(polymerType).get(id);
    }
}
