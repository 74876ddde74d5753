package beldetia.marvin.uif.model;

/**
 * A separator. An expansion point is a separator that marks where configuration entries put
 * their items into the group.
 */
public class Separator extends Item {
    private final boolean expansion;

    public Separator(String id, boolean expansion) {
        super(id, null);
        this.expansion = expansion;
    }

    @Override
    public boolean isSeparator() {
        return true;
    }

    @Override
    public boolean isExpansionPoint() {
        return expansion;
    }
}
