/*
 * Runs the notation editor's background workers end to end against a temporary file store and home
 * directory named through system properties. setUp writes two compound notations, a monomer
 * database, nucleotide templates and a stale cached monomer database, then builds the editor on
 * the event thread; tearDown disposes its windows and restores the system properties. The tests
 * run in name order and share state, so sign-in, cached tables and the loaded notation carry over
 * from one test to the next. Dialogs are answered through the Dialogs helper, and event-thread
 * work goes through call.
 */
package com.pelletix.rtc.notation.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelletix.pgrd.lmr.webservice.client.ServiceTokenManager;
import com.pelletix.rtc.notation.MonomerFactory;
import com.pelletix.rtc.notation.editor.data.MailInfo;
import com.pelletix.rtc.notation.editor.editor.MacromoleculeEditor;
import com.pelletix.rtc.notation.editor.manager.MonomerManager;
import com.pelletix.rtc.notation.editor.manager.NucleotideManager;
import com.pelletix.rtc.notation.editor.worker.CompoundNotationLoader;
import com.pelletix.rtc.notation.editor.worker.MonomerMailWorker;
import com.pelletix.rtc.notation.editor.worker.MonomerManagerLauncher;
import com.pelletix.rtc.notation.editor.worker.NucleotideMailWorker;
import com.pelletix.rtc.notation.editor.worker.NucleotideManagerLauncher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The editor's workers as a new user meets them: sign-in, managers, updates, compound loading, requests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotationEditorWorkersTest {
    /**
     * The rule is created once per class, so every test shares the same store and home folders.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A copy of the system properties taken when the class loads and restored in tearDown, because
     * the tests repoint notation.store, notation.home and the mail settings.
     */
    private static final Properties saved = (Properties) System.getProperties().clone();
    private static File store;
    private static File home;
    private static MacromoleculeEditor editor;

    @BeforeClass
    public static void setUp() throws Exception {
        store = tmp.newFolder("store");
        home = tmp.newFolder("home");
        // CP1 is a single peptide. CP2 has a peptide and an RNA strand joined by one connection,
        // and test d appends it to CP1.
        write(new File(store, "notations/CP1.txt"), "PEPTIDE1{A.G.G}$$$");
        write(new File(store, "notations/CP2.txt"), "PEPTIDE1{[dK].A}|RNA1{R(A)P.R(U)P}$PEPTIDE1,RNA1,2:R2-1:R1$$");
        // The store's database has peptides A and G and an RNA ribose, while the cache in home
        // holds only a stale A; the update test checks that the stale entry is replaced.
        write(new File(store, "MonomerDB.xml"), "<MonomerDB>"
                + "<Monomer polymerType='PEPTIDE' id='A' name='Alanine' smiles='C[C@H](N[*])C([*])=O'/>"
                + "<Monomer polymerType='PEPTIDE' id='G' name='Glycine' smiles='C(N[*])C([*])=O'/>"
                + "<Monomer polymerType='RNA' id='R' name='Ribose' smiles=''/></MonomerDB>");
        write(new File(store, "NucleotideTemplates.xml"), "<NucleotideTemplates><Template name='RNA'>"
                + "<Nucleotide symbol='A' notation='R(A)P'/><Nucleotide symbol='U' notation='R(U)P'/></Template></NucleotideTemplates>");
        write(new File(home, MonomerFactory.MONOMER_DB_FILE),
                "<MonomerDB><Monomer polymerType='PEPTIDE' id='A' name='Ala (old)' smiles=''/></MonomerDB>");
        // Both locations are set before the editor is built. Later tests change them in mid-test
        // to make updates fail, and then set them back.
        System.setProperty("notation.store", store.getPath());
        System.setProperty("notation.home", home.getPath());
        // The editor is built on the event thread, as Swing components are meant to be.
        editor = call(new Callable<MacromoleculeEditor>() {
            public MacromoleculeEditor call() {
                return new MacromoleculeEditor();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Both manager windows and the main frame are disposed on the event thread.
                editor.getMonomerManager().dispose();
                editor.getNucleotideManager().dispose();
                editor.getFrame().dispose();
            }
        });
        System.setProperties(saved);
    }

    @Test
    public void a_cancelledSignInGivesTheLaunchersMessages() throws Exception {
        // Cancelling the sign-in prompt, which names the current system user, leaves the monomer
        // manager hidden and shows no warning within the 700 ms wait.
        new MonomerManagerLauncher(editor.getMonomerManager()).execute();
        assertEquals("Sign in: Sign in to the registration service as " + System.getProperty("user.name") + "?",
                Dialogs.answer(JOptionPane.CANCEL_OPTION, 10000));
        assertNull(Dialogs.answer(JOptionPane.OK_OPTION, 700)); // cancelled: no warning
        assertFalse(editor.getMonomerManager().isVisible());

        // The nucleotide launcher reports the same cancellation as an authentication error, and
        // the token manager stays uninitialised.
        new NucleotideManagerLauncher(editor.getNucleotideManager()).execute();
        Dialogs.answer(JOptionPane.CANCEL_OPTION, 10000);
        assertEquals("Authentication Error: Unable to authenticate your NT credentials\njava.lang.Exception: Sign-in cancelled", Dialogs.answer());
        assertFalse(ServiceTokenManager.getInstance().isInitialized());
    }

    @Test
    public void b_monomerManagerUpdateMergesTheStoreIntoTheCache() throws Exception {
        MonomerManager manager = editor.getMonomerManager();
        new MonomerManagerLauncher(manager).execute();
        // Confirming sign-in opens the manager, whose table first shows only the stale cached
        // entry.
        Dialogs.answer(); // sign in
        waitFor(manager);
        assertEquals("[[A, Ala (old), ]]", rows(Dialogs.find(manager.getContentPane(), JTable.class, null)));

        // The update replaces the cache with the store's database. The table lists only the
        // peptide monomers, while the file written to home also keeps Ribose and drops the stale
        // name.
        Dialogs.click(manager.getContentPane(), "Update from Database");
        assertEquals("Update Success: Successfully updated monomer DB from remote database", Dialogs.answer());
        assertEquals("[[A, Alanine, C[C@H](N[*])C([*])=O], [G, Glycine, C(N[*])C([*])=O]]",
                rows(Dialogs.find(manager.getContentPane(), JTable.class, null)));
        String saved = new String(Files.readAllBytes(new File(home, MonomerFactory.MONOMER_DB_FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("Glycine") && saved.contains("Ribose") && !saved.contains("Ala (old)"));

        // An empty store folder makes the update fail with a missing-entry error; the store is set
        // back so later tests still find it.
        System.setProperty("notation.store", tmp.newFolder("empty").getPath());
        Dialogs.click(manager.getContentPane(), "Update from Database");
        assertEquals("Update Failure: Error updating monomer DB from remote database\n"
                + "java.io.FileNotFoundException: Registration service has no entry MonomerDB.xml", Dialogs.answer());
        System.setProperty("notation.store", store.getPath());

        // A regular file given as home cannot hold the cache, so the update reports failure.
        System.setProperty("notation.home", tmp.newFile("home-file").getPath()); // the cache cannot be written
        Dialogs.click(manager.getContentPane(), "Update from Database");
        assertTrue(Dialogs.answer().startsWith("Update Failure: Error updating monomer DB from remote database\n"));
        System.setProperty("notation.home", home.getPath());
    }

    @Test
    public void c_nucleotideManagerUpdateLoadsTheTemplates() throws Exception {
        NucleotideManager manager = editor.getNucleotideManager();
        // No sign-in prompt is answered here; the test relies on the sign-in made in test b.
        new NucleotideManagerLauncher(manager).execute();
        waitFor(manager);
        JTable table = Dialogs.find(manager.getContentPane(), JTable.class, null);
        // The template table starts empty because home has no templates file yet.
        assertEquals("[]", rows(table));
        Dialogs.click(manager.getContentPane(), "Update from Database");
        assertEquals("Update Success: Successfully updated nucleotide templates from remote database", Dialogs.answer());
        assertEquals("[[RNA, A, R(A)P], [RNA, U, R(U)P]]", rows(table));
        assertTrue(new File(home, "NucleotideTemplates.xml").isFile());

        // As in test b, a regular file given as home makes the save fail.
        System.setProperty("notation.home", tmp.newFile("home-file2").getPath()); // the cache cannot be written
        Dialogs.click(manager.getContentPane(), "Update from Database");
        assertTrue(Dialogs.answer().startsWith("Update Failure: Error updating nucleotide templates from remote database\n"));
        System.setProperty("notation.home", home.getPath());
    }

    @Test
    public void d_loadCompoundPutsAndCombinesNotations() throws Exception {
        // The loose id " cp-1" still finds the CP1 notation in the store.
        new CompoundNotationLoader(editor, " cp-1", MacromoleculeEditor.COMPOUND_LOADER).execute();
        waitForNotation("PEPTIDE1{A.G.G}$$$");
        // CP2 is appended to the current notation rather than replacing it: its peptide becomes
        // PEPTIDE2 and the connection is rewritten to match.
        new CompoundNotationLoader(editor, "CP2", MacromoleculeEditor.COMPOUND_LOADER).execute();
        waitForNotation("PEPTIDE1{A.G.G}|PEPTIDE2{[dK].A}|RNA1{R(A)P.R(U)P}$PEPTIDE2,RNA1,2:R2-1:R1$$");
        // the panels show nucleotides by their template symbols and name the monomers the cache lacks
        assertEquals("[Notation:, A, G, G, [dK], A, A, U, 3 polymer(s); unknown monomers: [PEPTIDE dK, RNA A, RNA P, RNA U]]",
                call(new Callable<String>() {
                    public String call() {
                        // Label texts are gathered on the event thread in depth-first order, which
                        // fixes the order of the expected list.
                        return labels((java.awt.Container) editor.getContentComponent(), new java.util.ArrayList<String>()).toString();
                    }
                }));
        // An id with no notation in the store produces a warning dialog.
        new CompoundNotationLoader(editor, "CP404", MacromoleculeEditor.COMPOUND_LOADER).execute();
        assertEquals("Compound loading warning: No structure found for compound CP404", Dialogs.answer());
    }

    @Test
    public void e_registrationRequestsArriveAtTheSmtpSink() throws Exception {
        // A local SMTP sink captures the messages; try-with-resources closes it, and tearDown
        // restores the mail properties.
        try (SmtpSink sink = new SmtpSink()) {
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(sink.getPort()));
            // The sender also asks for a copy, so the envelope lists the administrator and then
            // the sender, while the headers keep To and Cc apart.
            new MonomerMailWorker(editor.getMonomerManager(), new MailInfo("ann@example.org", new String[] {"admin@example.org"},
                    new String[] {"ann@example.org"}, "Monomer registration request", "Monomer id: Nva")).execute();
            assertEquals("Monomer Request Success: Successfully sent monomer registration request to administrators", Dialogs.answer());
            SmtpSink.Mail mail = sink.take();
            assertEquals("<ann@example.org>", mail.from);
            assertEquals(Arrays.asList("<admin@example.org>", "<ann@example.org>"), mail.recipients);
            String text = mail.data.toString();
            assertTrue(text, text.contains("To: admin@example.org\n") && text.contains("Cc: ann@example.org\n")
                    && text.contains("Subject: Monomer registration request\n") && text.endsWith("\nMonomer id: Nva\n"));
            // Sending the request also records the sender's address with the token manager.
            assertEquals("ann@example.org", ServiceTokenManager.getInstance().getEmail());

            // no copy asked for: the mail goes out and is reported as sent
            new NucleotideMailWorker(editor.getNucleotideManager(), new MailInfo("bob@example.org", new String[] {"admin@example.org"},
                    new String[0], "Nucleotide registration request", "Symbol: T")).execute();
            // With an empty copy list, the envelope has only the administrator as recipient.
            assertEquals("Nucleotide Request Success: Successfully sent nucleotide registration request to administrators", Dialogs.answer());
            assertEquals(Arrays.asList("<admin@example.org>"), sink.take().recipients);
        }
    }

    /**
     * Collects label texts depth first; a label's own children are not searched.
     */
    private static java.util.List<String> labels(java.awt.Container root, java.util.List<String> texts) {
        for (java.awt.Component c : root.getComponents()) {
            if (c instanceof javax.swing.JLabel) {
                texts.add(((javax.swing.JLabel) c).getText());
            } else if (c instanceof java.awt.Container) {
                labels((java.awt.Container) c, texts);
            }
        }
        return texts;
    }

    /**
     * Polls every 50 ms for up to 200 rounds, about ten seconds, then fails if the window is still
     * hidden.
     */
    private static void waitFor(final java.awt.Window window) throws Exception {
        for (int i = 0; i < 200 && !window.isVisible(); i++) {
            Thread.sleep(50);
        }
        assertTrue(window.isVisible());
    }

    /**
     * The same ten-second poll, comparing the editor's notation with the expected string.
     */
    private static void waitForNotation(String expected) throws Exception {
        for (int i = 0; i < 200 && !expected.equals(editor.getNotation()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, editor.getNotation());
    }

    /**
     * Formats the rows as [[a, b], [c, d]] from values read on the event thread, so an empty table
     * gives "[]".
     */
    private static String rows(final JTable table) throws Exception {
        return call(new Callable<String>() {
            public String call() {
                StringBuilder s = new StringBuilder("[");
                for (int r = 0; r < table.getRowCount(); r++) {
                    s.append(r > 0 ? ", [" : "[");
                    for (int c = 0; c < table.getColumnCount(); c++) {
                        s.append(c > 0 ? ", " : "").append(table.getValueAt(r, c));
                    }
                    s.append(']');
                }
                return s.append(']').toString();
            }
        });
    }

    /**
     * Runs callable on the event thread and waits for it. The result comes out through a
     * one-element array, and a checked exception is wrapped so that invokeAndWait reports it.
     */
    private static <T> T call(final Callable<T> callable) throws Exception {
        final Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = callable.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Missing parent folders are created first, since names such as notations/CP1.txt include a
     * subfolder.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
