package beldetia.marvin.uif.model;

/**
 * A plain group of items, such as a popup.
 */
public class DefaultItemGroup extends ItemGroup {

    public DefaultItemGroup(String id) {
        super(id);
    }
}
