package beldetia.marvin.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A part of the program loaded by name when first needed.
 * <p>
 * Short names: <code>"a.b.Name"</code> is the class <code>beldetia.marvin.a.b.modules.Name</code>,
 * a bare <code>"Name"</code> is <code>beldetia.marvin.modules.Name</code>.
 */
public abstract class MarvinModule
{
	public MarvinModule()
	{
	}

	/**
	 * The module's function; the default does nothing.
	 */
	public Object modfunc(Object arg)
	{
		return null;
	}

	/**
	 * @return the class name of a short module name
	 */
	public static String getClassName(String shortName)
	{
		int i = shortName.lastIndexOf('.');
		if (i < 0)
			return "beldetia.marvin.modules.".concat(shortName);
		return "beldetia.marvin."+shortName.substring(0, i)+".modules"+shortName.substring(i);
	}

	/**
	 * Creates a module with its no-argument constructor.
	 *
	 * @param parent the object asking, not used by the loader
	 * @return the module, <code>null</code> if its class is absent
	 */
	public static Object load(String name, Object parent)
	{
		return load(name, null, null, parent);
	}

	/**
	 * Creates a module with the constructor of the given parameter types.
	 *
	 * @return the module, <code>null</code> if its class is absent
	 * @throws RuntimeException if the module cannot be created
	 */
	public static Object load(String name, Class[] types, Object[] args, Object parent)
	{
		try {
			return loadClass(getClassName(name), types, args, parent);
		} catch (ClassNotFoundException ex) {
			return null;
		} catch (InvocationTargetException ex) {
			Throwable t = ex.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			if (t instanceof Error)
				throw (Error)t;
			throw new RuntimeException("cannot create module "+name, t);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException("cannot create module "+name, ex);
		}
	}

	/**
	 * Creates an object of the named class.
	 *
	 * @param className the full class name
	 */
	public static Object loadClass(String className, Class[] types, Object[] args, Object parent)
		throws IllegalAccessException, InstantiationException, NoSuchMethodException,
			   ClassNotFoundException, InvocationTargetException
	{
		Class c = Class.forName(className);
		Constructor k = c.getConstructor(types != null ? types : new Class[0]);
		return k.newInstance(args != null ? args : new Object[0]);
	}
}
