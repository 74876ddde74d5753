package beldetia.marvin.modelling.md;

/** A molecular dynamics run could not be set up or failed. */
public class MDException extends Exception {
  public MDException(String message) {
    super(message);
  }
}
