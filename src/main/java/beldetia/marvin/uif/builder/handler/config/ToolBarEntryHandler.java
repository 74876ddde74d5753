/*
 * Reads and writes tool bar configuration entries by passing all element work to the shared
 * ToolBarHandler instance, adding no attributes of its own.
 */
package beldetia.marvin.uif.builder.handler.config;

import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.builder.handler.item.ToolBarHandler;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.config.ToolBarEntry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ToolBarEntryHandler implements Handler {
    
    public static final String TAG_NAME = "toolbar";
    
    private static final Handler INSTANCE = new ToolBarEntryHandler();
  
    public static Handler getInstance() {
        return INSTANCE;
    }
    
    public String getTagName() {
        return TAG_NAME;
    }
    
    public void marshal(Object o, Node parentElem) throws MarshalException {
        ToolBarEntry entry = (ToolBarEntry) o;

        // Marshalling is left entirely to ToolBarHandler because the entry holds nothing beyond
        // the tool bar, so no attribute is set after this call.
        ToolBarHandler.getInstance().marshal(entry.getToolBar(), parentElem);
    }

    public Object unmarshal(Element el, UnmarshallingContext context)
                                                    throws MarshalException {
        // The cast assumes ToolBarHandler returns a ToolBarGroup; any other result fails with a
        // ClassCastException before the entry is built.
        ToolBarGroup toolBar = (ToolBarGroup) ToolBarHandler.getInstance().unmarshal(el, context);
        return new ToolBarEntry(toolBar);
    }
}
