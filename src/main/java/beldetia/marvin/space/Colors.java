package beldetia.marvin.space;

/**
 * Colors of the 3D viewer as signed bytes for <code>glColor3bv</code>, where 127 is full
 * intensity. All components are 0..127.
 */
public class Colors {
    public static byte[] white = {127, 127, 127};
    public static byte[] selected = {127, 127, 0};

    /** Coil, helix, sheet and turn (types 1 to 4); anything else is white. */
    private static final byte[][] SECONDARY = {
        {127, 127, 127}, {127, 0, 64}, {127, 100, 0}, {50, 90, 127}};

    private static final byte[][] CHAINS = {
        {0, 127, 0}, {0, 64, 127}, {127, 64, 0}, {127, 0, 127}, {0, 127, 127}, {127, 127, 0},
        {127, 32, 32}, {64, 64, 127}};

    /** By residue type id: unknown, the 20 amino acids, then the nucleotides. */
    private static final byte[][] RESIDUES = {
        {100, 100, 100},
        {100, 100, 100}, {10, 10, 127}, {0, 110, 110}, {115, 5, 5}, {115, 115, 0},
        {0, 110, 110}, {115, 5, 5}, {117, 117, 117}, {65, 65, 105}, {7, 75, 7},
        {7, 75, 7}, {10, 10, 127}, {115, 115, 0}, {25, 25, 85}, {110, 75, 65},
        {125, 75, 0}, {125, 75, 0}, {90, 40, 90}, {25, 25, 85}, {7, 75, 7},
        {80, 80, 127}, {127, 80, 80}, {80, 127, 80}, {127, 127, 80}, {127, 80, 127},
        {80, 80, 127}, {127, 80, 80}, {80, 127, 80}, {127, 80, 127}, {127, 127, 80}};

    public static byte[] getSecondaryTypeColor(int type) {
        return (type >= 1 && type <= SECONDARY.length) ? SECONDARY[type - 1] : white;
    }

    public static byte[] getChainColor(int chain) {
        return CHAINS[Math.abs(chain) % CHAINS.length];
    }

    public static byte[] getResidueByteColor(int residueTypeId) {
        return (residueTypeId >= 0 && residueTypeId < RESIDUES.length) ? RESIDUES[residueTypeId] : RESIDUES[0];
    }

    /** Element colors by atomic number for the atoms of plain molecules. */
    public static byte[] getAtomColor(int atno) {
        switch (atno) {
            case 1: return white;
            case 6: return new byte[] {70, 70, 70};
            case 7: return new byte[] {20, 20, 127};
            case 8: return new byte[] {127, 10, 10};
            case 9: case 17: return new byte[] {15, 120, 15};
            case 15: return new byte[] {127, 64, 0};
            case 16: return new byte[] {127, 127, 20};
            default: return new byte[] {110, 60, 110};
        }
    }
}
