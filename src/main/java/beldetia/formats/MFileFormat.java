package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.text.LocaleUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Describes formats used for handling molecule files.<br><br>
 * A format descriptor is a storage class holding the following information for one molecular file format:<ul>
 * <li> format names, including possible options (for example, "mol:V3")
 * <li> format description
 * <li> MIME type, if defined
 * <li> extensions (for example, "mol")
 * <li> capability flags (F_IMPORT, F_EXPORT, F_MOLECULE etc.)
 * <li> names of the associated modules:
 * <ul><li> record reader
 * <li> import module
 * <li> export module
 * <li> recognizer</ul></ul>
 * Predefined standard format descriptors can be retrieved via the constant fields of this class.<br>
 * This class also provides methods for instantiating the appropriate module objects
 * from the names of the module classes:
 * <pre>
 * MolImportModule importer=m.createImportModule();
 * MolExportModule exporter=m.createExportModule();
 * MRecordReader reader=m.createRecordReader (new FileInputStream(...), "UTF-8");
 * </pre>
 */
public class MFileFormat {
    // format descriptors
    /** mrv */
    public static final MFileFormat MRV;
    /** cml */
    public static final MFileFormat CML;
    /** mol, rgf */
    public static final MFileFormat MOL;
    /** mol:V3, rgf:V3 */
    public static final MFileFormat MOL_V3_OUT;
    /** rxn, rxn:V3 */
    public static final MFileFormat RXN;
    /** rxn:V3 */
    public static final MFileFormat RXN_V3_OUT;
    /** sdf */
    public static final MFileFormat SDF;
    /** rdf */
    public static final MFileFormat RDF;
    /**
     * Package-visible only. Only a recognizer module is named, so the format is recognized but
     * never imported or exported.
     */
    static final MFileFormat CHIME;
    /** jtf */
    public static final MFileFormat JTF;
    /** csmdl, csmol, csrxn, cssdf */
    public static final MFileFormat CSMDL_IN;
    /** csmol */
    public static final MFileFormat CSMOL_OUT;
    /** csrxn */
    public static final MFileFormat CSRXN_OUT;
    /** cssdf */
    public static final MFileFormat CSSDF_OUT;
    /** csrdf */
    public static final MFileFormat CSRDF;
    /** smiles */
    public static final MFileFormat SMILES;
    /** smarts */
    public static final MFileFormat SMARTS;
    /** cxsmiles */
    public static final MFileFormat CXSMILES;
    /** cxsmarts */
    public static final MFileFormat CXSMARTS;
    /** abbrevgroup */
    public static final MFileFormat ABBREVGROUP;
    /** inchi */
    public static final MFileFormat INCHI;
    /** name */
    public static final MFileFormat NAME;
    /**
     * Peptide sequence, one line per molecule.<br>
     * Generic format descriptor; use with options (:1,:3): "peptide:1", "peptide:3"
     */
    public static final MFileFormat PEPTIDE_IN;
    /** peptide:1 */
    public static final MFileFormat PEPTIDE1_OUT;
    /** peptide:3 */
    public static final MFileFormat PEPTIDE3_OUT;
    /**
     * RNA and DNA differ only in name and extension. Both are import-only, since no export module
     * is named.
     */
    static final MFileFormat RNA;
    static final MFileFormat DNA;
    /** xyz */
    public static final MFileFormat XYZ;
    /** Gaussian cube file format. */
    public static final MFileFormat GAUSSIAN_CUBE;
    /** gjf */
    public static final MFileFormat GAUSSIAN_INPUT;
    /** gout */
    static final MFileFormat GAUSSIAN_OUTPUT;
    /** sybyl */
    public static final MFileFormat SYBYLMOL;
    /** mol2 */
    public static final MFileFormat MOL2;
    /** pdb */
    public static final MFileFormat PDB;
    /** gzip */
    public static final MFileFormat GZIP;
    /** base64 */
    public static final MFileFormat BASE64;
    /** java.awt.Image */
    public static final MFileFormat AWT_IMAGE;
    /** jpeg */
    public static final MFileFormat JPEG;
    /** png */
    public static final MFileFormat PNG;
    /** ppm */
    public static final MFileFormat PPM;
    /** msbmp */
    public static final MFileFormat MSBMP;
    /** pdf */
    public static final MFileFormat PDF;
    /** svg */
    public static final MFileFormat SVG;
    /** emf */
    public static final MFileFormat EMF;
    /** pov */
    public static final MFileFormat POVRAY;
    // flags
    /** Flag value for formats that can be exported. */
    public static final long F_EXPORT = 1L;
    /** Flag value for formats that can be imported. */
    public static final long F_IMPORT = 2L;
    /** Flag value for formats using a recognizer module. */
    public static final long F_RECOGNIZER = 4L;
    /** Flag value for binary formats. */
    public static final long F_BINARY = 8L;
    /** Flag value for descriptors able to store or handle objects other than molecules. */
    public static final long F_OBJECT = 16L;
    /** Flag value for formats containing molecules. */
    public static final long F_MOLECULE = 32L;
    /** Flag value for formats containing reactions. */
    public static final long F_REACTION = 64L;
    /** Flag value for archive formats. */
    public static final long F_ARCHIVE = 128L;
    /** Flag value for formats capable of containing graphical objects. */
    public static final long F_GRAPHICS = 256L;
    /** Flag value for image formats. */
    public static final long F_IMAGE = 512L;
    /** Flag value for formats capable of containing coordinates. */
    public static final long F_COORDS = 1024L;
    /** Flag value for formats with legal multiple records. */
    public static final long F_MULTIPLE_RECORDS_LEGAL = 2048L;
    /** Flag value for formats where multiple records can exist in one stream. */
    public static final long F_MULTIPLE_RECORDS_POSSIBLE = 4096L;
    /** Flag value for mixed formats. */
    public static final long F_MIXED = 8192L;
    /** Flag value for XML-based formats. */
    public static final long F_XML = 16384L;
    /** Flag value to identify user-defined formats. */
    public static final long F_USER_DEFINED = 32768L;
    /** Default flags for molecule formats without coordinates. */
    private static final long DEFAULT_0D_FLAGS = F_MOLECULE | F_IMPORT | F_EXPORT | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE;
    /** Default flags for molecule formats with coordinates. */
    private static final long DEFAULT_MOL_FLAGS = DEFAULT_0D_FLAGS | F_COORDS;
    /** Default flags for reaction formats. */
    private static final long DEFAULT_RXN_FLAGS = (DEFAULT_MOL_FLAGS & ~F_MOLECULE) | F_REACTION;
    /** Default flags for image formats. */
    private static final long DEFAULT_IMAGE_FLAGS = F_EXPORT | F_BINARY | F_MOLECULE | F_REACTION | F_GRAPHICS | F_IMAGE | F_COORDS;
    // data
    private String[] formats;
    private String description;
    private String[] extensions;
    private String mimeType;
    private String recordReaderName;
    private String importModuleName;
    private String exportModuleName;
    private String recognizerModuleName;
    /**
     * These links are set only in the static block (smiles to smarts, cxsmiles to cxsmarts). They
     * are null for every other descriptor.
     */
    private MFileFormat queryFormat;
    private MFileFormat nonQueryFormat;
    private Recognizer recognizer;
    /** Capability flags of the format descriptor. */
    long flags;
    
