/*
 * Builds a name-sorted map from each Template element under the root to a symbol-sorted map of its
 * Nucleotide symbols and notations, and stops at the first nucleotide that lacks either attribute.
 */
package com.pelletix.rtc.notation.tools;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads nucleotide templates:
 * {@code <NucleotideTemplates><Template name="RNA"><Nucleotide symbol="A" notation="R(A)P"/>...</Template>...}.
 */
public class NucleotideSequenceParser {
    /** Template name to (nucleotide symbol to nucleotide notation). */
    public static Map<String, Map<String, String>> getNucleotideTemplates(Element root) {
        Map<String, Map<String, String>> templates = new TreeMap<String, Map<String, String>>();
        NodeList list = root.getElementsByTagName("Template");
        for (int i = 0; i < list.getLength(); i++) {
            Element template = (Element) list.item(i);
            Map<String, String> nucleotides = new TreeMap<String, String>();
            // getElementsByTagName searches all descendants, so nucleotides nested deeper inside a
            // template are read too.
            NodeList children = template.getElementsByTagName("Nucleotide");
            for (int j = 0; j < children.getLength(); j++) {
                Element nucleotide = (Element) children.item(j);
                String symbol = nucleotide.getAttribute("symbol");
                String notation = nucleotide.getAttribute("notation");
                // DOM getAttribute gives an empty string when the attribute is absent, so missing
                // and blank values are both rejected and the whole read aborts.
                if (symbol.length() == 0 || notation.length() == 0) {
                    throw new IllegalArgumentException("Nucleotide without symbol or notation in template " + template.getAttribute("name"));
                }
                // A repeated symbol keeps its last notation.
                nucleotides.put(symbol, notation);
            }
            // A repeated template name replaces the earlier template's map.
            templates.put(template.getAttribute("name"), nucleotides);
        }
        return templates;
    }
}
