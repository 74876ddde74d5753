package com.pelletix.rtc.notation.editor.controller;

import com.pelletix.rtc.notation.editor.editor.MacromoleculeEditor;

/**
 * Passes notation changes to the editor that shows them.
 */
public class ModelController {
    private static MacromoleculeEditor editor;

    public static void setEditor(MacromoleculeEditor macromoleculeEditor) {
        editor = macromoleculeEditor;
    }

    /**
     * The notation has changed; ownerCode names who changed it, so that view is not rewritten.
     */
    public static void notationUpdated(String notation, String ownerCode) {
        if (editor == null) {
            throw new IllegalStateException("No editor open");
        }
        editor.setNotation(notation, ownerCode);
    }
}