    static {
	// Descriptions come from this bundle, looked up through formatKey. If a predefined
	// descriptor's key is missing, getString throws MissingResourceException, and the whole class
	// then fails to initialize.
	ResourceBundle prop = LocaleUtil.getResourceBundle( MFileFormat.class.getName(), null);
	MRV =
	    new MFileFormat (prop, "mrv", null, "mrv",
			     "beldetia.marvin.io.formats.cml.CMLRecordReader",
			     "beldetia.marvin.io.formats.cml.MrvImport",
			     "beldetia.marvin.io.formats.cml.MrvExport",
			     "beldetia.formats.recognizer.CMLRecognizer",
			     DEFAULT_MOL_FLAGS | F_REACTION | F_XML);
	CML =
	    new MFileFormat (prop, "cml", "chemical/x-cml", "cml",
			     "beldetia.marvin.io.formats.cml.CMLRecordReader",
			     "beldetia.marvin.io.formats.cml.CMLImport",
			     "beldetia.marvin.io.formats.cml.CMLExport",
			     "beldetia.formats.recognizer.CMLRecognizer",
			     DEFAULT_MOL_FLAGS | F_REACTION | F_XML);
	// The V3 names are listed here too, so matches("mol:V3", ...) succeeds both here and for
	// MOL_V3_OUT. The bundle key is "mol.name". Multiple records are marked possible but not
	// legal.
	MOL =
	    new MFileFormat (prop, "mol rgf mol:V3 rgf:V3",
			     "chemical/x-mdl-molfile", "mol",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     "beldetia.formats.recognizer.MDLRecognizer",
			     (DEFAULT_MOL_FLAGS & ~F_MULTIPLE_RECORDS_LEGAL));
	// This is an export-only variant. Masking F_RECOGNIZER holds only because no recognizer is
	// named; otherwise the constructor would set it again. The bundle key is "mol_V3.name".
	MOL_V3_OUT =
	    new MFileFormat (prop, "mol:V3 rgf:V3",
			     "chemical/x-mdl-molfile", "mol",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     null,
			     (DEFAULT_MOL_FLAGS & ~(F_IMPORT | F_RECOGNIZER | F_MULTIPLE_RECORDS_LEGAL)));
	RXN =
	    new MFileFormat (prop, "rxn rxn:V3", "chemical/x-mdl-rxnfile", "rxn",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     "beldetia.formats.recognizer.MDLRecognizer",
			     (DEFAULT_RXN_FLAGS & ~F_MULTIPLE_RECORDS_LEGAL));
	RXN_V3_OUT =
	    new MFileFormat (prop, "rxn:V3", "chemical/x-mdl-rxnfile", "rxn",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     null,
			     (DEFAULT_RXN_FLAGS & ~(F_IMPORT | F_RECOGNIZER | F_MULTIPLE_RECORDS_LEGAL)));
	SDF =
	    new MFileFormat (prop, "sdf", "chemical/x-mdl-sdfile", "sdf sd",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     "beldetia.formats.recognizer.MDLRecognizer",
			     (DEFAULT_MOL_FLAGS | F_MIXED));
	// The reaction defaults clear F_MOLECULE; adding it back marks the format as holding both
	// molecules and reactions.
	RDF =
	    new MFileFormat (prop, "rdf", "chemical/x-mdl-rdfile", "rdf rd",
			     "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     "beldetia.formats.recognizer.RDfileRecognizer",
			     (DEFAULT_RXN_FLAGS | F_MOLECULE | F_MIXED));
	CHIME =
	    new MFileFormat (prop, "chime", null, "chime",
			     null, null, null,
			     "beldetia.formats.recognizer.ChimeRecognizer",
			     F_MOLECULE | F_COORDS);
	JTF =
	    new MFileFormat (prop, "jtf",  null, "jtf",
			     "beldetia.marvin.io.formats.jtf.JTFRecordReader",
			     "beldetia.marvin.io.formats.jtf.JTFImport",
			     "beldetia.marvin.io.formats.jtf.JTFExport",
			     "beldetia.formats.recognizer.JTFRecognizer",
			     (DEFAULT_RXN_FLAGS | F_MOLECULE | F_MIXED));
	// This descriptor is import-only. The "t" extension is also listed by CSSDF_OUT.
	CSMDL_IN =
	    new MFileFormat (prop, "csmdl csmol csrxn cssdf", null, "csmol csrxn cssdf t",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     "beldetia.formats.recognizer.MDLRecognizer",
			     (DEFAULT_MOL_FLAGS & ~F_EXPORT));
	CSMOL_OUT =
	    new MFileFormat (prop, "csmol", null, "csmol",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     null,
			     (DEFAULT_MOL_FLAGS & ~(F_IMPORT | F_RECOGNIZER | F_MULTIPLE_RECORDS_LEGAL)));
	CSRXN_OUT =
	    new MFileFormat (prop, "csrxn", null, "csrxn",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     null,
			     (DEFAULT_RXN_FLAGS & ~(F_IMPORT | F_RECOGNIZER | F_MULTIPLE_RECORDS_LEGAL)));
	// Unlike CSMOL_OUT and CSRXN_OUT, this one keeps F_MULTIPLE_RECORDS_LEGAL.
	CSSDF_OUT =
	    new MFileFormat (prop, "cssdf", null, "cssdf t",
			     "beldetia.marvin.io.formats.mdl.MolRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     null,
			     (DEFAULT_MOL_FLAGS & ~(F_IMPORT | F_RECOGNIZER)) | F_MIXED);
	CSRDF =
	    new MFileFormat (prop, "csrdf", null, "csrdf",
			     "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
			     "beldetia.marvin.io.formats.mdl.MolImport",
			     "beldetia.marvin.io.formats.mdl.MolExport",
			     "beldetia.formats.recognizer.RDfileRecognizer",
			     (DEFAULT_RXN_FLAGS | F_MOLECULE | F_MIXED));
	// 0x1863 = F_MULTIPLE_RECORDS_POSSIBLE 4096 + F_MULTIPLE_RECORDS_LEGAL 2048 + F_REACTION 64 +
	// F_MOLECULE 32 + F_IMPORT 2 + F_EXPORT 1. That is DEFAULT_0D_FLAGS | F_REACTION, with no
	// F_COORDS. The constructor then adds F_RECOGNIZER.
	SMILES =
	    new MFileFormat (prop, "smiles",
			     "chemical/x-daylight-smiles", "smiles smi",
			     "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
			     "beldetia.marvin.io.formats.smiles.CxsmilesImport",
			     "beldetia.marvin.io.formats.smiles.SmilesExport",
			     "beldetia.formats.recognizer.SMILESRecognizer",
			     0x1863L);
	SMARTS =
	    new MFileFormat (prop, "smarts", null, "smarts sma",
			     "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
			     "beldetia.marvin.io.formats.smiles.CxsmilesImport",
			     "beldetia.marvin.io.formats.smiles.SmilesExport",
			     "beldetia.formats.recognizer.SMILESRecognizer",
			     0x1863L);
	// The query and non-query links can only be set after both descriptors exist. Reading SMILES
	// or SMARTS above their assignments would not compile. These two pairs are the only places
	// queryFormat and nonQueryFormat are ever set.
	SMILES.queryFormat = SMARTS;
	SMARTS.nonQueryFormat = SMILES;
	CXSMILES =
	    new MFileFormat (prop, "cxsmiles",
			     null, "cxsmiles cxsmi",
			     "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
			     "beldetia.marvin.io.formats.smiles.CxsmilesImport",
			     "beldetia.marvin.io.formats.smiles.CxsmilesExport",
			     "beldetia.formats.recognizer.SMILESRecognizer",
			     0x1863L);
	CXSMARTS =
	    new MFileFormat (prop, "cxsmarts",
			     null, "cxsmarts cxsma",
			     "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
			     "beldetia.marvin.io.formats.smiles.CxsmilesImport",
			     "beldetia.marvin.io.formats.smiles.CxsmilesExport",
			     "beldetia.formats.recognizer.SMILESRecognizer",
			     0x1863L);
	CXSMILES.queryFormat = CXSMARTS;
	CXSMARTS.nonQueryFormat = CXSMILES;
	ABBREVGROUP =
	    new MFileFormat (prop, "abbrevgroup", null, "abbrevgroup",
			     "beldetia.marvin.io.formats.SingleLineRecordReader",
			     "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport",
			     "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupExport",
			     "beldetia.formats.recognizer.AbbrevGroupRecognizer",
			     DEFAULT_0D_FLAGS);
	INCHI =
	    new MFileFormat (prop, "inchi", "chemical/x-inchi", "inchi",
			     "beldetia.marvin.io.formats.inchi.InchiRecordReader",
			     "beldetia.marvin.io.formats.inchi.InchiImport",
			     "beldetia.marvin.io.formats.inchi.InchiExport",
			     "beldetia.formats.recognizer.InchiRecognizer",
			     DEFAULT_0D_FLAGS);
	NAME = new MFileFormat (prop, "name", null, "name",
				null, null,
				"beldetia.marvin.io.formats.name.NameExport",
				null,
				(DEFAULT_0D_FLAGS & ~F_IMPORT));
	// This is the generic import descriptor; its bundle key is "peptide.name". Output goes through
	// PEPTIDE1_OUT or PEPTIDE3_OUT.
	PEPTIDE_IN =
	    new MFileFormat (prop, "peptide peptide:1 peptide:3", null,  "seq txt",
			     "beldetia.marvin.io.formats.SingleLineRecordReader",
			     "beldetia.marvin.io.formats.peptide.PeptideImport",
			     "beldetia.marvin.io.formats.peptide.PeptideExport",
			     "beldetia.formats.recognizer.PeptideRecognizer",
			     (DEFAULT_0D_FLAGS & ~F_EXPORT));
	// The bundle key is "peptide_1.name", since formatKey turns the colon into an underscore.
	PEPTIDE1_OUT =
	    new MFileFormat (prop, "peptide:1", null, "seq txt",
			     "beldetia.marvin.io.formats.SingleLineRecordReader",
			     "beldetia.marvin.io.formats.peptide.PeptideImport",
			     "beldetia.marvin.io.formats.peptide.PeptideExport",
			     null,
			     (DEFAULT_0D_FLAGS & ~F_IMPORT));
	PEPTIDE3_OUT =
	    new MFileFormat (prop, "peptide:3", null, "seq txt",
			     "beldetia.marvin.io.formats.SingleLineRecordReader",
			     "beldetia.marvin.io.formats.peptide.PeptideImport",
			     "beldetia.marvin.io.formats.peptide.PeptideExport",
			     null,
			     (DEFAULT_0D_FLAGS & ~F_IMPORT));
	RNA =
	    new MFileFormat (prop, "rna", null, "rna",
			     "beldetia.marvin.io.formats.SingleLineRecordReader",
			     "beldetia.marvin.io.formats.NucleicAcidImport",
			     null,
			     "beldetia.formats.recognizer.NucleicAcidRecognizer",
			     (DEFAULT_0D_FLAGS & ~F_EXPORT));
	DNA =
	    new MFileFormat (prop, "dna", null, "dna",
			     "beldetia.marvin.io.formats.SingleLineRecordReader",
			     "beldetia.marvin.io.formats.NucleicAcidImport",
			     null,
			     "beldetia.formats.recognizer.NucleicAcidRecognizer",
			     (DEFAULT_0D_FLAGS & ~F_EXPORT));
	XYZ =
	    new MFileFormat (prop, "xyz", "chemical/x-xyz", "xyz",
			     "beldetia.marvin.io.formats.xyz.XYZRecordReader",
			     "beldetia.marvin.io.formats.xyz.XYZImport",
			     "beldetia.marvin.io.formats.xyz.XYZExport",
			     "beldetia.formats.recognizer.XYZRecognizer",
			     DEFAULT_MOL_FLAGS);
	GAUSSIAN_CUBE =
	    new MFileFormat (prop, "cube", "chemical/x-gaussian-cube", "cube cub",
			     "beldetia.marvin.io.formats.gaussian.CubeRecordReader",
			     "beldetia.marvin.io.formats.gaussian.CubeImport",
			     "beldetia.marvin.io.formats.gaussian.CubeExport",
			     "beldetia.formats.recognizer.CubeRecognizer",
			     (DEFAULT_MOL_FLAGS & ~F_MULTIPLE_RECORDS_LEGAL));
	// This descriptor is export-only. No reader, import module or recognizer is named, so
	// F_RECOGNIZER stays off.
	GAUSSIAN_INPUT =
	    new MFileFormat (prop, "gjf", "chemical/x-gaussian-input", "gjf com",
			     null,
			     null,
			     "beldetia.marvin.io.formats.gaussian.GjfExport",
			     null,
			     (DEFAULT_MOL_FLAGS & ~F_IMPORT));
	// Import-only, because no export module is named.
	GAUSSIAN_OUTPUT =
	    new MFileFormat (prop, "gout", "chemical/x-gaussian-output", "log out gout",
			     "beldetia.marvin.io.formats.gaussian.GoutRecordReader",
			     "beldetia.marvin.io.formats.gaussian.GoutImport",
			     null,
			     "beldetia.formats.recognizer.GoutRecognizer",
			     (DEFAULT_MOL_FLAGS & ~F_EXPORT));
	// This shares the "mol" extension with MOL, so an extension alone does not select a single
	// descriptor.
	SYBYLMOL =
	    new MFileFormat (prop, "sybyl", null, "mol sybyl syb",
			     "beldetia.marvin.io.formats.tripos.SybylRecordReader",
			     "beldetia.marvin.io.formats.tripos.SybylImport",
			     "beldetia.marvin.io.formats.tripos.SybylExport",
			     "beldetia.formats.recognizer.SybylRecognizer",
			     DEFAULT_MOL_FLAGS);
	MOL2 =
	    new MFileFormat (prop, "mol2", "chemical/x-mol2", "mol2",
			     "beldetia.marvin.io.formats.tripos.Mol2RecordReader",
			     "beldetia.marvin.io.formats.tripos.Mol2Import",
			     "beldetia.marvin.io.formats.tripos.Mol2Export",
			     "beldetia.formats.recognizer.Mol2Recognizer",
			     DEFAULT_MOL_FLAGS);
	PDB =
	    new MFileFormat (prop, "pdb", "chemical/x-pdb", "pdb",
			     "beldetia.marvin.io.formats.pdb.PDBRecordReader",
			     "beldetia.marvin.io.formats.pdb.PDBImport",
			     "beldetia.marvin.io.formats.pdb.PDBExport",
			     "beldetia.formats.recognizer.PDBRecognizer",
			     DEFAULT_MOL_FLAGS);
	// 0x8B = F_ARCHIVE 128 + F_BINARY 8 + F_IMPORT 2 + F_EXPORT 1. No recognizer is named, so
	// F_RECOGNIZER stays off.
	GZIP =
	    new MFileFormat (prop, "gzip", "application/x-gzip", "gz",
			     "beldetia.marvin.io.formats.GzipRecordReader",
			     "beldetia.marvin.io.formats.GzipImport",
			     "beldetia.marvin.io.formats.GzipExport",
			     null,
			     0x8BL);
	// 0x83 = F_ARCHIVE 128 + F_IMPORT 2 + F_EXPORT 1, so the format is not marked binary.
	// F_RECOGNIZER is added because a recognizer is named.
	BASE64 =
	    new MFileFormat (prop, "base64", null, "b64 base64",
			     "beldetia.marvin.io.formats.base64.Base64RecordReader",
			     "beldetia.marvin.io.formats.base64.Base64Import",
			     "beldetia.marvin.io.formats.base64.Base64Export",
			     "beldetia.formats.recognizer.Base64Recognizer",
			     0x83L);
	// A null extension spec gives an empty extension array. F_BINARY is replaced by F_OBJECT.
	AWT_IMAGE =
	    new MFileFormat (prop, "image", null, null,
			     null, null,
			     "beldetia.marvin.io.formats.image.ImageExport",
			     null,
			     ((DEFAULT_IMAGE_FLAGS & ~F_BINARY) | F_OBJECT));
	JPEG =
	    new MFileFormat (prop, "jpeg", "image/jpeg", "jpg jpeg",
			     null, null,
			     "beldetia.marvin.io.formats.image.JpegExport",
			     null,
			     DEFAULT_IMAGE_FLAGS);
	PNG =
	    new MFileFormat (prop, "png", "image/png", "png",
			     null, null,
			     "beldetia.marvin.io.formats.image.PngExport",
			     null,
			     DEFAULT_IMAGE_FLAGS);
	PPM =
	    new MFileFormat (prop, "ppm", "image/x-portable-pixmap", "ppm",
			     null, null,
			     "beldetia.marvin.io.formats.image.PpmExport",
			     null,
			     DEFAULT_IMAGE_FLAGS);
	MSBMP =
	    new MFileFormat (prop, "msbmp", "image/x-ms-bmp", "bmp",
			     null, null,
			     "beldetia.marvin.io.formats.image.MsbmpExport",
			     null,
			     DEFAULT_IMAGE_FLAGS);
	SVG =
	    new MFileFormat (prop, "svg", "image/svg+xml", "svg svgz",
			     null, null,
			     "beldetia.marvin.io.formats.vectgraphics.SvgExport",
			     null,
			     (DEFAULT_IMAGE_FLAGS & ~F_BINARY));
	PDF =
	    new MFileFormat (prop, "pdf", "application/pdf", "pdf",
			     null, null,
			     "beldetia.marvin.io.formats.vectgraphics.PdfExport",
			     null,
			     DEFAULT_IMAGE_FLAGS);
	EMF =
	    new MFileFormat (prop, "emf", "image/emf", "emf",
			     null, null,
			     "beldetia.marvin.io.formats.vectgraphics.EmfExport",
			     null,
			     DEFAULT_IMAGE_FLAGS);
	// F_IMAGE is cleared, but F_GRAPHICS and F_BINARY are kept.
	POVRAY =
	    new MFileFormat (prop, "pov", null, "pov",
			     null, null,
			     "beldetia.marvin.io.formats.PovExport",
			     null,
			     (DEFAULT_IMAGE_FLAGS & ~F_IMAGE));
    }
    
