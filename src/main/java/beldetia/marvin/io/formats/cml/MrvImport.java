package beldetia.marvin.io.formats.cml;

/**
 * Reads MRV documents: CML molecules and reactions inside MDocument and MChemicalStruct
 * elements, with the MRV atom attributes (mrvAlias, mrvMap, mrvPseudo).
 */
public class MrvImport extends CMLImport {
}
