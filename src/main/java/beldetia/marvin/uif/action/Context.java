package beldetia.marvin.uif.action;

/**
 * The place an action is invoked from (e.g. the point of a popup menu): answers what lies there.
 */
public interface Context {

    /**
     * @param type the kind of object asked for
     * @return the object of that kind at this context, <code>null</code> if there is none
     */
    Object lookup(Class type);
}
