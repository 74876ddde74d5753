/*
 * Reads and writes popup configuration entries by handing the popup element itself to the shared
 * PopupHandler instance and handling only the optional parent attribute. On write, the popup is
 * marshalled first, and the attribute is then set on the element left as the last child of the
 * parent node. On read, the parsed item group and the parent value are paired in a new
 * PopupConfigurationEntry.
 */
package beldetia.marvin.uif.builder.handler.config;

import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.builder.handler.item.PopupHandler;
import beldetia.marvin.uif.builder.util.DOMUtils;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.module.config.PopupConfigurationEntry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles a popup configuration entry. The element itself is parsed and written by PopupHandler;
 * this class adds the parent attribute.
 */
public class PopupEntryHandler implements Handler {
    
    public static final String TAG_NAME = "popup";
    public static final String PARENT_ATTRIBUTE = "parent";
    
    private static final Handler INSTANCE = new PopupEntryHandler();
  
    public static Handler getInstance() {
        return INSTANCE;
    }
    
    public String getTagName() {
        return TAG_NAME;
    }
    
    public void marshal(Object o, Node parentElem) throws MarshalException {
        PopupConfigurationEntry entry = (PopupConfigurationEntry) o;
        
        PopupHandler.getInstance().marshal(entry.getPopup(), parentElem);
        // A null parent writes no attribute. The cast assumes PopupHandler.marshal appended its
        // element as the last child of parentElem, so the attribute lands on the popup just
        // written.
        if (entry.getParent() != null) {
            ((Element) parentElem.getLastChild()).setAttribute(PARENT_ATTRIBUTE, entry.getParent());
        }
    }

    public Object unmarshal(Element el, UnmarshallingContext context)
                                                    throws MarshalException {
        ItemGroup popup = (ItemGroup) PopupHandler.getInstance().unmarshal(el, context);
        String parent = DOMUtils.getAttribute(el, PARENT_ATTRIBUTE);
        return new PopupConfigurationEntry(popup, parent);
    }
    
}
