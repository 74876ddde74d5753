/*
 * Reads expansion-point elements into a Separator built with true as its second argument, the form
 * the class comment equates with a separator marked as expansion. Writing is inherited from
 * ItemHandler.
 */
package beldetia.marvin.uif.builder.handler.item;

import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.model.Separator;

import org.w3c.dom.Element;

/**
 * Handler of expansion-point elements, another spelling of
 * <code>&lt;separator expansion="true"/&gt;</code>.
 */
public class ExpansionPointHandler extends ItemHandler {
    public static final String TAG_NAME = "expansion-point";

    /**
     * One shared instance, returned by getInstance.
     */
    private static final Handler INSTANCE = new ExpansionPointHandler();

    public ExpansionPointHandler() {
        super(TAG_NAME);
    }

    public static Handler getInstance() {
        return INSTANCE;
    }

    @Override
    public Object unmarshal(Element el, UnmarshallingContext context) throws MarshalException {
        Separator separator = new Separator(getID(el), true);
        // The element's remaining item properties are filled in by ItemHandler.readItemProperties,
        // with null as its third argument.
        readItemProperties(separator, el, null);
        return separator;
    }
}
