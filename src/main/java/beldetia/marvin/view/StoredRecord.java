/*
 * Holds the saved state of one record: its main document, per-field documents with their keys,
 * painters, centers, atom selections, atom and bond set sequences, labels and text strings. Every
 * field is set and read through plain accessors, and arrays are stored by reference.
 */
package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.util.Vector;

class StoredRecord {

	/**
	 * Set and read only through its accessors; a value of 0 is one of the conditions of isEmpty.
	 */
	private int accessQueueIndex = 0;
	private boolean fixed = false;
	private MDocument mainDocument;
	private MDocument[] fieldDocuments;
	private String[] fieldDocumentKeys;
	private MolPainter[] moleculePainters;
	private DPoint3[] moleculeCenters;
	private int[][] selectedAtoms;
	private int[][] atomSetSeqs;
	private Vector[] bondSetSeqs;
	private String[] labLabels;
	private String[] txtStrings;
	private boolean[] txtEnabled;

	/**
	 * Only the main document is taken here; painters, labels and the text fields start as null by
	 * default.
	 */
	public StoredRecord(MDocument mdoc) {
		mainDocument = mdoc;
		fieldDocuments = null;
		fieldDocumentKeys = null;
		moleculeCenters = null;
		selectedAtoms = null;
		atomSetSeqs = null;
		bondSetSeqs = null;
	}

	/**
	 * Labels, text strings and text flags are not checked, so a record holding only those still
	 * counts as empty, while one built with a non-null document is not empty until the document is
	 * set back to null.
	 */
	public boolean isEmpty() {
		return accessQueueIndex == 0 && !fixed &&
			mainDocument == null && fieldDocuments == null && fieldDocumentKeys == null &&
			moleculePainters == null && moleculeCenters == null &&
			selectedAtoms == null && atomSetSeqs == null && bondSetSeqs == null;
	}

	public int getAccessQueueIndex() {
		return accessQueueIndex;
	}

	public void setAccessQueueIndex(int index) {
		accessQueueIndex = index;
	}

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * No method clears this flag once it is set.
	 */
	public void setFixed() {
		fixed = true;
	}

	public MDocument getMainDocument() {
		return mainDocument;
	}

	public void setMainDocument(MDocument doc) {
		mainDocument = doc;
	}

	public MDocument[] getFieldDocuments() {
		return fieldDocuments;
	}

	public void setFieldDocuments(MDocument[] docs) {
		fieldDocuments = docs;
	}

	public String[] getFieldDocumentKeys() {
		return fieldDocumentKeys;
	}

	public void setFieldDocumentKeys(String[] sa) {
		fieldDocumentKeys = sa;
	}

	public MolPainter[] getMolPainters() {
		return moleculePainters;
	}

	public void setMolPainters(MolPainter[] painters) {
		moleculePainters = painters;
	}

	public DPoint3[] getMolCenters() {
		return moleculeCenters;
	}

	public void setMolCenters(DPoint3[] elems) {
		moleculeCenters = elems;
	}

	public int[][] getSelectedAtoms() {
		return selectedAtoms;
	}

	public void setSelectedAtoms(int[][] elems) {
		selectedAtoms = elems;
	}

	public int[][] getAtomSetSeqs() {
		return atomSetSeqs;
	}

	public void setAtomSetSeqs(int[][] elems) {
		atomSetSeqs = elems;
	}

	public Vector[] getBondSetSeqs() {
		return bondSetSeqs;
	}

	public void setBondSetSeqs(Vector[] elems) {
		bondSetSeqs = elems;
	}

	public String[] getLabels() {
		return labLabels;
	}

	public void setLabels(String[] labels) {
		labLabels = labels;
	}

	public String[] getTxtStrings() {
		return txtStrings;
	}

	public void setTxtStrings(String[] strings) {
		txtStrings = strings;
	}

	public boolean[] getTxtEnabled() {
		return txtEnabled;
	}

	public void setTxtEnabled(boolean[] enabled) {
		txtEnabled = enabled;
	}

}
