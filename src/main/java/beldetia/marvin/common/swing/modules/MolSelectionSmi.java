package beldetia.marvin.common.swing.modules;

/**
 * A molecule on the clipboard as SMILES text.
 */
public class MolSelectionSmi extends MolSelection
{
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("copy")) {
			Object[] a = (Object[])arg;
			a[4] = "smiles";
		}
		return super.callback(verb, arg);
	}
}
