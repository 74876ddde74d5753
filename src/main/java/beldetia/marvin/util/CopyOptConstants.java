/*
 * String keys for clipboard copy options: COPY_AS values choose a copy mode, and FMT values name
 * data formats; COPY_AS_OLE equals FMT_OLE and COPY_AS_IMAGE_EMF equals FMT_EMF, so a string
 * comparison cannot tell those pairs apart.
 */
package beldetia.marvin.util;

public interface CopyOptConstants {

	public String COPY_AS_TEXT = "text";
	public String COPY_AS_IMAGE_BITMAP = "bitmap";
	public String COPY_AS_OLE = "ole";
	public String COPY_AS_IMAGE_EMF = "emf";

	public static final String FMT_STRUCTURE = "structure";
	public static final String FMT_MRV       = "mrv";
	public static final String FMT_MOL       = "mol";
	public static final String FMT_RXN       = "rxn";
	public static final String FMT_EMF       = "emf";
	public static final String FMT_IMAGE     = "image";
	public static final String FMT_PLAINTEXT = "PlainText";
	public static final String FMT_STRING    = "String";
	public static final String FMT_SMILES    = "smiles";
	public static final String FMT_OLE       = "ole";

}
