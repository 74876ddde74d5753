package beldetia.marvin.space;

/**
 * Tells that the 3D viewer is installed: {@link beldetia.marvin.util.Environment#isMSpaceEnabled()}
 * looks for this class, and the viewer checks here that JOGL can be loaded.
 */
public class MSpaceInstaller {
    private MSpaceInstaller() {
    }

    /**
     * Loads JOGL's OpenGL profiles.
     * @exception UnsatisfiedLinkError if JOGL or its native libraries are missing
     */
    public static void checkJogl() {
        try {
            Class.forName("com.jogamp.opengl.GLProfile");
        } catch (ClassNotFoundException ex) {
            throw new UnsatisfiedLinkError("JOGL is not on the class path");
        }
        com.jogamp.opengl.GLProfile.initSingleton();
    }
}
