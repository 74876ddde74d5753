package beldetia.marvin.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads the tags of a GUI configuration XML one after the other (text between tags, comments and
 * the XML declaration are skipped), and builds objects described by tags.
 * <p>
 * An object tag names its class with the attribute <code>class</code> (or by the tag name
 * itself); a short name is looked up in the package of the expected class, then in
 * <code>beldetia.struc</code> and <code>beldetia.struc.graphics</code>. Its constructor gets the
 * objects of the child tags, then the comma-separated values of the attribute <code>args</code>.
 * Every other attribute is set through its setter (<code>text="A"</code> calls
 * <code>setText("A")</code>). The attribute <code>id</code> puts the object in the id map;
 * <code>ref="ID"</code> stands for the object of that id. Example:
 * <pre>
 * &lt;MObject id="rect" class="MRectangle"&gt;&lt;MPoint args="0,0,0"/&gt;&lt;MPoint args="1,1,0"/&gt;&lt;/MObject&gt;
 * </pre>
 */
public class MGUIXMLReader
{
	private static final String[] PACKAGES = {"beldetia.struc.", "beldetia.struc.graphics."};

	private final Reader in;
	private int lineCount = 1;
	private int pushback = -2;
	private String tagName;
	private boolean closing, single;
	private final Map props = new LinkedHashMap();

	public MGUIXMLReader(InputStream is) throws IOException
	{
		in = new InputStreamReader(is, "UTF-8");
	}

	/** @return the number of the line being read */
	public int getLineCount()
	{
		return lineCount;
	}

	private int read() throws IOException
	{
		int c;
		if (pushback != -2) {
			c = pushback;
			pushback = -2;
		} else
			c = in.read();
		if (c == '\n')
			lineCount++;
		return c;
	}

	private void unread(int c)
	{
		if (c == '\n')
			lineCount--;
		pushback = c;
	}

	/**
	 * Reads the next tag.
	 *
	 * @param name if not <code>null</code>, tags of other names are skipped
	 * @return the tag name, <code>null</code> at the end of the input
	 */
	public String readNextTag(String name) throws IOException
	{
		while (true) {
			String t = readTag();
			if (t == null || name == null || t.equalsIgnoreCase(name))
				return t;
		}
	}

	private String readTag() throws IOException
	{
		int c;
		while ((c = read()) != -1 && c != '<') {}
		if (c == -1)
			return null;
		c = read();
		if (c == '!' || c == '?') {
			// comment, declaration or processing instruction
			StringBuffer sb = new StringBuffer();
			while ((c = read()) != -1) {
				sb.append((char)c);
				if (c == '>' && (sb.indexOf("--") != 0 || sb.toString().endsWith("-->")))
					break;
			}
			if (c == -1)
				throw new IOException("unterminated tag");
			return readTag();
		}
		props.clear();
		closing = c == '/';
		single = false;
		if (!closing)
			unread(c);
		StringBuffer sb = new StringBuffer();
		while ((c = read()) != -1 && !Character.isWhitespace((char)c) && c != '>' && c != '/')
			sb.append((char)c);
		tagName = sb.toString();
		if (tagName.length() == 0)
			throw new IOException("tag name expected");
		unread(c);
		while (true) {
			c = skipSpace();
			if (c == -1)
				throw new IOException("unterminated tag <" + tagName);
			if (c == '>')
				break;
			if (c == '/') {
				if (read() != '>')
					throw new IOException("'>' expected after '/' in tag <" + tagName);
				single = true;
				closing = true;
				break;
			}
			StringBuffer key = new StringBuffer();
			key.append((char)c);
			while ((c = read()) != -1 && c != '=' && !Character.isWhitespace((char)c) && c != '>')
				key.append((char)c);
			if (Character.isWhitespace((char)c))
				c = skipSpace();
			if (c != '=')
				throw new IOException("'=' expected after attribute " + key + " in tag <" + tagName);
			int q = skipSpace();
			if (q != '"' && q != '\'')
				throw new IOException("quoted value expected for attribute " + key + " in tag <" + tagName);
			StringBuffer val = new StringBuffer();
			while ((c = read()) != -1 && c != q)
				val.append((char)c);
			if (c == -1)
				throw new IOException("unterminated value of attribute " + key);
			props.put(key.toString(), decode(val.toString()));
		}
		return tagName;
	}

	private int skipSpace() throws IOException
	{
		int c;
		while ((c = read()) != -1 && Character.isWhitespace((char)c)) {}
		return c;
	}

	private static String decode(String s)
	{
		if (s.indexOf('&') < 0)
			return s;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
			.replace("&amp;", "&");
	}

	/** @return whether the current tag closes an element (<code>&lt;/a&gt;</code> or <code>&lt;a/&gt;</code>) */
	public boolean isTagClosing()
	{
		return closing;
	}

	/** @return whether the current tag is an empty element (<code>&lt;a/&gt;</code>) */
	public boolean isTagSingle()
	{
		return single;
	}

