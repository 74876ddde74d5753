/*
 * Static helpers that parse XML text into its root element, create an empty DOM document, and
 * print an element back to indented text. Each call uses a fresh default factory. Parser and
 * transformer errors pass out to the caller as checked exceptions.
 */
package com.pelletix.rtc.notation.editor.utility;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Converts between XML text and DOM elements.
 */
public class XMLConverter {
    public static Element getElementFromString(String xml) throws Exception {
        if (xml == null) {
            // Null is rejected here with its own message rather than failing inside the parser.
            throw new IllegalArgumentException("No XML given");
        }
        // The default factory is used, so the parser is not namespace-aware.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    public static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public static String getStringFromElement(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indenting adds line breaks between elements. No output property omits the XML
        // declaration.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }
}
