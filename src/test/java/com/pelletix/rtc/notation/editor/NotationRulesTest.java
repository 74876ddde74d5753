/*
 * Exercises the notation parsers through static calls alone: joining two complex notations,
 * splitting a simple polymer into units and monomer ids, and refusing malformed notation or
 * templates with IllegalArgumentException. No state is shared between the tests.
 */
package com.pelletix.rtc.notation.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelletix.rtc.notation.editor.utility.XMLConverter;
import com.pelletix.rtc.notation.tools.ComplexNotationParser;
import com.pelletix.rtc.notation.tools.NucleotideSequenceParser;

import java.util.Arrays;

import org.junit.Test;

/** The notation rules the loader and the template updater rest on. */
public class NotationRulesTest {
    @Test
    public void combiningRenumbersTheSecondsPolymersAfterTheFirstsOfTheSameType() {
        // The first notation's highest peptide number is 3, so the second's PEPTIDE1 and PEPTIDE2
        // become PEPTIDE4 and PEPTIDE5 and its CHEM1 becomes CHEM2; its connections are rewritten
        // to the new names, and the result gains the $$ tail the second input lacks.
        assertEquals("PEPTIDE1{A}|PEPTIDE3{G}|CHEM1{[SMCC]}|PEPTIDE4{C}|PEPTIDE5{K}|CHEM2{[EG]}"
                + "$PEPTIDE1,CHEM1,1:R1-1:R1|PEPTIDE4,CHEM2,1:R2-1:R1|PEPTIDE5,PEPTIDE4,1:R3-1:R3$$",
                ComplexNotationParser.getCombinedComlexNotation(
                        "PEPTIDE1{A}|PEPTIDE3{G}|CHEM1{[SMCC]}$PEPTIDE1,CHEM1,1:R1-1:R1$$",
                        "PEPTIDE1{C}|PEPTIDE2{K}|CHEM1{[EG]}$PEPTIDE1,CHEM1,1:R2-1:R1|PEPTIDE2,PEPTIDE1,1:R3-1:R3"));
    }

    @Test
    public void unitsAndMonomerIdsKeepBracketsTogether() {
        // Units split at the dots, and each unit keeps its bracketed and parenthesised ids whole;
        // the ids of one unit then come back with their square brackets and parentheses removed.
        assertEquals(Arrays.asList("R(A)P", "[dR]([5meC])P", "[dK]"), ComplexNotationParser.getUnits("R(A)P.[dR]([5meC])P.[dK]"));
        assertEquals(Arrays.asList("dR", "5meC", "P"), ComplexNotationParser.getMonomerIds("[dR]([5meC])P"));
    }

    @Test
    public void malformedInputIsRefused() throws Exception {
        // A lower-case polymer type and a repeated polymer id are both refused; fail gets the
        // notation as its message, so a failure names the one that got through.
        for (String notation : new String[] {"PEPTIDE1{A}|peptide2{G}$$", "PEPTIDE1{A}|PEPTIDE1{G}$$"}) {
            try {
                ComplexNotationParser.getPolymers(notation);
                fail(notation);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // The only Nucleotide has a symbol but no notation, which is enough to be refused; the
            // message names the template by its name attribute.
            NucleotideSequenceParser.getNucleotideTemplates(XMLConverter.getElementFromString(
                    "<NucleotideTemplates><Template name='DNA'><Nucleotide symbol='A'/></Template></NucleotideTemplates>"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Nucleotide without symbol or notation in template DNA", e.getMessage());
        }
    }
}