	/** @return an attribute of the current tag, <code>null</code> if absent */
	public String getTagProperty(String key)
	{
		return (String)props.get(key);
	}

	/**
	 * Builds the object described by the current tag (and its children, up to its closing tag).
	 *
	 * @param tag the tag name of the object
	 * @param type the class the object must be an instance of
	 * @param parent not used, may be <code>null</code>
	 * @param idMap ids of the objects read so far; the new one is added if it has an id
	 * @return the object
	 */
	public Object readObject(String tag, Class type, Object parent, Hashtable idMap) throws IOException
	{
		if (tagName == null || !tagName.equalsIgnoreCase(tag) || (closing && !single))
			throw new IOException("<" + tag + "> expected");
		Map attrs = new LinkedHashMap(props);
		boolean hasChildren = !single;
		String ref = (String)attrs.get("ref");
		List args = new ArrayList();
		if (hasChildren) {
			String t;
			while ((t = readTag()) != null) {
				if (closing && !single) {
					if (!t.equalsIgnoreCase(tag))
						throw new IOException("</" + tag + "> expected instead of </" + t + ">");
					break;
				}
				args.add(readObject(t, Object.class, parent, idMap));
			}
			if (t == null)
				throw new IOException("unterminated <" + tag + ">");
		}
		if (ref != null) {
			Object o = idMap.get(ref);
			if (o == null)
				throw new IOException("undefined reference " + ref);
			return o;
		}
		String cname = (String)attrs.get("class");
		Class c = findClass(cname != null ? cname : tag, type);
		String a = (String)attrs.get("args");
		if (a != null) {
			StringTokenizer st = new StringTokenizer(a, ",");
			while (st.hasMoreTokens())
				args.add(st.nextToken().trim());
		}
		Object o = construct(c, args);
		for (Object k : attrs.keySet()) {
			String key = (String)k;
			if (key.equals("class") || key.equals("id") || key.equals("args"))
				continue;
			set(o, key, (String)attrs.get(key));
		}
		String id = (String)attrs.get("id");
		if (id != null && idMap != null)
			idMap.put(id, o);
		return o;
	}

	private static Class findClass(String name, Class type) throws IOException
	{
		List names = new ArrayList();
		names.add(name);
		if (type.getPackage() != null)
			names.add(type.getPackage().getName() + "." + name);
		for (int i=0; i<PACKAGES.length; i++)
			names.add(PACKAGES[i] + name);
		for (int i=0; i<names.size(); i++) {
			try {
				Class c = Class.forName((String)names.get(i));
				if (!type.isAssignableFrom(c))
					throw new IOException(c.getName() + " is not a " + type.getName());
				return c;
			} catch (ClassNotFoundException ex) {
			}
		}
		throw new IOException("class " + name + " not found");
	}

	private static Object construct(Class c, List args) throws IOException
	{
		Constructor[] cs = c.getConstructors();
		for (int i=0; i<cs.length; i++) {
			Class[] pt = cs[i].getParameterTypes();
			if (pt.length != args.size())
				continue;
			Object[] v = new Object[pt.length];
			boolean ok = true;
			for (int k=0; k<pt.length && ok; k++) {
				v[k] = convert(args.get(k), pt[k]);
				ok = v[k] != null;
			}
			if (!ok)
				continue;
			try {
				return cs[i].newInstance(v);
			} catch (Exception ex) {
				IOException e = new IOException("cannot create " + c.getName() + ": " + ex);
				e.initCause(ex);
				throw e;
			}
		}
		throw new IOException("no constructor of " + c.getName() + " takes " + args.size() + " such arguments");
	}

	/**
	 * @return the value as the type, <code>null</code> if it does not fit
	 */
	private static Object convert(Object v, Class t)
	{
		if (!(v instanceof String))
			return t.isInstance(v) ? v : null;
		String s = (String)v;
		try {
			if (t == String.class || t == Object.class)
				return s;
			if (t == int.class || t == Integer.class)
				return Integer.valueOf(s);
			if (t == double.class || t == Double.class)
				return Double.valueOf(s);
			if (t == float.class || t == Float.class)
				return Float.valueOf(s);
			if (t == boolean.class || t == Boolean.class)
				return s.equals("true") || s.equals("false") ? Boolean.valueOf(s) : null;
		} catch (NumberFormatException ex) {
		}
		return null;
	}

	private static void set(Object o, String key, String value) throws IOException
	{
		String m = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		Method[] ms = o.getClass().getMethods();
		for (int i=0; i<ms.length; i++) {
			if (!ms[i].getName().equals(m) || ms[i].getParameterTypes().length != 1)
				continue;
			Object v = convert(value, ms[i].getParameterTypes()[0]);
			if (v == null)
				continue;
			try {
				ms[i].invoke(o, new Object[] {v});
				return;
			} catch (Exception ex) {
				IOException e = new IOException("cannot set " + key + " of " + o.getClass().getName());
				e.initCause(ex);
				throw e;
			}
		}
		throw new IOException("no property " + key + " in " + o.getClass().getName());
	}
}
