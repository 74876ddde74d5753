package beldetia.marvin.paint;

/**
 * The display option bits and the names of their values.
 * <pre>
 * bits 0-1    implicit hydrogens      IMPLICITH_LEVELS[d&amp;3]
 * bit  2      explicit hydrogens visible
 * bits 3-5    navigation mode         MM_MODES[(d&amp;0x38)&gt;&gt;3]
 * bits 6-7    color scheme            COLOR_SCHEMES[(d&amp;0xc0)&gt;&gt;6]
 * bit  8      set coloring            bit 9  graph invariants
 * bit  10     atom symbols            bit 11 atom numbers
 * bit  12     atom mapping            bit 13 bond lengths
 * bits 14-15  chirality labels        RS_OPTIONS[(d&amp;0xc000)&gt;&gt;14]
 * bit  16     E/Z labels
 * bits 17-19  rendering style         RENDERING_STYLES[(d&amp;0xe0000)&gt;&gt;17]
 * bit  20     down wedge mode         DOWNWEDGE_MODES[(d&amp;0x100000)&gt;&gt;20]
 * bits 21-22  any bond style          ANYBOND_STYLES[(d&amp;0x600000)&gt;&gt;21]
 * bit  23     display quality (0 low, 1 high)
 * bit  24     lone pairs              bit 25 absolute stereo label
 * bit  26     R-groups
 * </pre>
 */
public interface DispOptConsts
{
	String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};
	String[] MM_MODES = {"translate", "zoom", "rotZ", "rot3d", "zoomrot", "zoomrotZ", "translate3d", "select"};
	String[] COLOR_SCHEMES = {"mono", "cpk", "shapely", "group"};
	String[] RS_OPTIONS = {"off", "selected", "all"};
	String[] RENDERING_STYLES = {"wireframe", "wireknobs", "sticks", "ballstick", "spacefill"};
	String[] DOWNWEDGE_MODES = {"mdl", "os"};
	String[] ANYBOND_STYLES = {"auto", "dashed", "solid"};
}
