/*
 * Keeps one process-wide map of nucleotide templates, loaded once from the local templates file
 * and written back on request. getInstance parses the file through NucleotideSequenceParser; a
 * missing file leaves the map empty, and a parse failure is logged and also leaves it empty.
 * Reads, replacement and saving share the instance lock, and saving goes through
 * MonomerFactory.write, so this file sits next to the monomer cache.
 */
package com.pelletix.rtc.notation;

import com.pelletix.rtc.notation.editor.utility.XMLConverter;
import com.pelletix.rtc.notation.tools.NucleotideSequenceParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The local nucleotide templates (template name to symbol to nucleotide notation), read from and
 * saved to NucleotideTemplates.xml in the local folder, in the form {@link NucleotideSequenceParser} reads.
 */
public class NucleotideFactory {
    public static final String TEMPLATES_FILE = "NucleotideTemplates.xml";

    private static NucleotideFactory instance;

    /**
     * Starts as an empty sorted map; a loaded or set map replaces it, and saving writes entries in
     * that map's iteration order.
     */
    private Map<String, Map<String, String>> nucleotideTemplates = new TreeMap<String, Map<String, String>>();

    public static synchronized NucleotideFactory getInstance() {
        if (instance == null) {
            instance = new NucleotideFactory();
            File file = MonomerFactory.getLocalFile(TEMPLATES_FILE);
            if (file.isFile()) {
                try {
                    instance.nucleotideTemplates = NucleotideSequenceParser.getNucleotideTemplates(XMLConverter.getElementFromString(
                            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    Logger.getLogger(NucleotideFactory.class.getName()).log(Level.WARNING, "Unreadable nucleotide templates " + file, e);
                }
            }
        }
        return instance;
    }

    public synchronized Map<String, Map<String, String>> getNucleotideTemplates() {
        // Hands out the held map itself, so changes made to it show up in the next save.
        return nucleotideTemplates;
    }

    public synchronized void setNucleotideTemplates(Map<String, Map<String, String>> templates) {
        nucleotideTemplates = templates;
    }

    public synchronized void saveNucleotideTemplates() throws Exception {
        Document doc = XMLConverter.newDocument();
        Element root = doc.createElement("NucleotideTemplates");
        doc.appendChild(root);
        // Each template becomes a Template element with one Nucleotide child per symbol, holding
        // its notation.
        for (Map.Entry<String, Map<String, String>> template : nucleotideTemplates.entrySet()) {
            Element t = doc.createElement("Template");
            t.setAttribute("name", template.getKey());
            root.appendChild(t);
            for (Map.Entry<String, String> nucleotide : template.getValue().entrySet()) {
                Element n = doc.createElement("Nucleotide");
                n.setAttribute("symbol", nucleotide.getKey());
                n.setAttribute("notation", nucleotide.getValue());
                t.appendChild(n);
            }
        }
        MonomerFactory.write(TEMPLATES_FILE, XMLConverter.getStringFromElement(root));
    }
}
