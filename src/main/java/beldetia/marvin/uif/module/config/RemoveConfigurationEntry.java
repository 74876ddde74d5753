package beldetia.marvin.uif.module.config;

/**
 * Configuration entry that removes the item at a path: group ids and the item id joined by '/'.
 */
public class RemoveConfigurationEntry {
    private final String path;

    public RemoveConfigurationEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
