package beldetia.marvin.util;

/**
 * An object driven by named verbs, e.g. a module loaded by name.
 */
public interface CallbackIface
{
	Object callback(String verb, Object arg);
}
