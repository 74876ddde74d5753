package beldetia.marvin.uif.model;

/**
 * A group shown as a menu (a submenu inside another menu or popup).
 */
public class MenuGroup extends ItemGroup {

    public MenuGroup(String id) {
        super(id);
    }
}
