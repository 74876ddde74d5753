/*
 * Base for handlers of entries that name their target item by a mandatory path attribute, which
 * getPathAttribute reads for subclasses.
 */
package beldetia.marvin.uif.builder.handler.config;

import beldetia.marvin.uif.builder.ParserException;
import beldetia.marvin.uif.builder.handler.AbstractHandler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.util.DOMUtils;

import org.w3c.dom.Element;

/**
 * Handler of a configuration entry that acts on the item at a path.
 */
public abstract class AbstractEntryHandler extends AbstractHandler {
    public static final String PATH_ATTRIBUTE = "path";

    public AbstractEntryHandler(String tagName) {
        super(tagName);
    }

    protected String getPathAttribute(Element el) throws MarshalException {
        try {
            // A missing path becomes a MarshalException carrying the ParserException, which
            // ConfigurationParser.unwrap later returns unchanged.
            return DOMUtils.getMandatoryAttribute(el, PATH_ATTRIBUTE);
        } catch (ParserException ex) {
            throw new MarshalException(ex);
        }
    }
}
