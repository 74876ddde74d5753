package beldetia.marvin.util.text;

/**
 * Splits a string at a separator character, keeping empty tokens.
 */
public class MStringTokenizer
{
	private final String str;
	private final char sep;
	private int pos = 0;

	public MStringTokenizer(String s, char sep)
	{
		this.str = s;
		this.sep = sep;
	}

	/**
	 * @return the next token without surrounding white space, <code>null</code> at the end
	 */
	public String trimNextToken()
	{
		if (pos > str.length())
			return null;
		int i = str.indexOf(sep, pos);
		if (i < 0)
			i = str.length();
		String t = str.substring(pos, i).trim();
		pos = i+1;
		return t;
	}
}