    /**
     * Creates a format descriptor.
     * @param description the format description, for example "Peptide"
     * @param formatSpec one or more format names, separated by spaces
     * @param mimeType the MIME type, if applicable ({@code null} can be used), for example "chemical/x-daylight-smiles"
     * @param extensionSpec one or more extensions (without leading dots, separated by spaces), for example "seq txt", or {@code null}
     * @param recordReaderName the name of the module used for reading records
     * @param importModuleName the name of the module used for importing
     * @param exportModuleName the name of the module used for exporting
     * @param recognizerModuleName the name of the module used for recognition
     * @param flags capability flags of the descriptor; F_RECOGNIZER is added if a recognizer module is given
     */
    public MFileFormat( String description, String formatSpec, String mimeType, String extensionSpec,
			String recordReaderName,
			String importModuleName,
			String exportModuleName,
			String recognizerModuleName,
			long flags) {
	this.description = description;
	// The default delimiters are space, tab, newline, carriage return and form feed. A null
	// formatSpec throws NullPointerException. A blank one leaves formats empty, and getName then
	// fails.
	StringTokenizer st = new StringTokenizer (formatSpec);
	formats = new String[st.countTokens()];
	int ndx = 0;
	while (st.hasMoreTokens()) {
	    formats [ndx++] = st.nextToken();
	}
	if (extensionSpec != null) {
	    // Extensions are split on spaces only, unlike format names.
	    st = new StringTokenizer (extensionSpec, " ");
	    extensions = new String[st.countTokens()];
	    for (int i = 0; i < extensions.length; ++i) {
		extensions [i] = st.nextToken();
	    }
	} else extensions = new String[0];
	this.mimeType = mimeType;
	this.recordReaderName = recordReaderName;
	this.importModuleName = importModuleName;
	this.exportModuleName = exportModuleName;
	this.recognizerModuleName = recognizerModuleName;
	// When a recognizer is given, the flags argument cannot suppress F_RECOGNIZER. When none is
	// given, the bit is kept only if the caller passed it in.
	if (recognizerModuleName != null) {
	    flags |= F_RECOGNIZER;
	}
	this.flags = flags;
    }

