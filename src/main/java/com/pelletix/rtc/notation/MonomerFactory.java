/*
 * Keeps one process-wide monomer cache, loaded from the local XML file on first use, merged with
 * new monomers and written back on request. getInstance parses the file once; a missing file
 * leaves the cache empty, and an unreadable one is logged and also leaves it empty. merge builds a
 * fresh cache and swaps it into a volatile field, so readers see either the old or the new cache
 * whole. write is shared with NucleotideFactory, so both files go to the same folder.
 */
package com.pelletix.rtc.notation;

import com.pelletix.rtc.notation.editor.utility.XMLConverter;
import com.pelletix.rtc.notation.model.Monomer;
import com.pelletix.rtc.notation.model.MonomerCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The local monomer cache: read from and saved to MonomerDB.xml in the local folder (system
 * property notation.home, default ~/.notation). The file holds
 * {@code <MonomerDB><Monomer polymerType=".." id=".." name=".." smiles=".."/>...</MonomerDB>},
 * the same form the registration service hands out.
 */
public class MonomerFactory {
    public static final String MONOMER_DB_FILE = "MonomerDB.xml";

    private static MonomerFactory instance;

    /**
     * Volatile so that getMonomerCache, which is not synchronized, sees the cache that merge last
     * published.
     */
    private volatile MonomerCache monomerCache = new MonomerCache();

    public static synchronized MonomerFactory getInstance() {
        if (instance == null) {
            instance = new MonomerFactory();
            // Read inside the synchronized getInstance while instance is still null, so the file
            // is loaded at most once per process.
            File file = getLocalFile(MONOMER_DB_FILE);
            if (file.isFile()) {
                try {
                    instance.monomerCache = instance.buildMonomerCacheFromXML(
                            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Logger.getLogger(MonomerFactory.class.getName()).log(Level.WARNING, "Unreadable monomer cache " + file, e);
                }
            }
        }
        return instance;
    }

    /** The file of the given name in the local folder. */
    public static File getLocalFile(String name) {
        // notation.home wins when it is set; otherwise the folder is .notation under the user's
        // home directory.
        String dir = System.getProperty("notation.home", System.getProperty("user.home") + File.separator + ".notation");
        return new File(dir, name);
    }

    public MonomerCache getMonomerCache() {
        return monomerCache;
    }

    public MonomerCache buildMonomerCacheFromXML(String xml) throws Exception {
        MonomerCache cache = new MonomerCache();
        // getElementsByTagName finds Monomer elements at any depth, not only directly under the
        // root.
        NodeList list = XMLConverter.getElementFromString(xml).getElementsByTagName("Monomer");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            // getAttribute yields an empty string for a missing attribute, so absent and blank
            // values are both rejected; one bad entry fails the whole load.
            if (e.getAttribute("polymerType").length() == 0 || e.getAttribute("id").length() == 0) {
                throw new IllegalArgumentException("Monomer without polymer type or id in monomer database");
            }
            cache.addMonomer(new Monomer(e.getAttribute("polymerType"), e.getAttribute("id"),
                    e.getAttribute("name"), e.getAttribute("smiles")));
        }
        return cache;
    }

    /** Adds the given monomers to the local cache; they replace cached ones of the same type and id. */
    public synchronized void merge(MonomerCache cache) {
        MonomerCache merged = new MonomerCache(); // built aside, so the editor never reads a half-merged cache
        // The given cache is added second, so its entries are the ones kept where type and id
        // match the old cache.
        for (MonomerCache source : new MonomerCache[] {monomerCache, cache}) {
            for (String polymerType : source.getPolymerTypes()) {
                for (Monomer monomer : source.getMonomers(polymerType).values()) {
                    merged.addMonomer(monomer);
                }
            }
        }
        monomerCache = merged;
    }

    public synchronized void saveMonomerCache() throws Exception {
        Document doc = XMLConverter.newDocument();
        Element root = doc.createElement("MonomerDB");
        doc.appendChild(root);
        // Runs under the same lock as merge, so the cache cannot be swapped while it is being
        // written.
        for (String polymerType : monomerCache.getPolymerTypes()) {
            for (Monomer monomer : monomerCache.getMonomers(polymerType).values()) {
                Element e = doc.createElement("Monomer");
                e.setAttribute("polymerType", polymerType);
                e.setAttribute("id", monomer.getId());
                e.setAttribute("name", monomer.getName());
                e.setAttribute("smiles", monomer.getSmiles());
                root.appendChild(e);
            }
        }
        write(MONOMER_DB_FILE, XMLConverter.getStringFromElement(root));
    }

    static void write(String name, String text) throws IOException {
        File file = getLocalFile(name);
        // Creates the local folder if needed; the file is then overwritten whole.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
