/*
 * Collects what the parser reads, in document order, and turns it into groups on the first
 * apply(). These are a "menubar" group filled with top-level menus and items, toolbars and popups
 * by id, and popups with a parent inserted into that parent; remove entries then take items out
 * again. The groups map is built once, and getGroup, getMenuBar and getToolBar each call apply()
 * first and then walk a slash-separated path through it. Because apply() changes the entry objects
 * themselves, write() must run before apply() to reproduce the document as read.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.support.DefaultActionRegistry;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.config.PopupEntryHandler;
import beldetia.marvin.uif.builder.handler.config.RemoveEntryHandler;
import beldetia.marvin.uif.builder.handler.config.ToolBarEntryHandler;
import beldetia.marvin.uif.builder.handler.item.ItemHandler;
import beldetia.marvin.uif.builder.handler.item.MenuHandler;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.MenuGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.config.PopupConfigurationEntry;
import beldetia.marvin.uif.module.config.RemoveConfigurationEntry;
import beldetia.marvin.uif.module.config.ToolBarEntry;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A uif configuration as read: its actions and its entries in document order. {@link #apply()}
 * builds the groups the controllers show: the menu bar (group "menubar", the top-level menus),
 * the popups and the toolbars, with popups put under their parents and removed items taken out.
 */
public class Configuration {
    public static final String MENUBAR_ID = "menubar";

    private final DefaultActionRegistry registry;
    private final List<Object> entries = new ArrayList<Object>();
    /**
     * Null until apply() has run; holds the groups by id in the order they were added.
     */
    private Map<String, ItemGroup> groups;

    Configuration(DefaultActionRegistry registry) {
        this.registry = registry;
    }

    public DefaultActionRegistry getRegistry() {
        return registry;
    }

    void addEntry(Object entry) {
        entries.add(entry);
    }

    /**
     * @return the entries: action elements, MenuGroups and Items of the menu bar,
     *         PopupConfigurationEntries, ToolBarEntries and RemoveConfigurationEntries
     */
    public List<Object> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Applies the entries in document order. It changes the entries' groups, so write a
     * configuration before applying it.
     */
    public void apply() throws ParserException {
        // Later calls return at once. This also ends the nested apply() that getGroup makes while
        // a popup's parent is resolved below.
        if (groups != null) {
            return;
        }
        // Set before the loop, so that the nested call sees a non-null map and returns.
        groups = new LinkedHashMap<String, ItemGroup>();
        DefaultItemGroup menuBar = new DefaultItemGroup(MENUBAR_ID);
        groups.put(MENUBAR_ID, menuBar);
        boolean applied = false;
        try {
        for (Object entry : entries) {
            if (entry instanceof MenuGroup) {
                menuBar.add((MenuGroup) entry);
            } else if (entry instanceof ToolBarEntry) {
                ToolBarGroup toolBar = ((ToolBarEntry) entry).getToolBar();
                groups.put(toolBar.getID(), toolBar);
            } else if (entry instanceof PopupConfigurationEntry) {
                PopupConfigurationEntry popupEntry = (PopupConfigurationEntry) entry;
                ItemGroup popup = popupEntry.getPopup();
                groups.put(popup.getID(), popup);
                // The parent path is looked up among the groups added so far, so the parent must
                // come earlier in the document; an unknown parent throws.
                if (popupEntry.getParent() != null) {
                    insert(getGroup(popupEntry.getParent()), popup);
                }
            } else if (entry instanceof Item) {
                menuBar.add((Item) entry);
            } else if (entry instanceof RemoveConfigurationEntry) {
                String path = ((RemoveConfigurationEntry) entry).getPath();
                // A path needs at least one slash. For "menubar/file/exit" the item is found by
                // the full path and removed from the group at "menubar/file"; a bare "menubar" or
                // an unknown item throws.
                int slash = path.lastIndexOf('/');
                Item item = find(path);
                if (slash < 0 || item == null) {
                    throw new ParserException("Cannot remove \"" + path + "\": no such item");
                }
                ((ItemGroup) find(path.substring(0, slash))).remove(item);
            }
        }
        applied = true;
        } finally {
            // After any failure the map is dropped again, so the next call starts over from the
            // entries.
            if (!applied) {
                groups = null;
            }
        }
    }

    // at the parent's first expansion point, else at its end
    private static void insert(ItemGroup parent, ItemGroup popup) {
        // Puts the popup just after the first expansion point, at index 3 when the point is at
        // index 2; with no expansion point the popup is appended.
        for (int i = 0; i < parent.getItemCount(); i++) {
            if (parent.getItem(i).isExpansionPoint()) {
                parent.add(i + 1, popup);
                return;
            }
        }
        parent.add(popup);
    }

    private Item find(String path) {
        // The first segment names a group in the map and each later segment a child found with
        // findItem. A segment under a non-group item, or an unknown id, yields null.
        String[] ids = path.split("/");
        Item item = groups.get(ids[0]);
        for (int i = 1; i < ids.length && item != null; i++) {
            item = item instanceof ItemGroup ? ((ItemGroup) item).findItem(ids[i]) : null;
        }
        return item;
    }

    /**
     * @param path a group id, then child ids, joined by '/'
     * @return the applied group at the path
     */
    public ItemGroup getGroup(String path) throws ParserException {
        apply();
        Item item = find(path);
        // Also rejects a path that ends at an item that is not a group.
        if (!(item instanceof ItemGroup)) {
            throw new ParserException("No menu, popup or toolbar at \"" + path + "\"");
        }
        return (ItemGroup) item;
    }

    public ItemGroup getMenuBar() throws ParserException {
        return getGroup(MENUBAR_ID);
    }

    public ToolBarGroup getToolBar(String id) throws ParserException {
        ItemGroup group = getGroup(id);
        if (!(group instanceof ToolBarGroup)) {
            throw new ParserException("\"" + id + "\" is not a toolbar");
        }
        return (ToolBarGroup) group;
    }

    /**
     * Writes the entries as a uif configuration that reads back to the same entries.
     */
    public void write(OutputStream out) throws ParserException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ConfigurationParser.ROOT_TAG);
            doc.appendChild(root);
            ConfigurationParser.RootHandler handler = new ConfigurationParser.RootHandler();
            for (Object entry : entries) {
                // Action elements were kept as read and are copied with their children; every
                // other entry is written by the handler registered for its tag.
                if (entry instanceof Element) {
                    root.appendChild(doc.importNode((Element) entry, true));
                } else {
                    handler.write(tagOf(entry), entry, root);
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (MarshalException ex) {
            // A ParserException carried inside is rethrown as it is; any other failure while
            // building or transforming the document is wrapped.
            throw ConfigurationParser.unwrap(ex);
        } catch (Exception ex) {
            throw new ParserException("Cannot write the configuration: " + ex.getMessage(), ex);
        }
    }

    private static String tagOf(Object entry) {
        // The menu check comes before the item check so that it wins for an entry that is both;
        // anything not matched is written as a remove entry.
        if (entry instanceof MenuGroup) {
            return MenuHandler.TAG_NAME;
        } else if (entry instanceof PopupConfigurationEntry) {
            return PopupEntryHandler.TAG_NAME;
        } else if (entry instanceof ToolBarEntry) {
            return ToolBarEntryHandler.TAG_NAME;
        } else if (entry instanceof Item) {
            return ItemHandler.TAG_NAME;
        }
        return RemoveEntryHandler.TAG_NAME;
    }
}