    private MFileFormat( ResourceBundle prop, String formatSpec, String mimeType, String extensionSpec,
			 String recordReaderName,
			 String importModuleName,
			 String exportModuleName,
			 String recognizerModuleName,
			 long flags) {
	// The delegating call must come first, so the description lookup happens inline. For example,
	// "cube" reads the key "cube.name".
	this (prop.getString (formatKey (formatSpec) +".name"), formatSpec, mimeType, extensionSpec,
	      recordReaderName, importModuleName, exportModuleName, recognizerModuleName, flags);
    }

    /**
     * Retrieves the name of the format.
     * @return the name of the format.
     */
    public String getName() {
	// The first token is the primary name. This throws ArrayIndexOutOfBoundsException if
	// formatSpec had no tokens.
	return formats[0];
    }

    /**
     * Retrieves the names of the format.
     * The returned array contains the name of the format and its aliases.
     * @return the names of the format.
     */
    public String[] getNames() {
	// This returns a copy, so callers cannot replace or reorder the descriptor's names.
	String[] rv = new String [formats.length];
	System.arraycopy (formats, 0, rv, 0, rv.length);
	return rv;
    }

    /**
     * Retrieves the user-legible name of the format.
     * @return the user-legible name of the format.
     */
    public String getDescription() {
	return description;
    }

