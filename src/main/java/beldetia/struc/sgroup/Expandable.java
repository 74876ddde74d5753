package beldetia.struc.sgroup;

/**
 * An S-group that can be shown contracted (as one abbreviation atom) or expanded.
 */
public interface Expandable {
    boolean isExpanded();

    /** Expands the group; returns false if it was expanded already. */
    boolean expand(int opts);

    /** Contracts the group; returns false if it was contracted already. */
    boolean contract(int opts);
}
