/*
 * Converts remove configuration entries to and from an element named remove, whose only data is
 * the entry path; element creation and path reading come from AbstractEntryHandler.
 */
package beldetia.marvin.uif.builder.handler.config;

import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.module.config.RemoveConfigurationEntry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RemoveEntryHandler extends AbstractEntryHandler {
    public static final String TAG_NAME = "remove";

    private static final Handler INSTANCE = new RemoveEntryHandler();

    public RemoveEntryHandler() {
        super(TAG_NAME);
    }

    public static Handler getInstance() {
        return INSTANCE;
    }

    public void marshal(Object o, Node parentElem) throws MarshalException {
        RemoveConfigurationEntry entry = (RemoveConfigurationEntry) o;
        Element el = createInstance(parentElem);

        // The attribute name is written literally here, while unmarshal reads it through the
        // inherited getPathAttribute, so both sides must agree on the name for a round trip.
        el.setAttribute("path", entry.getPath());
    }

    public Object unmarshal(Element el, UnmarshallingContext context)
                                                    throws MarshalException {
        return new RemoveConfigurationEntry(getPathAttribute(el));
    }
}