    /**
     * Retrieves the extensions associated with this format.
     * @return an array of extensions (possibly zero length).
     */
    public String[] getExtensions() {
	// This returns a copy, for the same reason as getNames.
	String[] rv = new String [extensions.length];
	System.arraycopy (extensions, 0, rv, 0, rv.length);
	return rv;
    }

    /**
     * Retrieves the MIME type associated with this format.
     * @return MIME type, or {@code null} if no MIME type is defined for this format
     */
    public String getMIMEType() {
	return mimeType;
    }

    /**
     * Retrieves the flags of this format.
     * @return a flag value containing combination of possible flags specified for the format
     */
    public long getFlags() {
	return flags;
    }

    /**
     * Retrieves the query variant associated with this format.
     * <br>Format names: smiles->smarts, cxsmiles->cxsmarts
     * @return the associated query format, or {@code null} if there is none
     */
    public MFileFormat getAssociatedQueryFormat() {
	return queryFormat;
    }

    /**
     * Retrieves the non-query variant associated with this format.
     * <br>Format names: smarts->smiles, cxsmarts->cxsmiles
     * @return the associated non-query format, or {@code null} if there is none
     */
    public MFileFormat getAssociatedNonQueryFormat() {
	return nonQueryFormat;
    }

    /**
     * Checks whether the format has the requested flags.
     * @param formatName the name of the format
     * @param expectedFlags the expected flags of the format
     * @param flagMask specifies which flags will be checked
     * @return {@code true} if the format has the specified flags
     */
    public boolean matches( String formatName, long expectedFlags, long flagMask) {
	// A null formatName skips the name test, so only the flags decide.
	boolean rv = true;
	if (formatName != null) {
	  rv = false;
	  for (int i = 0; i < formats.length; ++i) {
	    // Aliases count and case is ignored. For example, "RGF" matches MOL.
	    if (formats [i].equalsIgnoreCase (formatName)) {
		rv = true;
	    }
	  }
	}
	// Only bits inside flagMask are compared, and expected bits outside it are ignored. For
	// example, matches(null, F_IMPORT, F_IMPORT | F_EXPORT) holds for CSMDL_IN, whose flags masked
	// with 3 give 2. It fails for MOL, which gives 3. A zero mask accepts any flags.
	long flg = flags & flagMask;
	expectedFlags &= flagMask;
	return rv && (flg == expectedFlags);
    }

