package beldetia.marvin.modelling.debug;

/**
 * Gates the visual parts of the debug trace by level (2: 3D viewer pop-ups, 3: images) and counts
 * the detail depth of the running task.
 */
public class Tracer {
  private final debugPrintout debug;
  private final int visualisation;
  private int taskID = 0;
  private int detail = 0;

  public Tracer(debugPrintout debug, int visualisation) {
    this.debug = debug;
    this.visualisation = visualisation;
  }

  /** One counter serves every debug file name. */
  public static String getNewID() {
    return CleanDebug.getNewStringID();
  }

  /** True if content of the level is wanted; the page notes what is left out. */
  public boolean getVisualisationStateWithNotification(int level) {
    if (level <= visualisation)
      return true;
    if (debug != null)
      debug.println("(visualisation level " + level + " off)");
    return false;
  }

  public debugPrintout getDebug() {
    return debug;
  }

  public void placeVisualisationContent(int level, String html) {
    if (debug != null && level <= visualisation)
      debug.print(html);
  }

  public void changeTaskID(int id) {
    taskID = id;
    if (debug != null)
      debug.println("Task " + id);
  }

  /** The current detail depth, to be handed back to decDetail. */
  public int getNodeID() {
    return detail;
  }

  public void incDetail(int d) {
    detail = Math.max(detail, d);
  }

  public void decDetail(int nodeID) {
    detail = nodeID;
  }
}
