package beldetia.marvin.uif.controller.support;

/**
 * Puts one item of a group into a container and keeps its components bound.
 */
public interface ItemController {

    /**
     * @return true when the item's components depend on the moment they are shown, so the
     *         container has to be filled again before it shows
     */
    boolean isDynamic();

    /**
     * Releases the bindings of the components this controller made.
     */
    void dispose();
}