    /**
     * Creates the MRecordReader instance corresponding to format descriptor and initializes it
     * with the required stream and encoding.
     * @param is the stream to read the records from
     * @param encoding the character encoding to use
     * @return the initialized MRecordReader instance or {@code null} if the descriptor doesn't have a record reader
     * @exception MolFormatException thrown if the record reader class cannot be found, if the record reader class has no valid constructor,
     * if the instance cannot be created (e.g. abstract record reader class), or if the class constructor is not accessible
     */
    public MRecordReader createRecordReader( MolInputStream is,
					     String encoding)
        throws MolFormatException {
        Class rrClass = null;
	try {
	    // A null name means the descriptor has no record reader, and null is returned. A name
	    // whose class cannot be loaded throws instead.
	    rrClass = (recordReaderName != null) ? Class.forName (recordReaderName) : null;
	} catch (ClassNotFoundException e) {
	    throw new MolFormatException ("Cannot create record reader for " + description + ": class " + recordReaderName + " not found", e);
	}
	if (rrClass == null) return null;
	Constructor cons = null;
	try {
	    // getConstructor finds public constructors only. The reader class must declare a public
	    // (InputStream, String) constructor.
	    cons = rrClass.getConstructor (new Class[] { InputStream.class, String.class });
	} catch (NoSuchMethodException e) {
	    throw new MolFormatException ("Cannot create record reader for " + description + ": class " + rrClass.getName() + " has no valid constructor", e);
	}
	try {
	    // The stream and encoding are passed on as given. If the class is not an MRecordReader,
	    // the ClassCastException is not caught here.
	    return (MRecordReader) cons.newInstance (new Object[] {is,encoding});
	} catch (InstantiationException e) {
	    throw new MolFormatException ("Cannot create record reader for " + description + ": class " + rrClass.getName() + " cannot be instantiated", e);
	} catch (IllegalAccessException e) {
	    throw new MolFormatException ("Cannot create record reader for " + description + ": access to the constructor of class " + rrClass.getName() + " is illegal", e);
	} catch (InvocationTargetException ex) {
	    Throwable e = ex.getTargetException();
	    // Charset errors thrown by the reader's constructor are rethrown unchanged. A bad or
	    // unsupported encoding name therefore reaches the caller as that unchecked exception, not
	    // as a MolFormatException.
	    if (e instanceof IllegalCharsetNameException) {
		throw (IllegalCharsetNameException) e;
	    }
	    if (e instanceof UnsupportedCharsetException) {
		throw (UnsupportedCharsetException) e;
	    }
	    // Any other constructor failure is wrapped, with the exception it threw as the cause.
	    throw new MolFormatException ("Cannot create record reader for " + description, ex.getTargetException());
	}
    }

