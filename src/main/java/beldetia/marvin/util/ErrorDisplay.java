package beldetia.marvin.util;

/**
 * Shows errors and warnings to the user.
 */
public interface ErrorDisplay
{
	void error(String msg, Throwable t);
	void error(Throwable t);
	void firewallError(SecurityException ex, String msg);
	void warning(String title, String msg);
}
