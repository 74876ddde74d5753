package beldetia.marvin.sketch;

import beldetia.struc.Sgroup;

/**
 * The S-group an edit is asked for (the pointed or selected one).
 */
public class SgroupPO {
    private final Sgroup sgroup;

    public SgroupPO(Sgroup sgroup) {
        this.sgroup = sgroup;
    }

    public Sgroup getSgroup() {
        return sgroup;
    }
}