    /**
     * Creates the {@link beldetia.marvin.io.MolImportModule MolImportModule} instance corresponding to the format descriptor.
     * @return the MolImportModule instance or {@code null} if the descriptor doesn't have an import module
     * @exception MolFormatException thrown if the module class is not found, the instance cannot be created
     * (e.g. abstract module class), or if the class constructor is not accessible
     */
    public MolImportModule createImportModule()
        throws MolFormatException {
        Class _importModuleClass = null;
	try {
	    // A null module name means the format cannot be imported, and null is returned.
	    _importModuleClass = (importModuleName != null) ? Class.forName (importModuleName) : null;
	} catch (ClassNotFoundException e) {
	    throw new MolFormatException ("Cannot import " + description + ": class " + importModuleName + " not found", e);
	}
	if (_importModuleClass == null) return null;
	try {
	    // Class.newInstance needs an accessible no-argument constructor. Anything that constructor
	    // throws propagates unwrapped, checked exceptions included. A class that is not a
	    // MolImportModule causes an uncaught ClassCastException.
	    return (MolImportModule) _importModuleClass.newInstance();
	} catch (InstantiationException e) {
	    throw new MolFormatException ("Cannot import " + description + ": class " + _importModuleClass.getName() + " cannot be instantiated", e);
	} catch (IllegalAccessException e) {
	    throw new MolFormatException ("Cannot import " + description + ": access to the constructor of class " + _importModuleClass.getName() + " is illegal", e);
	}
    }

