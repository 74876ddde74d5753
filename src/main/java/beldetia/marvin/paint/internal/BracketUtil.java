package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;

/**
 * Geometry helpers of S-group brackets.
 */
public class BracketUtil {

    private BracketUtil() {
    }

    /**
     * The angle a-centre-b in radians (0 to pi), measured in the x-y plane. 0 if a or b
     * coincides with the centre.
     */
    public static double calculateAngle(DPoint3 a, DPoint3 b, DPoint3 centre) {
        double ax = a.x - centre.x, ay = a.y - centre.y;
        double bx = b.x - centre.x, by = b.y - centre.y;
        double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
        if (la == 0 || lb == 0)
            return 0;
        double c = (ax * bx + ay * by) / (la * lb);
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }
}
