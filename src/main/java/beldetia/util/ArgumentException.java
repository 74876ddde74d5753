package beldetia.util;

/**
 * A command-line argument that does not fit the options looked up by {@link CLQ}.
 */
public class ArgumentException extends Exception {

    public ArgumentException(String msg) {
        super(msg);
    }
}