    /**
     * Creates the {@link beldetia.marvin.io.MolExportModule MolExportModule} instance corresponding to the format descriptor.
     * @return the MolExportModule instance or {@code null} if the descriptor doesn't have an export module
     * @exception MolExportException thrown if the module class is not found, the instance cannot be created
     * (e.g. abstract module class), or if the class constructor is not accessible
     */
    public MolExportModule createExportModule()
        throws MolExportException {
        Class _exportModuleClass = null;
	try {
	    _exportModuleClass = (exportModuleName != null) ? Class.forName (exportModuleName) : null;
	} catch (ClassNotFoundException e) {
	    throw new MolExportException ("Cannot export " + description + ": class " + exportModuleName + " not found", e);
	}
	if (_exportModuleClass == null) return null;
	try {
	    // Same rules as createImportModule: no-argument constructor, unwrapped constructor
	    // exceptions, and an uncaught ClassCastException for a wrong type.
	    return (MolExportModule) _exportModuleClass.newInstance();
	} catch (InstantiationException e) {
	    throw new MolExportException ("Cannot export " + description + ": class " + _exportModuleClass.getName() + " cannot be instantiated", e);
	} catch (IllegalAccessException e) {
	    throw new MolExportException ("Cannot export " + description + ": access to the constructor of class " + _exportModuleClass.getName() + " is illegal", e);
	}
    }

    /**
     * Creates the {@link beldetia.formats.recognizer.Recognizer Recognizer} instance corresponding to the format descriptor,
     * passing the given options to its constructor.
     * @param options the options used for creating the recognizer
     * @return the recognizer, or {@code null} if the descriptor doesn't have a recognizer
     * @exception MolFormatException thrown if the recognizer class is not found or the instance cannot be created
     * (e.g. abstract recognizer class)
     */
    public Recognizer createRecognizer( String options)
        throws MolFormatException {
	// A descriptor without a recognizer returns null before any class is loaded.
	if (recognizerModuleName == null) return null;
	recognizerModuleName.indexOf (' ');
	String recogModName = recognizerModuleName;
	Class rrClass = null;
	try {
	    rrClass = Class.forName (recogModName);
	} catch (ClassNotFoundException e) {
	    throw new MolFormatException ("Cannot create recognizer for " + description + ": class " + recognizerModuleName + " not found", e);
	}
	Constructor cons = null;
	try {
	    // The recognizer must have a public constructor taking a single String. options is passed
	    // as given, null included.
	    cons = rrClass.getConstructor (new Class[] { String.class });
	} catch (NoSuchMethodException e) {
	    throw new MolFormatException ("Cannot create recognizer for " + description + ": class " + rrClass.getName() + " has no valid constructor", e);
	}
	try {
	    return (Recognizer) cons.newInstance (new Object[] {options});
	} catch (InstantiationException e) {
	    throw new MolFormatException ("Cannot create recognizer for " + description + ": class " + rrClass.getName() + " cannot be instantiated", e);
	} catch (IllegalAccessException e) {
	    throw new MolFormatException ("Cannot create recognizer for " + description + ": access to the constructor of class " + rrClass.getName() + " is illegal", e);
	} catch (InvocationTargetException ex) {
	  // Every constructor failure is wrapped here. Unlike createRecordReader, charset exceptions
	  // are not passed through.
	  throw new MolFormatException ("Cannot create recognizer for " + description, ex.getTargetException());
	}
    }

    public String toString() {
	// Object.toString gives the fully qualified class name, "@" and a hash. Keeping what follows
	// the last dot yields, for example, "MFileFormat@1b6d3586[mol,rgf,mol:V3,rgf:V3]".
	String rv = super.toString();
	int p = rv.lastIndexOf ('.');
	StringBuffer sb = new StringBuffer (p >= 0 ? rv.substring (p + 1) : rv);
	sb.append ('[');
	for (int i = 0; i < formats.length; ++i) {
	    if (i != 0) sb.append (',');
	    sb.append (formats[i]);
	}
	sb.append (']');
	rv = sb.toString();
	return rv;
    }

    /**
     * The bundle key stem is the first format name with colons turned into underscores. For
     * example, "mol:V3 rgf:V3" gives "mol_V3", and "peptide peptide:1 peptide:3" gives "peptide".
     * A spec starting with a space (sp == 0) is used whole.
     */
    private static String formatKey( String formatSpec) {
	int sp = formatSpec.indexOf (' ');
	if (sp > 0) {
	    formatSpec = formatSpec.substring (0, sp);
	}
	return formatSpec.replaceAll (":", "_");
    }
}
