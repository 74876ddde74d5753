/*
 * Loads a command menu from an XML resource named by the "xml" key of this plugger's resource
 * bundle, and maps graphics objects to insert-command names. init opens the resource and hands it
 * to readXML, which reads at most one definitions block of MObjects into an id map and then any
 * menu blocks. readMenu recurses into nested menus, adding a folder for each, and each item
 * becomes a command through addCommand, carrying the MObject its mobjRef names in that map.
 * Serialization stores only a version byte.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.common.MGUIXMLReader;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class MObjectPlugger extends CommandPlugger {

    private static final long serialVersionUID = -3008955269420953203L;

    /* (non-Javadoc)
     * @see beldetia.marvin.plugin.CommandPlugger#init(java.lang.String)
     */
    @Override
    public void init(final String resourceRoot) {
        super.init(resourceRoot);
        String xmlName = getResourceBundle(getClass().getName(), resourceRoot).getString("xml");
        InputStream in = Environment.getResourceAsStream(this.getClass(), xmlName);
        // A missing resource fails at once, and the message names the package that was searched.
        if (in == null) throw new RuntimeException(xmlName + ": resource not found in " + this.getClass().getPackage());
        try {
            readXML(in);
        } catch (IOException e) {
            // IOException is checked, so it is rethrown as an unchecked exception; the finally
            // block still closes the stream.
            throw JavaLangUtil.newRuntimeException(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to do once the resource has been read
            }
        }
    }

    @Override
    public String getCommand(final MObject mobj) {
        // The checks run in order and the first match wins; any other object type gives null.
        if (mobj instanceof MTextBox) return "insertText";
        if (mobj instanceof MRectangle) return "insertGraphicsRectangle";
        // An electron flow with exactly 1 electron maps to insertEFlow1, and any other count maps
        // to insertEFlow2.
        if (mobj instanceof MEFlow) return (((MEFlow)mobj).getNumElectrons() == 1) ? "insertEFlow1" : "insertEFlow2";
        // A polyline with exactly 2 points is a line; with 3 points it gives
        // insertGraphicsPolyline.
        if (mobj instanceof MPolyline) return ((MPolyline)mobj).getPointCount() == 2 ? "insertGraphicsLine" : "insertGraphicsPolyline";
        else return null;
    }

    /* Analyzes all code involved in command definition.
     */
    protected void readXML(final InputStream in) throws IOException {

        Hashtable idMap = new Hashtable();
        MGUIXMLReader r = new MGUIXMLReader(in);
        String tag;
        // Set after the first definitions block, so a second block throws an IOException.
        boolean hasDefinitions = false;
        try {
            while ((tag = r.readNextTag(null)) != null) {
                if (tag.equalsIgnoreCase("definitions")) {
                    if (hasDefinitions) throw new IOException ("only one definitions block is allowed");
                    readDefinitions(r, idMap);
                    hasDefinitions = true;
                }

                else if (tag.equalsIgnoreCase("menu")) readMenu(r, idMap, 0);
            }
        } catch (IOException ex) {
            // Prefixes the reader's line count, e.g. "12: only one definitions block is allowed",
            // and keeps the original exception as cause where possible.
            IOException ioe = new IOException ("" + r.getLineCount() + ": " + ex.getMessage());
            JavaLangUtil.setCauseIfPossible(ioe, ex);
            throw ioe;
        }
    }

    private void readDefinitions(final MGUIXMLReader r, final Hashtable idMap) throws IOException {

        String tag;
        while ((tag = r.readNextTag(null)) != null) {
            // Only a closing definitions tag that is not self-closing ends the block; any tag
            // other than MObject is rejected.
            if (tag.equalsIgnoreCase("definitions") && r.isTagClosing() && !r.isTagSingle()) break;
            else if (tag.equalsIgnoreCase("MObject"))
                r.readObject("MObject",
                    (mObjectClass == null ?
                        mObjectClass = classForName("beldetia.struc.MObject") :
                        mObjectClass),
                    null, idMap);
            else throw new IOException ("tag \"" + tag + "\" not allowed in definitions");
        }
    }
    /**
     * Looked up lazily on first use and then reused.
     */
    static Class mObjectClass;

    private void readMenu(final MGUIXMLReader r, final Hashtable idMap, final int level) throws IOException {

        final String name = r.getTagProperty("nameKey");
        String tag;
        // The top-level menu (level 0) adds no folder; each nested menu adds a folder under its
        // own nameKey.
        if (level > 0) addFolder(name, (pluggerClass == null ? pluggerClass = classForName("beldetia.marvin.sketch.MObjectPlugger") : pluggerClass));
        while ((tag = r.readNextTag(null)) != null) {
            // An opening nested menu recurses one level deeper, and a closing menu tag ends the
            // current level.
            if (tag.equalsIgnoreCase("menu")  && !r.isTagSingle()) if (r.isTagClosing()) break; else readMenu(r, idMap, level + 1);
            // Items are registered under the nameKey of the menu that encloses them.
            if (tag.equalsIgnoreCase("item")) readItem(r, name, idMap);
        }
    }

    private void readItem(final MGUIXMLReader r, final String name, final Hashtable idMap) throws IOException {

        final String nameKey = r.getTagProperty("nameKey");
        final String smName = r.getTagProperty("sm");
        String ref = r.getTagProperty("mobjRef");
        if (!r.isTagSingle()) { // skips the item's content up to its closing tag
            String tag;
            while ((tag = r.readNextTag(null)) != null) {
                if (tag.equalsIgnoreCase("item") && r.isTagClosing() && !r.isTagSingle()) break;
            }
        }

        // Checked only after the item's content has been skipped, so the error's line count points
        // past the item.
        if (smName == null) throw new IOException ("SketchMode (sm) unspecified");
        // mobjRef is looked up among the objects from the definitions block; an id not defined
        // there, or no mobjRef, yields a null MObject.
        addCommand(nameKey, smName, ref != null ? (MObject)idMap.get(ref) : null, name, (pluggerClass == null ? pluggerClass = classForName("beldetia.marvin.sketch.MObjectPlugger") : pluggerClass));
   }
    /**
     * Shared lazy cache of this class, used for every folder and command added.
     */
    static Class pluggerClass;

    /* Serialization.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {

        // No state is written, only the format version.
        out.writeByte(0); // version
    }

    private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {

        final byte version = in.readByte();
        // Version 0 is accepted; any higher version is rejected as coming from a future format.
        if (version > 0) throw new IOException ("Cannot deserialize graphics object plugger with future version (" + version + ")");
    }

    static Class classForName(final String cname) {
        // repackage exception into an unchecked kind
        try {
            return Class.forName(cname);
        } catch (ClassNotFoundException ex) {
            // Turns a missing class into an unchecked NoClassDefFoundError and keeps the
            // ClassNotFoundException as its cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }
}
